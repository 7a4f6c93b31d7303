/*
 * A login screen for media shared in from other apps: once login succeeds, instead of opening the
 * vault it sets the current collection and starts a single background mover thread. That thread
 * reads the shared URIs from the launching intent, a list for ACTION_SEND_MULTIPLE or a single
 * EXTRA_STREAM otherwise, turns each into media details through a content query or, when no cursor
 * comes back, a file path, and passes them to HideService with a progress dialog. Out-of-space
 * failures get a dialog; otherwise a toast chosen from the failure counts is shown on the UI
 * thread and the activity finishes. With password prompts for hiding turned off, a password set
 * and no sub-vaults, onCreate skips login and starts the move at once.
 */
package com.zaldavio.lightspeed;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.Toast;

import com.zaldavio.settings.Settings;
import com.zaldavio.vault.data.DatabaseHelper;
import com.zaldavio.vault.helpers.FileHelper;
import com.zaldavio.vault.mediahandlers.MediaItemDetails;
import com.zaldavio.vault.views.dialogs.StaticProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class MediaMoverActivity extends LoginActivity implements Runnable {

    /**
     * Null until moveMedia runs, so it also marks whether the move has started.
     */
    Intent shareIntent;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Defers to LoginActivity, which rebuilds the login screen for the new configuration.
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StaticProgressDialog.onResume(this);
        // Example: prompts off, password set and zero vaults gives true, true, true, so the move
        // starts here without showing login.
        if(!Settings.getAskPassHidingItems(this) &&
                Settings.isPasswordSet() &&
                Settings.getVaults().size() == 0) {
            launchActivity(Settings.MAIN_VAULT_COLLECTION_ID);
        }
    }

    @Override
    public void run()  {
        // The mover runs on a plain thread, which needs a Looper before anything on it creates a
        // Handler.
        Looper.prepare();
        // Turns false for a missing list or missing extras, or for any URI that was not fully
        // read; it only affects the toast when HideService reports no failures.
        boolean perfectSuccess = true;
        ArrayList<MediaItemDetails> filesToMove = new ArrayList<MediaItemDetails>();
        String theAction = shareIntent.getAction();
        if(Intent.ACTION_SEND_MULTIPLE.equals(theAction)) {
            // Takes a list of Uri's
            ArrayList<Parcelable> fileList = shareIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (fileList != null) {
                for (Parcelable parcelable : fileList) {
                    Uri contentURI = (Uri)parcelable;
                    if (!addFileFromContentURI(filesToMove, contentURI)) {
                        perfectSuccess = false;
                    }
                }
            } else {
                perfectSuccess = false;
            }
        }
        else
        {
            // Takes a single Uri
            Bundle extras = shareIntent.getExtras();
            // Extras without an EXTRA_STREAM leave the list empty and perfectSuccess still true.
            if(extras != null) {
                Uri contentURI = null;
                if(extras.containsKey(Intent.EXTRA_STREAM)) {
                    contentURI = (Uri)extras.get(Intent.EXTRA_STREAM);
                }
                if(contentURI != null) {
                    if(!addFileFromContentURI(filesToMove, contentURI)) {
                        perfectSuccess = false;
                    }
                }
            } else {
                perfectSuccess = false;
            }
        }

        Resources resources = getResources();
        // The plural form follows the item count, so one item picks the singular title.
        String title = resources.getQuantityString(R.plurals.dialog_hiding_items, filesToMove.size());
        StaticProgressDialog.ProgressDialogDetails progressDialog = StaticProgressDialog.build(false, title);
        progressDialog.setMessage(resources.getString(R.string.moving_selected_items_to_vault));
        HideService.HideFailures hideFailures = HideService.hideAndQueue(this, filesToMove, progressDialog);
        // Toast order: copy failures first, then delete failures only on KitKat, then full
        // success; the activity is not finished on the out-of-space path.
        if(hideFailures.failedOutOfSpaceFiles.size() > 0) {
            HideService.showOutOfSpaceDialog(this,Settings.getVaultyMount(this),hideFailures.failedOutOfSpaceFiles);
        } else {
            int toastMessageResource;
            if(hideFailures.failedToCopy > 0) {
                toastMessageResource = R.string.some_items_cant_be_vaulted;
            } else if(hideFailures.failedToDelete > 0 &&
                    Config.IS_KITKAT) {
                toastMessageResource = R.string.item_couldnt_be_removed_from_gallery;
            } else if(perfectSuccess) {
                toastMessageResource = R.string.press_back_to_refresh_gallery;
            } else {
                toastMessageResource = R.string.some_items_cant_be_vaulted;
            }
            // Toasting and finishing must happen on the UI thread, not on the mover thread.
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MediaMoverActivity.this, getString(toastMessageResource), Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        }
    }

    /**
     * A query that throws returns false with nothing added; with a cursor, every row becomes an
     * item and rows that fail to parse only mark partial failure; without one, the URI path is
     * treated as a file.
     */
    private boolean addFileFromContentURI(final ArrayList<MediaItemDetails> filesToMove, Uri contentURI) {
        boolean perfectSuccess = true;
        Cursor c = null;
        contentURI.toString();
        try {c = this.managedQuery(contentURI, null, null, null, null);}
        catch (Exception e) {return false;}
        
        if(c != null)
        {
        	DatabaseHelper.MediaColumnIndex cIndex = new DatabaseHelper.MediaColumnIndex(c);
            if (c.moveToFirst()) do {
				try {
                    MediaItemDetails mi = MediaItemDetails.getFromCursor(c, cIndex, contentURI);
					filesToMove.add(mi);
				}
				catch(Exception e) {
                    perfectSuccess = false;
                }
            } while (c.moveToNext());
        }
        else
        {	
           File file = new File(contentURI.getPath());
           // Files under this app's data directory are refused and counted as failures, while
           // files with a non-media extension are skipped without counting as failures.
           if(isInsideAppDataDir(file)) {
               perfectSuccess = false;
           } else if(FileHelper.isMedia(FilenameUtils.getExtension(file.getName())))
               filesToMove.add(MediaItemDetails.getFromFile(file));
        }
        return perfectSuccess;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing; appending the separator
     * keeps a sibling such as the data dir name followed by "2" from matching, and an IOException
     * counts as inside so the file is refused.
     */
    private boolean isInsideAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }


    private void moveMedia()
    {
        // Once started, the move is not started again by a later login.
        if (shareIntent != null) return;
        // The intent is captured here, on the UI thread, before the worker thread reads it.
        shareIntent = getIntent();
        Thread thread = new Thread(this, "mover");
        thread.start();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        StaticProgressDialog.onResume(this);
    }
    
    @Override
    void launchActivity(int vaultId)
    {
    	// Unlike the parent, this neither sets isSetUp nor finishes; the mover thread finishes the
    	// activity when it is done.
    	Settings.setCurrentCollectionId(vaultId);
        moveMedia();
    }
}
