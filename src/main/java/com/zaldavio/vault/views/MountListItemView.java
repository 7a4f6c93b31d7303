/*
 * A checkable list row for one storage mount, showing its name plus free and total space in
 * gigabytes. setFile marks the row checked when the mount's Documents/Vaulty folder is the
 * adapter's current vault location, and setChecked keeps the background color and radio button in
 * step with the checked flag.
 */
package com.zaldavio.vault.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldavio.lightspeed.R;
import com.zaldavio.vault.helpers.FileHelper;
import com.zaldavio.vault.helpers.Storage;

import java.io.File;
import java.text.DecimalFormat;

class MountListItemView extends RelativeLayout implements Checkable
{
    private final int colorSelected = android.R.color.holo_blue_dark;
    private final int colorNormal = android.R.color.black;
    private VaultMountLocationAdapter vaultMountLocationAdapter;
    private boolean checked;

    /**
     * Inflates no layout, so setChecked and setFile, which look up child views, need the layout
     * that the other constructor inflates.
     */
    public MountListItemView(VaultMountLocationAdapter vaultMountLocationAdapter, Context context)
    {
        super(context);
        this.vaultMountLocationAdapter = vaultMountLocationAdapter;
    }

    public MountListItemView(VaultMountLocationAdapter vaultMountLocationAdapter, Context context, File file)
    {
        super(context);
        this.vaultMountLocationAdapter = vaultMountLocationAdapter;

        LayoutInflater.from(context).inflate(R.layout.mount_location_list_item, this);

        setFile(file);
    }

    @Override
    public boolean isChecked()
    {
        return checked;
    }

    @Override
    public void setChecked(boolean checked)
    {
        this.setBackgroundColor(getResources().getColor(checked ? colorSelected : colorNormal));
        ((RadioButton) findViewById(R.id.radioButton)).setChecked(checked);
        this.checked = checked;
    }

    @Override
    public void toggle()
    {
        // Flips only the flag; the background and radio button change only through setChecked.
        checked = !checked;
    }

    public void setFile(File file)
    {
        File vaultLocationCandidate = new File(file, "Documents/Vaulty");

        // Removing every "/mnt" from both paths lets "/mnt/sdcard/Documents/Vaulty" match
        // "/sdcard/Documents/Vaulty".
        setChecked(vaultMountLocationAdapter.vaultLocation.replace("/mnt", "").equals(
                vaultLocationCandidate.toString().replace("/mnt", "")));

        // The tag holds the mount root, not the Vaulty folder.
        setTag(file);

        Context context = getContext();

        String mountName = Storage.getMountName(file, context);

        ((TextView) findViewById(R.id.name)).setText(mountName);

        long freeSpace = FileHelper.getFreeSpace(file);
        freeSpace >>= 20; // Convert to mb
        long totalSpace = FileHelper.getSpace(file);
        totalSpace >>= 20; // Convert to mb

        // The shifts leave whole megabytes, and dividing by 1024 gives gigabytes, so 15,360 MB
        // shows as "15.0 ". The optional integer digits mean values under one print without a
        // leading zero, so 512 MB shows as ".5 ".
        DecimalFormat decimalFormat = new DecimalFormat("######.0");

        ((TextView) findViewById(R.id.free_space)).setText(decimalFormat.format(freeSpace / 1024f)
                + " ");

        ((TextView) findViewById(R.id.total_space))
                .setText(decimalFormat.format(totalSpace / 1024f) + " ");
    }
}
