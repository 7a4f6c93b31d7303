/*
 * Wraps a Google Drive v2 client for a sync process: it signs in a Google account, finds or
 * creates the folder that holds uploads, and lists, uploads, downloads, patches and trashes files
 * of one custom MIME type. The constructor or login builds the static Drive client from the
 * account stored in Settings, and every later request goes through that shared client, so logout
 * clears it for all instances. Listing code pages through results with retries and keeps only the
 * newest file per title; a full listing also deletes the older duplicates in batches. In the
 * folder and list helpers, a recoverable auth failure marks backup as unauthorized in Settings and
 * is thrown as a SyncError.
 */
package com.velrenix.drive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.velrenix.LocalFile;
import com.velrenix.RemoteFile;
import com.velrenix.SyncAdapter;
import com.velrenix.SyncError;
import com.github.droidfu.App;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.data.VdataTag;
import com.zaldavio.vault.helpers.DebugLog;
import com.zaldavio.vault.helpers.FileHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Each instance keeps its own login state and cached vault folder, while the Drive client is
 * shared through the static field.
 */
public class DriveHelper {
    /**
     * Used by the validation task when the user must grant consent; onActivityResult below handles
     * only the two codes that follow, so the result for this code must be handled by the calling
     * activity.
     */
    public static final int REQUEST_CODE_GET_AUTHORIZATION = 9521;
    /**
     * Handled in onActivityResult: an OK result with an account name stores that account and
     * builds the client.
     */
    static final int REQUEST_ACCOUNT_PICKER = 3001;
    /**
     * Also passed when downloadFromDrive launches a consent screen; an OK result sets the state to
     * 1.
     */
    static final int REQUEST_AUTHORIZATION = 3002;
    /**
     * Static, so every DriveHelper shares one client. It is built once and reset only by logout.
     */
    private static Drive service;
    /**
     * Every upload is tagged with this type, and getDriveFiles lists only files that carry it.
     */
    private static final String MIMETYPE_VDATA = "application/vnd.vaulty.vdata";
    private static final String MIMETYPE_FOLDER = "application/vnd.google-apps.folder";
    /**
     * Starts at 2; set to 0, 1 or 3 by the constructor, login, logout and onActivityResult. It is
     * volatile so writes from one thread are seen by others. loggedIn() does not read it and
     * checks the shared client instead.
     */
    private volatile int mLoggedIn = 2;
    private GoogleAccountCredential credential;
    /**
     * Filled lazily by getVaultFolder and kept for the life of this instance.
     */
    private File vaultFile;

    public DriveHelper(Context context) {
        String accountName = Settings.getDriveAccount();
        credential = getGoogleAccountCredential(context);
        // Null and empty account names both take the else branch, which sets the state to 0 and
        // leaves the shared client as it is.
        if (!"".equals(accountName) && accountName != null) {
            credential.setSelectedAccountName(accountName);
            // getDriveService returns the client already built, if any, so this account name only
            // matters when no client exists yet.
            service = getDriveService(accountName, context);
            mLoggedIn = 1;
        } else {
            mLoggedIn = 0;
        }
    }

    /**
     * Reflects the static client, so it stays true after another instance logged in and until
     * logout clears it.
     */
    public boolean loggedIn() {
        return service != null;
    }

    /**
     * The credential asks for the full Drive scope; an account name must be set on it before it
     * can fetch a token.
     */
    public static GoogleAccountCredential getGoogleAccountCredential(Context context) {
        // Use the GoogleAccountCredential to authorize this app to use your
        // Google account
        ArrayList<String> scopes = new ArrayList<>();
        scopes.add(DriveScopes.DRIVE);
        return GoogleAccountCredential.usingOAuth2(context, scopes);
    }

    /**
     * Moves the file to the trash instead of deleting it. An IOException is printed and null
     * returned, and delete() discards the result.
     */
    private File trashFile(File deletedFile) {
        File file = null;
        try {
            file = getTrashRequest(deletedFile).execute();
        } catch (IOException e) {
            System.out.println("An error occurred: " + e);
        }
        return file;
    }

    /**
     * Returns the names of all accounts of the Google type in AccountManager order, or an empty
     * array when the device has none.
     */
    public static String[] getAccounts(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.google");
        String[] accountNames = new String[accounts.length];
        for (int i = 0; i < accountNames.length; i++)
            accountNames[i] = accounts[i].name;
        return accountNames;
    }

    /**
     * The caller must execute the returned task. In the background it fetches a token, starts
     * settings sync on a separate thread and returns the token; onPostExecute then runs
     * runAfter.first for a token and runAfter.second for an exception.
     */
    public static AsyncTask getValidateAuthorizationAsyncTask(final Activity activity, final String accountName, final Pair<Runnable, Runnable> runAfter) {
        return new AsyncTask<Void, String, Object>() {
            protected Object doInBackground(Void... params) {
                Object out = null;
                try {
                    // getToken blocks on the network, which is why this runs in doInBackground and
                    // not on the UI thread.
                    String token = GoogleAuthUtil.getToken(activity, accountName, "oauth2:" + DriveScopes.DRIVE, null);
                    // Kick off settings sync.
                    new Thread(new Runnable() {
                        public void run() {
                            SyncAdapter.syncSettings(activity);
                        }
                    }).start();
                    out = token;
                } catch (UserRecoverableAuthException userAuthEx) {
                    // out stays null here, so onPostExecute runs neither runnable; the user's
                    // answer comes back to the activity under REQUEST_CODE_GET_AUTHORIZATION.
                    activity.startActivityForResult(userAuthEx.getIntent(), DriveHelper.REQUEST_CODE_GET_AUTHORIZATION);
                } catch (GoogleAuthException e) {
                    out = e;
                    e.printStackTrace();
                    Crashlytics.setString("accountName", accountName);
                    Crashlytics.logException(e);
                } catch (IOException e) {
                    out = e;
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                return out;
            }

            @Override
            protected void onPostExecute(Object o) {
                // A null result, from the consent path, runs no callback; a missing runAfter also
                // skips both.
                if (o != null && runAfter != null) {
                    if (o instanceof Exception) {
                        runAfter.second.run();
                    } else {
                        runAfter.first.run();
                    }
                }
            }
        };
    }

    /**
     * Builds the client only when none exists. Each attempt makes a fresh credential and fetches a
     * token before building, so a bad account fails here rather than on the first request.
     * errCount starting at 5 allows 6 attempts with no pause between them; if all fail, service
     * stays null and null is returned.
     */
    private Drive getDriveService(@NonNull final String accountName, Context context) {
        if (service == null) {
            int errCount = 5;
            do {
                try {
                    GoogleAccountCredential validCredential = getGoogleAccountCredential(context);
                    validCredential.setSelectedAccountName(accountName);
                    // Request a token up front to check the credential
                    validCredential.getToken();
                    service =
                            new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), validCredential).build();
                } catch (GoogleAuthException e) {
                    Log.e("Drive", "Failed to get token");
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    Crashlytics.logException(e);
                }
            } while (errCount-- > 0 && service == null);
        }
        return service;
    }

    /**
     * Requests other than the two handled codes are ignored, and a cancelled picker leaves account
     * and state unchanged.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        Settings.setDriveAccount(accountName);
                        credential.setSelectedAccountName(accountName);
                        // Because the client is shared, the picked account is used only when no
                        // client exists yet, for example after logout.
                        service = getDriveService(accountName, activity);
                        mLoggedIn = 3;
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode == Activity.RESULT_OK) {
                    mLoggedIn = 1;
                }
                break;
        }
    }

    /**
     * Returns true only when bytes were copied. The free space of the vault data folder is checked
     * against the Drive file size first, so a too-small device throws DEVICE_OUT_OF_SPACE before
     * any request is made. Auth, HTTP and I/O failures are caught and yield false.
     */
    private Boolean downloadFromDrive(Activity activity, java.io.File file, File googleFile, Drive service) throws SyncError {
        String downloadUrl = googleFile.getDownloadUrl();
        java.io.File filesDir = Settings.getVaultDataFile(App.getContext());
        filesDir.mkdirs();
        long freeSpace = filesDir.getFreeSpace();
        long requiredSpace = googleFile.getFileSize();
        if (requiredSpace > freeSpace) {
            throw new SyncError(SyncError.DEVICE_OUT_OF_SPACE);
        }
        if (downloadUrl != null && downloadUrl.length() > 0) {
            // A local file at least as long as the remote one is skipped: remote 10,000 bytes and
            // local 10,000 returns false with no request, while a local 4,000 bytes causes a fresh
            // download.
            if (googleFile.getFileSize() <= file.length()) {
                // Presumably the file is already downloaded, don't re-download it
                return false;
            }
            FileHelper.InputStreamHolder in = null;
            try {
                InputStream inputStream = getDriveFileInputStream(googleFile, service);
                if (inputStream != null) {
                    googleFile.getDescription();
                    // The description holds the Base64 string written by saveFileToDrive or
                    // update; the extension of its restore path decides isVideo, which is passed
                    // negated as the second argument of OutputStreamHolder.
                    VdataTag meta = new VdataTag(googleFile.getDescription());
                    in = new FileHelper.InputStreamHolder(inputStream, googleFile.getFileSize());
                    boolean isVideo = FileHelper.isVideo(FilenameUtils.getExtension(meta.getRestorePath()));
                    // If the destination does not exist yet, bytes go to a file of the same name
                    // in the mistagged location and are moved into place after the streams close,
                    // so the final path only appears once the copy finished.
                    java.io.File target = file.exists() ? file : new java.io.File(Settings.getMistaggedLocation(App.getContext()), file.getName());
                    FileHelper.OutputStreamHolder outputStreamHolder = new FileHelper.OutputStreamHolder(target, !isVideo, false, null);
                    IOUtils.copyLarge(in.in, outputStreamHolder.getBufferedOutputStream());
                    in.close();
                    inputStream.close();
                    outputStreamHolder.close();
                    if (target != file)
                        FileUtils.moveFile(target, file);
                    return true;
                }
            } catch (UserRecoverableAuthIOException e) {
                // With a null activity, as from download(), only the flag is cleared and no
                // consent screen is shown.
                Settings.setBackupAuthorized(false);
                if (activity != null)
                    activity.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
            } catch (HttpResponseException e) {
                // A 404 is neither printed nor reported; other HTTP errors are.
                if (e.getStatusCode() != HttpStatusCodes.STATUS_CODE_NOT_FOUND) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        return false;
    }

    /**
     * Sends a GET through the client's request factory so the credential authorizes it. The caller
     * owns the returned stream and must close it.
     */
    private InputStream getDriveFileInputStream(File googleFile, Drive service) throws IOException, UserRecoverableAuthIOException {
        HttpRequestFactory requestFactory = service.getRequestFactory();
        GenericUrl genericUrl = new GenericUrl(googleFile.getDownloadUrl());
        HttpRequest request = requestFactory.buildGetRequest(genericUrl);
        HttpResponse response = request.execute();
        return response.getContent();
    }

    /**
     * Makes up to 6 attempts, sleeping 1 second after each failure. Returns the first non-trashed
     * folder with exactly this title, or null when the query succeeds with no match. A recoverable
     * auth error throws at once; exhausting the attempts throws a SyncError naming the folder.
     */
    private File getFolderByName(String name) throws SyncError {
        int i = 0;
        while (i++ < 6) {
            try {
                Drive.Files.List request = getFilesListRequest();
                request.setQ("Title='" + name + "' and mimeType='" + MIMETYPE_FOLDER + "' and trashed=false");
                // Only one match is fetched, so when several folders share the title, Drive's
                // ordering picks which one is returned.
                request.setMaxResults(1);
                FileList fileList = request.execute();
                return (fileList.getItems().size() > 0) ? fileList.getItems().get(0) : null;
            } catch (UserRecoverableAuthIOException e) {
                Settings.setBackupAuthorized(false);
                throw addSuppressedIfKitkat(e, new SyncError("auth failed"));
            } catch (GoogleJsonResponseException e) {
                Log.e("Drive", e.getDetails().getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            } catch (IndexOutOfBoundsException | NullPointerException e) {
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        throw new SyncError("could not query " + name + " folder from google drive");
    }

    /**
     * The folder is cached per instance. "Vaulty" is matched by title anywhere in the Drive, not
     * only under appdata. A folder that could not be made throws, and the next call looks it up
     * again.
     */
    public File getVaultFolder() throws SyncError {
        // Lookup order: a folder titled Vaulty anywhere, then an appdata folder (found or
        // created), then a new Vaulty inside it. Each getFolderByName call can take up to 6
        // attempts.
        if (vaultFile == null) {
            vaultFile = getFolderByName("Vaulty");
            if (vaultFile == null) {
                File appdataFolder = getFolderByName("appdata");
                if (appdataFolder == null) {
                    appdataFolder = addAppdataFolder();
                }
                // If appdata can be neither found nor created, vaultFile stays null and the check
                // below throws.
                vaultFile = appdataFolder == null ? null : addVaultFolder(appdataFolder);
            }
        }
        if (vaultFile == null)
            throw new SyncError("could not create folder on google drive");
        return vaultFile;
    }

    /**
     * No parent is set, so Drive places the new folder in the root. Returns null on I/O errors and
     * on JSON errors other than the quota case.
     */
    private File addAppdataFolder() throws SyncError {
        try {
            File body = new File();
            body.setTitle("appdata");
            body.setMimeType(MIMETYPE_FOLDER);

            File file = service.files().insert(body).execute();
            if (file != null) {
                return file;
            }
        } catch (UserRecoverableAuthIOException e) {
            Settings.setBackupAuthorized(false);
            throw addSuppressedIfKitkat(e, new SyncError("auth failed"));
        } catch (GoogleJsonResponseException e) {
            GoogleJsonError details = e.getDetails();
            // Only the first listed error's reason is checked; a 403 with quotaExceeded becomes
            // CLOUD_OUT_OF_SPACE, and any other JSON error falls through to null.
            if (details.getCode() == HttpStatusCodes.STATUS_CODE_FORBIDDEN && details.getErrors().get(0).getReason().equals("quotaExceeded")) {
                throw addSuppressedIfKitkat(e, new SyncError(SyncError.CLOUD_OUT_OF_SPACE));
            }
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * Same flow as addAppdataFolder, but the new folder gets the given folder's id as its single
     * parent.
     */
    private File addVaultFolder(File appdata) throws SyncError {
        try {
            File body = new File();
            body.setTitle("Vaulty");
            body.setMimeType(MIMETYPE_FOLDER);
            ParentReference parentReference = new ParentReference();
            parentReference.setId(appdata.getId());
            body.setParents(Arrays.asList(parentReference));

            File file = service.files().insert(body).execute();
            if (file != null) {
                return file;
            }
        } catch (UserRecoverableAuthIOException e) {
            Settings.setBackupAuthorized(false);
            throw addSuppressedIfKitkat(e, new SyncError("auth failed"));
        } catch (GoogleJsonResponseException e) {
            GoogleJsonError details = e.getDetails();
            if (details.getCode() == HttpStatusCodes.STATUS_CODE_FORBIDDEN && details.getErrors().get(0).getReason().equals("quotaExceeded")) {
                throw addSuppressedIfKitkat(e, new SyncError(SyncError.CLOUD_OUT_OF_SPACE));
            }
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * The metadata holds the file name as title, the vdata type, one parent and the LocalFile's
     * Base64 string as description. Up to 3 attempts run with a 1 second sleep after each failure;
     * null is returned when all fail.
     */
    private File saveFileToDrive(final Activity activity, LocalFile file, String containerFolderID) throws SyncError {
        File insertedFile = null;
        int retries = 3;
        VaultContent content = new VaultContent(MIMETYPE_VDATA, file.getFile());
        File body = new File();
        body.setTitle(file.filePath.getName());
        body.setMimeType(MIMETYPE_VDATA);
        long fileSize = file.getFile().length();
        // The extra 8 bytes count only toward the size threshold: a 5,242,876-byte video counts as
        // 5,242,884, which is not under 5,242,880 (5 × 1024 × 1024), so it goes up with the
        // default resumable upload.
        if (FileHelper.isVideo(FileHelper.getExtension(file.path)))
            fileSize += 8;
        body.setParents(Arrays.asList(new ParentReference().setId(containerFolderID)));
        String base64String = file.getBase64String();
        body.setDescription(base64String);
        boolean bypassOutOfMemoryError = false;
        while (insertedFile == null && retries > 0) {
            try {
                Drive.Files.Insert insert = service.files().insert(body, content);
                // Files under 5 MB, or any file after a stream error, go up in a single request
                if (fileSize < 5242880L || bypassOutOfMemoryError) {
                    insert.getMediaHttpUploader().setDirectUploadEnabled(true);
                }
                insertedFile = insert.execute();
            } catch (IOException e) {
                e.printStackTrace();
                retries--;
                if (e instanceof GoogleJsonResponseException) {
                    GoogleJsonResponseException googleException = (GoogleJsonResponseException) e;
                    // The quota case is matched by the exact message text, unlike the folder
                    // methods, which match the error reason; it throws at once without using the
                    // remaining attempts.
                    if (googleException.getStatusCode() == HttpStatusCodes.STATUS_CODE_FORBIDDEN && googleException.getDetails().getMessage().equals("The user has exceeded their Drive storage quota")) {
                        throw new SyncError(SyncError.CLOUD_OUT_OF_SPACE);
                    }
                }
                // Crash reporting happens only on the last failed attempt and never for a socket
                // timeout.
                if (retries < 1 && !(e instanceof SocketTimeoutException))
                    Crashlytics.logException(e);
                String message = e.getMessage();
                // Once this message is seen, later attempts use direct upload whatever the size.
                if (message != null && message.equals("unexpected end of stream")) {
                    bypassOutOfMemoryError = true;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                }
            }
        }
        if (insertedFile != null)
            showToast(activity, "File uploaded: " + insertedFile.getTitle());
        else
            insertedFile = null;
        return insertedFile;
    }

    public void showToast(Activity activity, String toast) {
    }

    /**
     * Trashes rather than deletes permanently; a failed request surfaces no exception here.
     */
    public void delete(File f) throws SyncError {
        trashFile(f);
    }

    /**
     * remoteFile must be a DriveRemoteFile or the cast throws. The null activity means an auth
     * error only clears the backup flag, and the download's true or false result is dropped.
     */
    public void download(RemoteFile remoteFile, java.io.File localFile) throws SyncError {
        downloadFromDrive(null, localFile, ((DriveRemoteFile) remoteFile).getDriveFile(), service);
    }

    /**
     * Lists vdata files, all of them when updatedSince is 0, otherwise those modified later. One
     * entry per title is kept, and a full listing queues permanent deletes for the older
     * duplicates. Returns the survivors sorted oldest first by last modified time.
     */
    public ArrayList<RemoteFile> listFiles(Context context, final long updatedSince) throws SyncError {
        ArrayList<RemoteFile> files = new ArrayList<>();
        Collection<File> driveFiles = getDriveFiles(context, updatedSince);
        if (driveFiles != null) {
            files = new ArrayList<>();
            HashMap<String, DriveRemoteFile> driveFilesMap = new HashMap<>();
            BatchRequest batch = null;
            for (File file : driveFiles) {
                DriveRemoteFile remote = new DriveRemoteFile(file);
                // put returns the entry displaced. If that one is newer, it is put back and the
                // call returns the current file, so duplicate always ends up as the older one.
                // Example: map holds A at 200, B arrives at 100, A goes back and B is deleted; B
                // at 300 keeps B and deletes A. With equal dates the later-seen file stays.
                DriveRemoteFile duplicate = driveFilesMap.put(file.getTitle(), remote);
                if (duplicate != null) {
                    // Keep the newer file in the map; the other one gets deleted
                    if (duplicate.getDriveFile().getModifiedDate().getValue() > file.getModifiedDate().getValue()) {
                        duplicate = driveFilesMap.put(duplicate.getDriveFile().getTitle(), duplicate);
                    }
                    // Incremental listings do not see every copy of a title, so deletes are queued
                    // only for full listings.
                    if (updatedSince == 0)
                        try {

                            if (batch == null) {
                                batch = service.batch();
                            }
                            Drive.Files.Delete deleteRequest = service.files().delete(duplicate.getDriveFile().getId());
                            // Both callbacks do nothing, so individual delete results are neither
                            // checked nor retried.
                            deleteRequest.queue(batch, new JsonBatchCallback<Void>() {
                                @Override
                                public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
                                }

                                @Override
                                public void onSuccess(Void aVoid, HttpHeaders responseHeaders) throws IOException {
                                }
                            });


                            // Sends the batch once 250 deletes are queued; whatever is left is
                            // sent after the loop.
                            if (batch.size() >= 250) {
                                batch.execute();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
            }

            if (batch != null) {
                try {
                    batch.execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            files.ensureCapacity(driveFilesMap.size());
            for (RemoteFile df : driveFilesMap.values()) {
                files.add(df);
            }


            // Ascending order, oldest first; equal times compare as 0.
            Comparator<RemoteFile> sortByModifiedDate = new Comparator<RemoteFile>() {
                @Override
                public int compare(RemoteFile lhs, RemoteFile rhs) {
                    long lhsTime = lhs.getLastModified();
                    long rhsTime = rhs.getLastModified();
                    return (lhsTime < rhsTime ? -1 : (lhsTime == rhsTime ? 0 : 1));
                }
            };
            Collections.sort(files, sortByModifiedDate);

        }
        return files;
    }

    /**
     * The query has no trashed filter, so trashed files come back too, and the requested fields
     * include labels/trashed so callers can see that flag. A page is tried up to 6 times with no
     * pause; if all fail, the last exception is reported and FAILED_TO_DOWNLOAD_FILELIST thrown.
     */
    private ArrayList<File> getDriveFiles(Context context, long updatedSince) throws SyncError {
        DebugLog.log(DebugLog.Tag.SYNC, "Querying drive files");
        try {
            Drive.Files.List request = getFilesListRequest();
            String mimeTypeQuery = "mimeType='" + MIMETYPE_VDATA + "'";
            String updateQuery = "";

            // Values of 1000 ms or less add no date filter, so 0 lists every vdata file.
            if (updatedSince > 1000) {
                updateQuery = " and modifiedDate>'" + new DateTime(updatedSince).toStringRfc3339() + "'";
            }
            request.setQ(mimeTypeQuery + updateQuery);

            request.setFields("items(description,downloadUrl,fileSize,id,labels/trashed,modifiedDate,title),nextPageToken");
            int maxResults = 1000;
            request.setMaxResults(maxResults);
            // Counts the pages fetched after the first. With n pages at most 1000 items each, at
            // least (n-1)*1000 items are expected. For example, 3 pages holding 1,500 files fail
            // the check because 1,500 < 2,000.
            int pagesAfterFirst = -1;
            ArrayList<File> out = new ArrayList<>();
            do {
                pagesAfterFirst++;

                int retries = 5;
                FileList fileList = null;
                IOException ex = null;
                do {
                    try {
                        fileList = request.execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                        ex = e;
                        DebugLog.log(DebugLog.Tag.SYNC, "Failed getting drive file list. Retrying " + retries + " more time(s)");
                    }
                } while ((retries-- > 0) && (fileList == null));
                if (fileList == null) {
                    Crashlytics.logException(ex);
                    throw addSuppressedIfKitkat(ex, new SyncError(SyncError.FAILED_TO_DOWNLOAD_FILELIST));
                }
                List<File> list = fileList.getItems();
                out.addAll(list);
                // The request object is reused; the token from each response moves it to the next
                // page, and a null or empty token ends the loop.
                request.setPageToken(fileList.getNextPageToken());
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);

            // Fewer files than full pages fetched means a page was lost
            if (out.size() < (pagesAfterFirst * maxResults))
                throw new SyncError("something went wrong while querying gDrive, aborting");

            return out;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Re-reads the stored account and replaces this instance's credential. Only an empty name
     * skips the client build, and it sets state 0 just when the context is an Activity. Otherwise
     * state becomes 1 only if a client exists after getDriveService, which may be one built
     * earlier.
     */
    public void login(Context context) {
        String accountName = Settings.getDriveAccount();
        credential = getGoogleAccountCredential(context);
        if ("".equals(accountName)) {
            if (context instanceof Activity) {
                mLoggedIn = 0;
            }
        } else {
            credential.setSelectedAccountName(accountName);
            service = getDriveService(accountName, context);
            if (service != null)
                mLoggedIn = 1;
        }
    }

    /**
     * The stored account, mLoggedIn and the shared client are cleared, so the next sign-in builds
     * a client for its own account.
     */
    public void logout(Context context) {
        mLoggedIn = 0;
        service = null;
        Settings.clearDriveAccount(context);
    }

    /**
     * Returns null when all upload attempts failed; a quota error is thrown as a SyncError
     * instead.
     */
    public RemoteFile uploadFile(LocalFile file, String containerFolderID) throws SyncError {
        File output = saveFileToDrive(null, file, containerFolderID);
        if (output != null)
            return new DriveRemoteFile(output);
        return null;
    }

    /**
     * Returns nothing, so callers cannot tell success from failure: an auth error only clears the
     * backup flag, JSON errors are dropped, and other I/O errors are logged.
     */
    public void update(RemoteFile remoteFile, String base64String) {
        try {
            Drive.Files.Patch patchRequest = getPatchRequest(remoteFile, base64String);
            patchRequest.execute();
        } catch (UserRecoverableAuthIOException e) {
            Settings.setBackupAuthorized(false);
        } catch (GoogleJsonResponseException e) {
            e.getDetails();
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * The cached Drive File gets the new description before the request runs, so the in-memory
     * model holds it even if the patch later fails. The fields mask limits the response to the
     * description.
     */
    public Drive.Files.Patch getPatchRequest(RemoteFile remoteFile, String base64String) throws IOException {
        File driveFile = ((DriveRemoteFile) remoteFile).getDriveFile();
        driveFile.setDescription(base64String);

        Drive.Files.Patch out;
        out = service.files().patch(driveFile.getId(), driveFile);
        out.setFields("description");
        return out;
    }

    /**
     * Titles are OR-ed into one query per chunk of 500: 1,234 local files make chunks of 500, 500
     * and 234, so 3 queries. The query has no type or trashed filter, so any Drive file with a
     * matching title is returned. Empty input runs no query and returns an empty collection.
     */
    private Collection<File> getFiles(@NonNull ArrayList<LocalFile> filesToQuery) throws SyncError {
        HashMap<String, File> map = new HashMap<>();
        int maxQueryPhaseSize = 500;
        for (int i = 0 ; i < filesToQuery.size() ; i+= maxQueryPhaseSize) {
            ArrayList<File> out = new ArrayList<>();
            StringBuilder sb = null;
            for(LocalFile f : filesToQuery.subList(i,Math.min(i+maxQueryPhaseSize, filesToQuery.size())) ) {
                if (sb == null) {
                    sb = new StringBuilder();
                    sb.append("title='").append(f.getFile().getName()).append("'");
                } else {
                    sb.append(" or title='").append(f.getFile().getName()).append("'");
                }
            }
            String query = sb.toString();
            Drive.Files.List request = getFilesListRequest();
            request.setQ(query);
            request.setFields("items(description,downloadUrl,fileSize,id,labels/trashed,modifiedDate,title),nextPageToken");
            int maxResults = 1000;
            request.setMaxResults(maxResults);
            int pagesAfterFirst = -1;
            do {
                pagesAfterFirst++;
                FileList fileList = executeFilesListWithRetries(request);
                List<File> list = fileList.getItems();
                out.addAll(list);
                request.setPageToken(fileList.getNextPageToken());
                fileList.isEmpty();
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);

            // out is rebuilt per chunk, so the page count check applies to each chunk separately.
            if (out.size() < (pagesAfterFirst * maxResults))
                throw new SyncError("something went wrong while querying gDrive, aborting");

            // Keep the most recently modified file for each title
            for (File file : out) {
                // The map spans all chunks, so the newest file per title wins even across chunks;
                // on equal dates the later-seen one stays.
                File oldItem = map.put(file.getTitle(), file);
                if (oldItem != null) {
                    if (oldItem.getModifiedDate().getValue() > file.getModifiedDate().getValue()) {
                        map.put(oldItem.getTitle(), oldItem);
                    }
                }
            }
        }
        return map.values();
    }

    /**
     * The Drive client declares IOException when building a list request; up to 5 attempts run
     * with a 1 second sleep between, except that a recoverable auth error throws at once.
     */
    private Drive.Files.List getFilesListRequest() throws SyncError {
        int tries = 5;
        while(tries-- > 0) {
            try {
                return service.files().list();
            } catch (UserRecoverableAuthIOException e) {
                Settings.setBackupAuthorized(false);
                throw addSuppressedIfKitkat(e, new SyncError("auth failed"));
            } catch (IOException e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ite) {
                    ite.printStackTrace();
                }
            }
        }
        throw new SyncError("Failed initalize files list command");
    }

    /**
     * Up to 5 attempts with a 1 second sleep after each I/O failure; a recoverable auth error
     * throws at once, and exhaustion throws FAILED_TO_DOWNLOAD_FILELIST.
     */
    private FileList executeFilesListWithRetries(Drive.Files.List request) throws SyncError {
        int tries = 5;
        while(tries-- > 0) {
            try {
                return request.execute();
            } catch (UserRecoverableAuthIOException e) {
                Settings.setBackupAuthorized(false);
                throw addSuppressedIfKitkat(e, new SyncError("auth failed"));
            } catch (IOException e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ite) {
                    ite.printStackTrace();
                }
            }
        }
        throw new SyncError(SyncError.FAILED_TO_DOWNLOAD_FILELIST);
    }

    @SuppressLint ("NewApi")
    private SyncError addSuppressedIfKitkat(Exception suppressed, SyncError exception) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            exception.addSuppressed(suppressed);
        return exception;
    }

    /**
     * Copies remoteFiles as a shallow list, appends the newest Drive file for each title in the
     * upload queue, and sorts the result oldest first. Appended entries are not compared to those
     * already in remoteFiles.
     */
    public ArrayList<RemoteFile> getExtraFiles(ArrayList<LocalFile> uploadQueue, ArrayList<RemoteFile> remoteFiles) throws SyncError {
        ArrayList<RemoteFile> out = (ArrayList<RemoteFile>) remoteFiles.clone();
        Collection<File> extra = getFiles(uploadQueue);
        if (extra != null) {
            for(File file : extra) {
                out.add(new DriveRemoteFile(file));
            }

            Comparator<RemoteFile> sortByModifiedDate = new Comparator<RemoteFile>() {
                @Override
                public int compare(RemoteFile lhs, RemoteFile rhs) {
                    long lhsTime = lhs.getLastModified();
                    long rhsTime = rhs.getLastModified();
                    return (lhsTime < rhsTime ? -1 : (lhsTime == rhsTime ? 0 : 1));
                }
            };
            Collections.sort(out, sortByModifiedDate);
        }
        return out;
    }

    /**
     * Returns a new, empty batch on the shared client; the caller queues requests and executes it.
     */
    public BatchRequest getBatch() {
        return service.batch();
    }

    /**
     * Only builds the trash request; trashFile is what executes it.
     */
    public Drive.Files.Trash getTrashRequest(File file) throws IOException {
        return service.files().trash(file.getId());
    }
}
