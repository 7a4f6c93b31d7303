/*
 * A dialog fragment that warns the device has no room for a number of items. It offers a button
 * that opens the system internal-storage settings and a button to dismiss. The count travels from
 * newInstance through the arguments to itemCount in onCreate, and onCreateDialog then uses it to
 * select the plural message.
 */
package com.zaldavio.vault.views.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zaldavio.lightspeed.R;

public class NoSpaceOnDeviceDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getResources().getQuantityString(R.plurals.device_out_of_space, itemCount, itemCount))
               .setPositiveButton(R.string.view_storage, new DialogInterface.OnClickListener() {

                   public void onClick(DialogInterface dialog, int id) {
                       Intent manageStorage = new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                       // getActivity() is read at click time, so the fragment has to still be
                       // attached when the button is pressed.
                       getActivity().startActivity(manageStorage);
                   }
               })
               .setNegativeButton(R.string.later, null);

        return builder.create();
    }

    public static NoSpaceOnDeviceDialogFragment newInstance(final int itemCount) {
        NoSpaceOnDeviceDialogFragment f = new NoSpaceOnDeviceDialogFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_ITEM_COUNT, itemCount);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the key is missing the count defaults to 1, giving the one-item wording.
        itemCount = getArguments().getInt(EXTRA_ITEM_COUNT, 1);
    }

    private static final String EXTRA_ITEM_COUNT = "extra_item_count";

    private int itemCount;
}
