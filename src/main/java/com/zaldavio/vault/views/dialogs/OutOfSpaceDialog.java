/*
 * Builds a plain alert dialog reporting that hiding or unhiding some files failed for lack of
 * space. The static factory composes a title from the verb and the file count. It also builds a
 * message naming how many more bytes are needed and the media directory's parent. The protected
 * constructors only forward to AlertDialog.
 */
package com.zaldavio.vault.views.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.zaldavio.lightspeed.R;

import org.apache.commons.io.FileUtils;

public class OutOfSpaceDialog extends AlertDialog {
    protected OutOfSpaceDialog(Context context) {
        super(context);
    }

    protected OutOfSpaceDialog(Context context, int theme) {
        super(context, theme);
    }

    protected OutOfSpaceDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public static OutOfSpaceDialog getOutOfSpaceDialog(Context context, int amountOfFiles, boolean hiding, String mediaDirParent, long spaceAvailable, long spaceRequired) {
        final OutOfSpaceDialog dialog = new OutOfSpaceDialog(context);

        Resources resources = context.getResources();
        String actionString = hiding ? context.getString(R.string.verb_hide) : context.getString(R.string.verb_unhide);
        String title = resources.getQuantityString(R.plurals.error_title_unable_verb_n_items,
                amountOfFiles, actionString, amountOfFiles);
        // The message shows the shortfall, not the total: 5 MB required with 2 MB free gives 3 MB.
        // byteCountToDisplaySize rounds down to whole units, so a 3.9 MB shortfall reads as 3 MB.
        String spaceRequiredString = FileUtils.byteCountToDisplaySize(spaceRequired - spaceAvailable);
        String message = resources.getString(R.string.error_nospace_hide, spaceRequiredString, mediaDirParent);

        dialog.setTitle(title);
        dialog.setMessage(message);

        // The dialog is returned without buttons and not yet shown.
        return dialog;
    }
}
