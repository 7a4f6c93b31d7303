/*
 * A dialog fragment that tells the user cloud storage is full for a number of items. It offers a
 * button that opens a storage-upgrade web page and a button to put it off. newInstance stores the
 * count in the arguments bundle, onCreate reads it into itemCount, and onCreateDialog uses it for
 * the plural message, so instances must carry those arguments.
 */
package com.zaldavio.vault.views.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zaldavio.lightspeed.R;

public class NoSpaceInCloudDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // itemCount is passed twice: once to pick the plural form and once as the format argument,
        // so 3 selects the plural text and fills in 3.
        builder.setMessage(getResources().getQuantityString(R.plurals.cloud_out_of_space, itemCount, itemCount))
               .setPositiveButton(R.string.upgrade_storage, new DialogInterface.OnClickListener() {

                   public void onClick(DialogInterface dialog, int id) {
                       Intent upgradeDrive = new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("https://www.google.com/settings/storage/summary"));
                       getActivity().startActivity(upgradeDrive);
                   }
               })
               .setNegativeButton(R.string.later, null);

        return builder.create();
    }

    public static NoSpaceInCloudDialogFragment newInstance(int itemCount) {
        NoSpaceInCloudDialogFragment f = new NoSpaceInCloudDialogFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_ITEM_COUNT, itemCount);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateDialog, and the arguments come back with a recreated
        // fragment, so the count survives recreation. 1 is the fallback when the key is absent.
        itemCount = getArguments().getInt(EXTRA_ITEM_COUNT, 1);
    }

    private static final String EXTRA_ITEM_COUNT = "extra_item_count";

    private int itemCount;
}
