/*
 * Decides where unvaulted files go and asks the user only when needed. The constructor calls
 * unvaultFiles at once when there is a single writable mount or a saved default. Otherwise it
 * shows a Picker if a fragment manager was given. Picker builds a SelectUnvaultMountDialogBuilder
 * and routes the chosen mount back to the owner's unvaultFiles.
 */
package com.zaldavio.vault.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.github.droidfu.App;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.helpers.Storage;

import java.io.File;
import java.util.ArrayList;

public abstract class SelectUnvaultMountDialogFragment extends DialogFragment {

	public SelectUnvaultMountDialogFragment(FragmentManager fragmentManager) {
		ArrayList<File> mountFiles = Storage.getWritableMountFiles(App.getContext());
		// Order matters: a single mount wins over a saved default, and with neither of them and a
		// null fragment manager nothing happens.
		if( mountFiles.size() == 1 ) {
			unvaultFiles(mountFiles.get(0));
		} else if( !Settings.getDefaultUnvaultMountPath().equals("") ) {
			unvaultFiles(new File(Settings.getDefaultUnvaultMountPath()));
		} else if(fragmentManager != null) {
			Picker picker = new Picker();
			// The picker holds a plain reference to this instance so that its callback reaches the
			// subclass's unvaultFiles.
			picker.owner = this;
			picker.show(fragmentManager, "");
		}
	}

	/** The dialog shown: support library 28 shows no anonymous fragment, and the callers subclass this class so. */
	public static class Picker extends DialogFragment {
		SelectUnvaultMountDialogFragment owner;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new SelectUnvaultMountDialogBuilder(getActivity(), Storage.getWritableMountFiles(
                    getActivity()), R.string.always, R.string.this_time, true){
                @Override
                public void unvault(File file) {
                    owner.unvaultFiles(file);
                }

                @Override
                public void onDismissDialog(DialogInterface dialogInterface) {
                }
            }.create();
		}
	}

	public abstract void unvaultFiles(File file);
}
