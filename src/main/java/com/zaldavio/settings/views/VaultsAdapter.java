/*
 * List adapter over a SparseArray of vaults keyed by vault id, filled by a VaultsLoader that it
 * creates and subscribes to. Positions map to entries through valueAt and keyAt, so the row order
 * follows ascending vault id. The empty view must be set before the loader reports or getCount
 * runs, because both post through it to reach the UI thread.
 */
package com.zaldavio.settings.views;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class VaultsAdapter extends BaseAdapter {
    private final Context context;
    private SparseArray<VaultItem> vaults = new SparseArray<>();
    private View emptyView;
    /**
     * Package-visible so that code in this package can reach the loader directly.
     */
    final VaultsLoader vaultsLoader;

    public VaultsAdapter(Context context) {
        this.context = context;
        vaultsLoader = new VaultsLoader(context) {
            @Override
            public void onVaultsLoaded(SparseArray<VaultItem> vaults) {
                // The loader passes its own array each time, so this adapter reads the same
                // instance that the loader clears and refills on every refresh.
                VaultsAdapter.this.vaults = vaults;
                emptyView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posting through the empty view's handler runs the change notification on
                        // the UI thread, where the list expects it.
                        notifyDataSetChanged();
                    }
                });
            }
        };
    }

    @Override
    public int getCount() {
        //noinspection UnnecessaryLocalVariable
        final int count = vaults.size();
        // The empty view's visibility changes after this call returns: visible when there are no
        // vaults and gone otherwise.
        emptyView.post(new Runnable() {
            @Override
            public void run() {
                //noinspection WrongConstant
                emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
            }
        });
        return count;
    }

    @Override
    public VaultItem getItem(int position) {
        return vaults.valueAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the vault id, not the position.
        return getVaults().keyAt(position);
    }

    public SparseArray<VaultItem> getVaults() {
        return vaults;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VaultItemView v = (VaultItemView) (convertView == null ? new VaultItemView(context) : convertView);
        VaultItem vi = getItem(position);
        v.setTitle(vi.password);
        v.setItemsInVault(vi.size);
        // The tag carries the vault id so click handlers can find the vault from its row.
        v.setTag(vi.id);
        return v;
    }

    public void refreshVaults() {
        vaultsLoader.refreshVaults();
    }

    public void setEmptyView(View view) {
        emptyView = view;
    }


}
