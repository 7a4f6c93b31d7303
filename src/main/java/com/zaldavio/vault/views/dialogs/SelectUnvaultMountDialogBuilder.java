/*
 * A dialog builder, layered on the vault-location list, that lets the user pick which writable
 * mount to unvault to. The chosen mount starts as the vault's own mount from Settings and changes
 * with each list click. The positive button saves that mount as the default unvault mount and then
 * calls the abstract unvault. The negative button clears any saved default and unvaults to the
 * current mount just this once.
 */
package com.zaldavio.vault.views.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.views.VaultMountLocationAdapter;

import java.io.File;
import java.util.ArrayList;

public abstract class SelectUnvaultMountDialogBuilder extends SelectVaultLocationDialog {

    public SelectUnvaultMountDialogBuilder(Context context, ArrayList<File> mounts, int positiveButtonStringResource, int negativeButtonStringResource, final boolean showDefaultMount) {
        super(context, mounts);

        mount = Settings.getVaultyMount(context);
        setPositiveButton(positiveButtonStringResource, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Without showDefaultMount, pressing the positive button before any row is clicked
                // does nothing. With it, the preselected mount counts as a choice.
                if (showDefaultMount || itemSelected) {
                    Settings.setDefaultUnvaultMount(mount);
                    unvault(mount);
                }
            }
        });
        setNegativeButton(negativeButtonStringResource, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // With the default cleared, SelectUnvaultMountDialogFragment no longer finds a
                // saved path and asks again on the next unvault.
                Settings.clearDefaultUnvaultMount();
                unvault(mount);
            }
        });

        // The superclass constructor has already called getMountLocationListView by now. During
        // that call showDefaultMount was still false and mount was null, so the vault's own mount
        // is pre-checked here.
        this.showDefaultMount = showDefaultMount;
        // The vault mount is checked only when no default is saved; a saved default was already
        // checked by getMountLocationListView.
        if (showDefaultMount && Settings.getDefaultUnvaultMountPath().equals(""))
            listView.setItemChecked(((VaultMountLocationAdapter) listView.getAdapter()).getMountPosition(mount.getPath()), true);
    }

    @Override
    public ListView getMountLocationListView(Context context) {
        ListView listView = super.getMountLocationListView(context);
        // Single choice mode makes setItemChecked leave exactly one row checked, at the position
        // the adapter reports for the path.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);
        String defaultUnvaultMount = Settings.getDefaultUnvaultMountPath();
        if(defaultUnvaultMount.equals("") && showDefaultMount) {
            defaultUnvaultMount = mount.getPath();
        }
        listView.setItemChecked(((VaultMountLocationAdapter)listView.getAdapter()).getMountPosition(defaultUnvaultMount), true);
        return listView;
    }

    /**
     * This overrides the superclass handler that create() installs, so clicks here only record the
     * row's mount File, taken from its tag, and never start the vault-move confirmation.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mount = (File) view.getTag();
        itemSelected = true;
    }

    public abstract void unvault(File file);

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        // This title replaces the vault-location title that the superclass constructor gave the
        // builder.
        dialog.setTitle(R.string.dialog_title_select_unvault_mount);
        return dialog;
    }

    private File mount;
    private boolean itemSelected = false;
    private boolean showDefaultMount;
}
