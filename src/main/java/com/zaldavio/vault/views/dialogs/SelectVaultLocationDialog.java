/*
 * An AlertDialog builder that shows a list of mounts so the user can move the vault to another
 * location. The constructor builds the list through the overridable getMountLocationListView.
 * create() attaches the list, sets this object as the click handler, and forwards dismissal to the
 * abstract onDismissDialog. A click on an unchecked row compares free space with the vault size,
 * then either asks to confirm the move or reports that there is not enough room.
 */
package com.zaldavio.vault.views.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.MediaSettingsActivity;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.helpers.FileHelper;
import com.zaldavio.vault.mediahandlers.MediaItem;
import com.zaldavio.vault.views.VaultMountLocationAdapter;

import java.io.File;
import java.util.ArrayList;

public abstract class SelectVaultLocationDialog extends AlertDialog.Builder implements AdapterView.OnItemClickListener  {
	public Activity activity;
	private final ArrayList<File> mounts;
    ListView listView;
    private AlertDialog dialog;

    public ListView getMountLocationListView(Context context) {
        ListView lv = new ListView(context);
        lv.setAdapter(new VaultMountLocationAdapter(context, mounts));
        return lv;
    }

	public SelectVaultLocationDialog(Context context, ArrayList<File> mounts) {
		super(context);
		// The context must be an Activity, or this cast throws. The activity later builds the
		// follow-up dialogs and starts the scan.
		this.activity = (Activity)context;
		this.mounts = mounts;

		setTitle(R.string.dialog_title_select_vault_location);

        // This overridable call runs from the constructor, so a subclass override executes before
        // the subclass's own fields are assigned.
        listView = getMountLocationListView(context);
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        final File newVaultLocation = (File) view.getTag();
        // This relies on the row layout: the row is a group whose first child is a group whose
        // first child is the RadioButton. Any other layout makes these casts fail.
        ViewGroup linearLayout = (ViewGroup) view;
        linearLayout = (ViewGroup) linearLayout.getChildAt(0);
        RadioButton radioButton = (RadioButton) linearLayout.getChildAt(0);

        // Clicking the row that is already checked, the current location, does nothing.
        if(!radioButton.isChecked()) {
            // The comparison is strict, so free space equal to the vault size counts as not
            // enough.
            if (FileHelper.getFreeSpace(newVaultLocation) > MediaItem.getVaultSize()) {
                //Show confirmation
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder
                        .setTitle(R.string.dialog_title_move_vault)
                        .setMessage(R.string.dialog_message_move_vault)
                        .setPositiveButton(R.string.move, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // The move target is the Documents/Vaulty folder under the chosen
                                // mount. The list dialog made by create() is dismissed before the
                                // media scan starts.
                                Settings.setVaultFolderBeingMovedTo(new File(newVaultLocation, "Documents/Vaulty"));
                                dialog.dismiss();
                                MediaSettingsActivity.scan(activity, false);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder
                        .setTitle(R.string.dialog_title_not_enough_space)
                        .setMessage(R.string.dialog_message_not_enough_space)
                        .setNegativeButton(R.string.ok, null).show();
            }
        }
    }

    @Override
    public AlertDialog create() {
	    // The list and its click handler are attached to the built dialog rather than the builder.
	    // The dialog is kept so that the move confirmation can dismiss it.
	    dialog = super.create();
        listView.setOnItemClickListener(this);
        dialog.setView(listView);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismissDialog(dialog);
            }
        });
	    return dialog;
    }

	public abstract void onDismissDialog(DialogInterface dialogInterface);
}
