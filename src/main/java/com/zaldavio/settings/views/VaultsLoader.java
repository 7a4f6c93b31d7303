/*
 * Merges two sources into one vault list keyed by id: a cursor of collection ids with item counts,
 * and the id-to-password map from settings. The cursor arrives through a CursorLoader registered
 * in the constructor. Each load or manual refresh rebuilds the same SparseArray and passes it to
 * the subclass's onVaultsLoaded. The database pass runs first so that passwords from settings are
 * then attached to those entries.
 */
package com.zaldavio.settings.views;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.util.SparseArray;

import com.zaldavio.settings.Settings;
import com.zaldavio.vault.data.ContentManager;

public abstract class VaultsLoader implements Loader.OnLoadCompleteListener<Cursor> {
    private final SparseArray<VaultItem> vaults = new SparseArray<>();
    private final CursorLoader mVaultsLoader;
    /**
     * Kept after loading so that refreshVaults can rebuild from the last cursor without a new
     * query.
     */
    Cursor cData = null;

    public VaultsLoader(final Context context) {
        mVaultsLoader = ContentManager.loadVaultIds(context, 12, VaultsLoader.this);
    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
        // Results from any other loader are ignored.
        if (loader == mVaultsLoader) {
            cData = data;
            refreshVaults();
        }
    }

    public void refreshVaults() {
        // The array is cleared rather than replaced, so every receiver of onVaultsLoaded holds
        // this same instance.
        vaults.clear();
        loadDBVaultData();
        loadPreferenceVaultData();
        onVaultsLoaded(vaults);
    }

    private void loadDBVaultData() {
        if (cData != null) {
            // Rewinding is needed because the same cursor is read again on every refresh.
            cData.moveToFirst();
            while (!cData.isAfterLast()) {
                int id = cData.getInt(cData.getColumnIndex("collection"));

                // Collection ids of zero or below are not treated as vaults.
                if (id > 0) {
                    VaultItem vi = new VaultItem(id);
                    vi.size = cData.getInt(cData.getColumnIndex("_count"));
                    vaults.put(id, vi);
                }
                cData.moveToNext();
            }
        }
    }

    private void loadPreferenceVaultData() {
        SparseArray<String> pVaults = Settings.getVaults();
        for (int i = 0; i < pVaults.size(); i++) {
            int id = pVaults.keyAt(i);
            VaultItem item = vaults.get(id);
            if (item == null) {
                // A vault that is only in settings gets its password and no count from the
                // database.
                item = new VaultItem(id, pVaults.get(id));
                vaults.put(id, item);
            } else {
                item.password = pVaults.valueAt(i);
                vaults.put(id, item);
            }
        }
    }

    public abstract void onVaultsLoaded(SparseArray<VaultItem> vaults);
}
