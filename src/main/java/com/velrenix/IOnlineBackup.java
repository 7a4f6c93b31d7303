/*
 * Contract for a cloud backup provider. It covers login and logout, and listing, uploading,
 * downloading and deleting files, any of which may throw SyncError. It also has hooks for the host
 * activity's resume and activity results, and access to a deletion queue kept as a
 * PersistentStack.
 */
package com.velrenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;

public interface IOnlineBackup {
    int isLoggedIn();

    void login(Context context);

    void logout(Context context);

    ArrayList<RemoteFile> listFiles(Context parent) throws SyncError;

    void delete(File file) throws SyncError;

    RemoteFile uploadFile(LocalFile localFile) throws SyncError;

    void download(RemoteFile remoteFile, File downloadPath) throws SyncError;

    void onResume(Context context);

    void onActivityResult(Activity parent, int requestCode, int resultCode, Intent data);

    void update(RemoteFile remoteFile, String settings);

    PersistentStack getDeletionQueue();
}
