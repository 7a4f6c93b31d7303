package com.zaldavio.vault.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zaldavio.settings.Settings;

import java.io.File;
import java.util.ArrayList;

/**
 * One MountListItemView row per mount root. The rows compare themselves against vaultLocation to
 * show which mount holds the vault.
 */
public class VaultMountLocationAdapter extends BaseAdapter {
    /**
     * The current vault folder, read once when the adapter is built.
     */
    public String vaultLocation;
    private final Context context;
    private final ArrayList<File> mounts;

    public VaultMountLocationAdapter(Context context, ArrayList<File> mounts) {
        this.context = context;
        this.mounts = mounts;
        vaultLocation = Settings.getVaultyLocation(context);
    }

    /**
     * Returns the row of the mount whose path is the given one, or -1 when no mount matches (an
     * empty path means there is no default mount).
     */
    public int getMountPosition(String path) {
        for (int i = 0; i < mounts.size(); i++) {
            if (mounts.get(i).getPath().equals(path)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return mounts.size();
    }

    @Override
    public File getItem(int position) {
        return mounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        File mount = getItem(position);
        if (convertView instanceof MountListItemView) {
            ((MountListItemView) convertView).setFile(mount);
            return convertView;
        }
        return new MountListItemView(this, context, mount);
    }
}
