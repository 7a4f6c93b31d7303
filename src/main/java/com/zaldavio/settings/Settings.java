/*
 * Keeps the app's settings in one SharedPreferences instance held in a static field, plus the id
 * of the collection the user is in, which lives only in memory. The field is filled by
 * loadPreferences, which the Context overloads call, and methods without a Context read it
 * directly, so a loading call must come first. Most setters pass their editor to applyChanges,
 * which queues apply() on a background Looper thread started in the static initializer; a few
 * apply or commit at once because a read follows straight after. Passwords are stored as salted
 * PBKDF2 strings, with plain and MD5 forms rewritten when checked; sub vault passwords share one
 * newline-separated string, and album thumbnails are a Base64 GZIP serialized map. setVaults,
 * setVaultItems, setAlbumThumbnails and tracked slideshow speed changes raise a synced settings
 * version and start a settings sync on a new thread.
 */
package com.zaldavio.settings;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.util.Base64;
import android.util.SparseArray;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.velrenix.SyncAdapter;
import com.github.droidfu.App;
import com.zaldavio.lightspeed.LoginActivity;
import com.zaldavio.settings.views.VaultItem;
import com.zaldavio.store.Store;
import com.zaldavio.tagmanger.TagManagerHelper;
import com.zaldavio.vault.data.Provider;
import com.zaldavio.vault.helpers.FileHelper;
import com.zaldavio.vault.helpers.LogFileHelper;
import com.zaldavio.vault.helpers.Storage;
import com.zaldavio.vault.views.SortFilterMenu.SortType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Every member is static, so all callers share the one preferences field, the handler and the
 * current collection id.
 */
public class Settings {

    /**
     * Preference key for grid versus list display, public so other code can use the same key;
     * getInGridMode defaults it to true.
     */
    public static final String IS_IN_GRID_VIEW = "is_in_grid_view";

    /**
     * Id of the gallery, which has no password: it is the starting current collection id,
     * logoutIfNeeded never locks it, and it keys the gallery's own entry in the thumbnails map. It
     * is also the -1 that getCollectionIdFromPassword returns for an unknown password.
     */
    public static final int GALLERY_COLLECTION_ID = -1;
    /**
     * Id returned for the main password; sub vault ids come from the stored vaults string, and
     * getVaults drops an id-only entry whose id is 0.
     */
    public static final int MAIN_VAULT_COLLECTION_ID = 0;
    /**
     * Constant switch: while true, setPassword stores a PBKDF2 string and blanks the plain key,
     * and isPassword checks stored hashes; with it false, isPassword returns false for any input
     * its first two plain checks do not decide.
     */
    private static final boolean ENABLE_PASSWORD_HASHING = true;

    /** Tag for debugging. */
    protected static final String tag = "Vaulty-Settings";
    /**
     * Null until loadPreferences runs, and set back to null by reloadPreferences to force a fresh
     * fetch. Methods without a Context parameter dereference it at once, so a loading call must
     * have run in this process first.
     */
    private static volatile SharedPreferences preferences;

    // ID of the collection (vault) the user is currently in
    private static int mCollectionId = GALLERY_COLLECTION_ID;

    /**
     * Bound to the background Looper thread below; it stays null until that thread has run, and
     * applyChanges falls back to a direct apply() while it is null.
     */
    private static Handler handler;

    static {
        // Runs once when the class is first used: starts a thread that owns a Looper, so edits can
        // be applied off the caller's thread in the order they were posted.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Prepare must come before the Handler is built, because a Handler made without a
                // Looper argument binds to the current thread's Looper and fails if there is none.
                Looper.prepare();

                handler = new Handler();

                // Blocks for the life of the thread, running each posted Runnable in turn.
                Looper.loop();
            }
        }, "Settings");
        thread.start();
    }

    /**
     * Returns logoutIfNeeded's answer. When no lock is due and a vault id of 0 or more is given
     * that differs from the current one, the activity is relaunched from its own class and this
     * instance is finished. Example: an activity for vault 3 while the user is in vault 0 is
     * relaunched; the gallery id -1 skips the check.
     */
    public static boolean checkVaultAccess(Activity activity, int collectionId) {

        boolean out = Settings.logoutIfNeeded(activity);

        if (!out && collectionId >= 0)
            if (collectionId != Settings.getCurrentCollectionId()) {
                activity.startActivity(new Intent(activity, activity.getClass()));
                activity.finish();
            }
        return out;
    }


    /**
     * Blanks both password keys, so once the queued edit is applied isPassword accepts only the
     * empty string and isPasswordSet returns false; the security question and answer are removed
     * as well.
     */
    public static void clearPassword() {
        Editor editor = preferences.edit();
        editor.putString("password", "");
        editor.putString("password_hash", "");
        Settings.applyChanges(editor);
        removeSecurityQuestion();
    }

    public static long getLastSync() {
        // Returns -1 when no sync time has been stored.
        return preferences.getLong("last_sync", -1);
    }

    public static void setLastSync(long setTime) {
        Editor editor = preferences.edit();
        editor.putLong("last_sync", setTime);
        Settings.applyChanges(editor);
    }

    public static boolean getAskPassHidingItems(Context context) {
        loadPreferences(context);
        return getAskPassHidingItems();
    }

    public static boolean getAskPassHidingItems() {
        // True if the stored flag is set or any sub vault exists, so having sub vaults forces a
        // true result whatever the flag says.
        return preferences.getBoolean("ask_pass_hiding_items", false) || getVaults().size() > 0;
    }

    public static void setAskPassHidingItems(boolean setting) {
        Editor editor = preferences.edit();
        editor.putBoolean("ask_pass_hiding_items", setting);
        Settings.applyChanges(editor);
    }

    /**
     * Dropping the cached instance makes loadPreferences fetch it again from the Context, which
     * under MODE_MULTI_PROCESS picks up values another process wrote.
     */
    public static void reloadPreferences(Context context) {
        preferences = null;
        loadPreferences(context);
    }

    /**
     * Getter returns Location of cache directory to write temporary files.
     */
    public static File getCacheLocation(Context context) {
        // From HONEYCOMB on, the app's own cache directory is used; older systems get a cache
        // folder inside the vault directory, which getVaultyFile may first have to choose.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? context.getCacheDir() : new File(getVaultyFile(context), "cache");
    }

    public static boolean getRandomizeSlideshow() {
        return preferences.getBoolean("randomize_slideshow", false);
    }

    public static boolean getFitToScreenSlideshow() {
        return preferences.getBoolean("fit_to_screen_slideshow", false);
    }

    /**
     * Getter returns Location where captured media is recorded to before encrypted and archived.
     */
    public static File getCaptureLocation(Context context) {
        loadPreferences(context);
        // Goes through getVaultyFile, so on first use it can trigger validateVaultLocation to pick
        // and store a vault directory.
        return new File(getVaultyFile(context), ".capture");
    }

    /**
     * The main password is checked first through isPassword, which lowercases the input, so it
     * wins over a sub vault with the same text; sub vault passwords are then compared exactly,
     * case included. With no main password set, the empty string gives 0. Example: with vaults
     * {3:"abc"} and a different main password, "abc" gives 3 and "ABC" gives -1.
     */
    public static int getCollectionIdFromPassword(String password) {
        if (isPassword(password)) return MAIN_VAULT_COLLECTION_ID;

        // Retrieves the sub vault passwords, keyed by vault id, from shared preferences
        SparseArray<String> subvs = getVaults();

        for (int i=0; i<subvs.size(); i++) {
            if (subvs.valueAt(i).equals(password))
                return subvs.keyAt(i);
        }
        // -1 means no match; it equals GALLERY_COLLECTION_ID, so setCurrentCollectionId(String)
        // moves an unknown password into the gallery.
        return -1;
    }


    /**
     * Return vault id the user is currently in. This is set whenever a user logs into a vault.
     */
    public static int getCurrentCollectionId() {
        return mCollectionId;
    }

    /**
     * Does nothing when no account is stored; otherwise automatic sync for that account on the
     * app's provider authority is turned off and the name is cleared through setDriveAccount's
     * synchronous commit, so hasOnlineBackupAccountSet reads false right after.
     */
    public static void clearDriveAccount(Context context) {
        String accountName = getDriveAccount();
        if ("".equals(accountName)) return;
        Account account = new Account(accountName, "com.google");
        ContentResolver.setSyncAutomatically(account, Provider.getProviderAuthority(context), false);
        setDriveAccount("");
    }

    /**
     * Check if user is subscribed.
     */
    public static boolean getSubscribed() {
        // Defaults to true when nothing has been stored.
        return preferences.getBoolean("subscribed", true);
    }

    /**
     * Set if user is subscribed or not.
     */
    public static void setSubscribed(boolean setting) {
        Editor editor = preferences.edit();
        editor.putBoolean("subscribed", setting);
        Settings.applyChanges(editor);
    }

    // Set the current collection ID
    // returns true if a different collection was previously selected
    public static boolean setCurrentCollectionId(int newCollectionId) {

        boolean out;

        int currentCollectionId = getCurrentCollectionId();
        // True only when a collection of 0 or more was selected and the new id differs: 0 to 3
        // gives true, while -1 to 0 and 3 to 3 give false. The id is replaced in every case.
        out = currentCollectionId > -1 && currentCollectionId != newCollectionId;

        mCollectionId = newCollectionId;

        return out;
    }

    /**
     * Builds model plus release on each call and stores it when it differs from the saved value,
     * logging the change; on first use the saved value is empty, so the log shows a change from an
     * empty device.
     */
    public static String getDevice() {
        String oldDevice = preferences.getString("device", "");
        String device = Build.MODEL+" "+ Build.VERSION.RELEASE;
        if (!oldDevice.equals(device)) {
            // device has changed, record the new one
            LogFileHelper.addLine("device changed from " + oldDevice + " to " + device);
            Editor editor = preferences.edit();
            editor.putString("device", device);
            Settings.applyChanges(editor);
        }
        return device;
    }

    public static boolean getDoFirstRunWizard() {
        // Defaults to true, so the wizard is due until setDoFirstRunWizard(false) is stored.
        return preferences.getBoolean("do_first_run_wizard", true);
    }

    public static void setDoFirstRunWizard(boolean setting) {
        Editor editor = preferences.edit();
        editor.putBoolean("do_first_run_wizard", setting);
        Settings.applyChanges(editor);
    }

    public static long getLastInterstitialTime() {
        // -1 when no interstitial time has been stored; setLastInterstitialTime stores the current
        // time.
        return preferences.getLong("last_interstitial_time", -1);
    }

    public static void setLastInterstitialTime() {
        Editor editor = preferences.edit();
        editor.putLong("last_interstitial_time", System.currentTimeMillis());
        Settings.applyChanges(editor);
    }
    /**
     * Get value of a help item. Stored if and when the item has been read by the user and
     * should no longer be shown.
     *
     * If -1 then that help item screen has not been read and so should be shown.
     */
    public static long getHelpItem(String item) {
        // The item name is used directly as the preference key; putHelpItem writes 0 on the first
        // call and a timestamp after that.
        return preferences.getLong(item, -1);
    }

    /**
     * Return if user wants to hide password.
     */
    public static boolean getHidePassword() {
        // Defaults to true and reports the value to Crashlytics on every read.
        boolean out = preferences.getBoolean("hide_pass", true);
        Crashlytics.setBool("hide password", out);
        return out;
    }

    public static void setHidePassword(boolean setting) {
        Editor editor = preferences.edit();
        editor.putBoolean("hide_pass", setting);
        editor.apply();//applied at once: the password page reads it right after
    }

    public static boolean getInGridMode() {
        // Defaults to true and reports the value to Crashlytics on every read.
        boolean inGridView = preferences.getBoolean(IS_IN_GRID_VIEW, true);
        Crashlytics.setBool("in grid view", inGridView);
        return inGridView;
    }

    public static int getInt(Context context, String key, int defValue) {
        // Loads the preferences first, so it works before any other loading call; any key can be
        // read this way.
        loadPreferences(context);
        return preferences.getInt(key, defValue);
    }

    public static boolean getIsTimedOut() {
        long timeout = getTimeout();
        long lastOpen = preferences.getLong("last_open", 0);
        // Timed out when more than timeout + 1 ms has passed since last_open. With the 5000 ms
        // floor and last_open 5001 ms ago, compare equals lastOpen and the result is false; at
        // 5002 ms it is true. A missing last_open reads as 0, which counts as timed out.
        long compare = System.currentTimeMillis() - timeout - 1;
        return lastOpen < compare;
    }

    public static boolean getIsTimedOut(Context context) {
        loadPreferences(context);
        return getIsTimedOut();
    }

    /**
     * Get the last recorded version of the app the user has run (between subsequent usages)
     */
    public static int getLastRecordedVersion() {
        // 0 means no version has been recorded; hasUpdated treats that as a first run rather than
        // a change.
        return preferences.getInt("version", 0);
    }

    public static int getLastRecordedVersion(Context context) {
        loadPreferences(context);
        return getLastRecordedVersion();
    }

    public static File getMistaggedLocation(Context context) {
        // Resolved under getVaultyFile, so it follows the stored vault location.
        return new File(getVaultyFile(context), ".temp");
    }

    public static boolean getNotifyAboutAbandonedVaults() {
        // Defaults to true.
        return preferences.getBoolean("notify_of_abandoned_vaults", true);
    }

    public static void setNotifyAboutAbandonedVaults(boolean setting) {
        Editor editor = preferences.edit();
        editor.putBoolean("notify_of_abandoned_vaults", setting);
        Settings.applyChanges(editor);
    }

    public static int getPasswordType(Context context) {
        // Defaults to text input without suggestions; only the exact number-with-no-suggestions
        // value is reported as pin, any other value as text. setPasswordType writes the same key.
        int out = getInt(context, "login_type", InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
        String type = "text";
        if (out == (InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_NUMBER))
            type = "pin";
        Crashlytics.setString("login type", type);
        return out;
    }

    public static String getSecurityAnswer() {
        // Question and answer both default to empty strings; setSecurityQuestion stores them as
        // given.
        return preferences.getString("security_answer", "");
    }

    public static String getSecurityQuestion() {
        return preferences.getString("security_question", "");
    }

    public static String getSecurityQuestion(Context context) {
        loadPreferences(context);
        return getSecurityQuestion();
    }

    public static File getShareLocation() {
        // Uses App.getContext() to resolve the vault directory, so it needs no caller Context but
        // still reads the preferences field.
        return new File(getVaultyFile(App.getContext()), ".sdata");
    }

    public static File getShareLocation(Context context) {
        loadPreferences(context);
        return getShareLocation();
    }

    /**
     * Get slideshow slide duration in milliseconds.
     */
    public static int getSlideshowSlideDurationMillis() {
        // Example: the default of 5 seconds gives 5000 ms.
        return getSlideshowSlideDurationSecs() * 1000;
    }

    public static int getSlideshowSlideDurationSecs() {
        return preferences.getInt("slideshow_speed", 5);
    }

    /**
     * Set slideshow speed.
     */
    public static void setSlideshowSlideDurationSecs(int value, final boolean tracking) {
        // Posts to handler directly rather than through applyChanges, so it needs the background
        // thread to have set handler. Running the version bump in the same Runnable places it
        // after the new speed is applied, and it happens only when tracking is true.
        final Editor editor = preferences.edit();
        editor.putInt("slideshow_speed", value);
        handler.post(new Runnable() {
            @Override
            public void run() {
                editor.apply();
                if (tracking)
                    incrementSyncedSettingsVersion(true);
            }
        });
    }

    public static void setRandomizeSlideshow(boolean setting) {
        Editor editor = preferences.edit();
        editor.putBoolean("randomize_slideshow", setting);
        Settings.applyChanges(editor);
    }

    /**
     * Getter returns current sort option.
     */
    public static SortType getSort() {
        // setSort stores name(), which valueOf reads back. A stored string that is no enum name is
        // matched against each constant's toString, and anything else falls back to DATE. A
        // toString match returns before the Crashlytics call, so only the other paths report the
        // sort.
        String sortStr = preferences.getString("sort_string", SortType.DATE.toString());
        SortType out;
        try {
            out = SortType.valueOf(sortStr);
        } catch (IllegalArgumentException e) {
            for (SortType sortType: SortType.values())
                if (sortType.toString().equals(sortStr))
                    return sortType;
            out = SortType.DATE;
        }
        Crashlytics.setString("sort", sortStr);
        return out;
    }

    /**
     * Setter for sort type enum.
     */
    public static void setSort(SortType sortValue) {
        Editor editor = preferences.edit();
        editor.putString("sort_string", sortValue.name());
        Settings.applyChanges(editor);
    }

    public static boolean getSyncRequireWifi() {
        // Defaults to true.
        return preferences.getBoolean("sync_require_wifi", true);
    }

    /**
     * Max texture size. If we have not yet checked this value, retrieves it from the GL10.
     */
    private static int mMaxTextureSize = 0;
    /**
     * Queries EGL on every call; getTextureSizeLimit keeps the result. It initializes the default
     * display, reads EGL_MAX_PBUFFER_WIDTH from each config, keeps the largest and releases the
     * display. Example: configs reporting 4096 and 8192 give 8192, while no configs, or all below
     * 2048, give 2048.
     */
    public static int getMaxTextureSize() {
        EGL10 egl = (EGL10)EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        //must be called before eglGetConfigs works
        int[] version = new int[2];
        egl.eglInitialize(display,version);

        // get total number of configurations
        int[] totalConfigurations = new int[1];
        // With a null array and size 0 this call only writes the number of configs into
        // totalConfigurations[0].
        egl.eglGetConfigs(display, null, 0, totalConfigurations);

        // get all configurations
        EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
        // The second call fills the array sized from the first call's count.
        egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);
        int[] textureSize = new int[1];
        int maximumTextureSize = 0;

        // find max texture size
        for (int i = 0; i < totalConfigurations[0]; i++) {
            // Go through all config and find the biggest
            egl.eglGetConfigAttrib(display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);
            // textureSize contains this config's size
            if (maximumTextureSize < textureSize[0])
                maximumTextureSize = textureSize[0];
        }

        // Releases the display that eglInitialize opened for this query.
        egl.eglTerminate(display);

        // never report less than 2048
        return Math.max(maximumTextureSize, 2048);
    }

    /**
     * 0 marks the size as not yet queried; getMaxTextureSize returns at least 2048, so after the
     * first query later calls reuse the cached int, returned as a float.
     */
    public static float getTextureSizeLimit() {
        if (mMaxTextureSize == 0) {
            mMaxTextureSize = getMaxTextureSize();
        }
        return mMaxTextureSize;
    }

    /**
     * Getter returns Milliseconds when screen should timeout.
     */
    public static long getTimeout() {
        // Stored as a string, as setTimeout writes it, defaulting to "5000". Example: "3000" gives
        // 5000 and "60000" gives 60000; a non-numeric string makes Long.valueOf throw
        // NumberFormatException.
        String timeout = preferences.getString("timeout", "5000");
        return Math.max(Long.valueOf(timeout), 5000); //Timeout should never be less than 5s
    }

    /**
     * Setter for timeout.
     */
    public static void setTimeout(long timeout) {
        Editor editor = preferences.edit();
        editor.putString("timeout", Long.toString(timeout));
        Settings.applyChanges(editor);
    }

    public static boolean getUseDefaultMediaPlayer() {
        // Defaults to true.
        return preferences.getBoolean("use_default_media_player", true);
    }

    public static void setUseDefaultMediaPlayer(boolean setting) {
        Editor editor = preferences.edit();
        editor.putBoolean("use_default_media_player", setting);
        Settings.applyChanges(editor);
    }

    public static File getVaultDataFile(Context context) {
        loadPreferences(context);
        return new File(getVaultyFile(context), "data");
    }

    /**
     * Get sub vaults map.
     */
    public static SparseArray<String> getVaults() {
        // Parses the string setVaults writes, one "id\npassword\n\n" block per vault. An empty
        // password leaves "id\n\n\n", so the text is cut at triple, then double, then single
        // newlines. Example: {2:"a", 4:""} is stored as "2\na\n\n4\n\n\n"; the first split gives
        // "2\na\n\n4", the second "2\na" and "4", so 2 maps to "a" and 4 to "". An id alone is
        // kept only when not 0, an empty string gives an empty map, and a non-numeric id throws
        // NumberFormatException.
        String s = getSubVaultsString();
        SparseArray<String> out = new SparseArray<String>();
        for (String split: s.split("\n\n\n")) {
            for (String split2: split.split("\n\n")) {
                split = split2;
                String[] split3 = split.split("\n");
                if (split3.length == 2)
                    out.put(Integer.parseInt(split3[0]), split3[1]);
                else if (split3.length == 1 && !split3[0].isEmpty() && Integer.parseInt(split3[0]) != 0)
                    out.put(Integer.parseInt(split3[0]), "");
            }
        }
        // Reports one more than the number of parsed entries to Crashlytics.
        Crashlytics.setInt("vaults", out.size()+1);
        return out;
    }

    @NonNull
    public static String getSubVaultsString() {
        return preferences.getString("vaults", "");
    }

    public static void setVaults(SparseArray<String> vaults) {
        String out = "";
        // Entries are written in SparseArray key order, in the block format getVaults parses.
        for (int i=0; i<vaults.size(); i++) {
            int vaultId = vaults.keyAt(i);
            String password = vaults.valueAt(i);
            out += vaultId;
            out += "\n";
            out += password;
            out += "\n\n";
        }
        Editor editor = preferences.edit();
        editor.putString("vaults", out);
        editor.apply();//applied at once: the vaults list is re-read right after
        // Raises the synced settings version and starts a settings sync on a new thread.
        incrementSyncedSettingsVersion(true);
    }

    /**
     * Stores the string unparsed, through applyChanges, and unlike setVaults and setVaultItems
     * does not raise the synced settings version.
     */
    public static void setSubVaultsString(String vaultsString) {
        Editor editor = preferences.edit();
        editor.putString("vaults", vaultsString);
        Settings.applyChanges(editor);
    }

    /**
     * Same encoding as setVaults, taking each password from VaultItem.getPassword, so getVaults
     * parses the result the same way.
     */
    public static void setVaultItems(SparseArray<VaultItem> vaults) {
        String out = "";
        for (int i=0; i<vaults.size(); i++) {
            int vaultId = vaults.keyAt(i);
            String password = vaults.valueAt(i).getPassword();
            out += vaultId;
            out += "\n";
            out += password;
            out += "\n\n";
        }
        Editor editor = preferences.edit();
        editor.putString("vaults", out);
        editor.apply();//applied at once: the vaults list is re-read right after
        incrementSyncedSettingsVersion(true);
    }

    /** Get location of main Vaulty directory on file system. */
    public static File getVaultyFile(Context context) {
        // An empty stored location makes validateVaultLocation choose and store one before the
        // location is read again.
        String dir = getVaultyLocation();
        if (dir.equals("")) {
            validateVaultLocation(context);
            dir = getVaultyLocation();
        }
        return new File(dir);
    }

    public static String getVaultThumbnailsString() {
        // Drops the gallery's entry before encoding, so only vault thumbnails go into the returned
        // string.
        HashMap<Integer,HashMap<Integer,String>> out = getAlbumThumbnails();
        out.remove(GALLERY_COLLECTION_ID);
        return compressAlbumThumbnailsToString(out);
    }

    public static void setVaultThumbnailsFromString(String vaultThumbnails) {
        // Decodes the given string, puts back the local gallery entry, re-encodes and stores the
        // merged map, so the given value does not replace the gallery's thumbnails. Unlike
        // setAlbumThumbnails it does not raise the synced settings version.
        HashMap<Integer,HashMap<Integer,String>> thumbnails = uncompressAlbumThumbnailsFromString(vaultThumbnails);

        HashMap<Integer,String> galleryThumbnails = getAlbumThumbnails().get(GALLERY_COLLECTION_ID);
        if (getAlbumThumbnails() != null)
            thumbnails.put(GALLERY_COLLECTION_ID, galleryThumbnails);
        String outStr = compressAlbumThumbnailsToString(thumbnails);
        Editor editor = preferences.edit();
        editor.putString("album_thumbnails", outStr);
        Settings.applyChanges(editor);
    }

    /**
     * Getter returns the stored thumbnails map for each collection.
     */
    public static HashMap<Integer,HashMap<Integer,String>> getAlbumThumbnails() {
        // A missing key reads as null, decoding then fails, and
        // uncompressAlbumThumbnailsFromString returns an empty map.
        String data = preferences.getString("album_thumbnails", null);
        return uncompressAlbumThumbnailsFromString(data);
    }

    /**
     * Reverses compressAlbumThumbnailsToString: Base64 without line wraps, then GZIP, then Java
     * deserialization of the map. Any exception on the way, such as bad Base64, corrupt GZIP data
     * or an unexpected class, gives a new empty map instead.
     */
    @SuppressWarnings("unchecked")
    private static HashMap<Integer,HashMap<Integer,String>> uncompressAlbumThumbnailsFromString(String data) {
        HashMap<Integer,HashMap<Integer,String>> out;
        try {

            byte[] decodedData = Base64.decode(data, Base64.NO_WRAP);
            ByteArrayInputStream bin = new ByteArrayInputStream(decodedData);
            GZIPInputStream gin = new GZIPInputStream(bin);
            ObjectInputStream oin = new ObjectInputStream(gin);

            out = (HashMap<Integer,HashMap<Integer,String>>) oin.readObject();

            oin.close();
            gin.close();
            bin.close();

        } catch (Exception e) {
            out = new HashMap<Integer,HashMap<Integer,String>>();
        }
        return out;
    }

    public static boolean getShowOldUserBackupSetupScreen(Context context) {
        // A backup subscription clears the stored flag for good and returns false; otherwise the
        // flag defaults to true.
        if (Store.hasBackupSubscription(context)) {
            setShowOldUserBackupSetupScreen(false);
            return false;
        }
        return preferences.getBoolean("show_old_user_backup_setup_screen", true);
    }

    public static void setShowOldUserBackupSetupScreen(boolean setting) {
        Editor editor = preferences.edit();
        editor.putBoolean("show_old_user_backup_setup_screen", setting);
        Settings.applyChanges(editor);
    }

    public static void setAlbumThumbnails(HashMap<Integer,HashMap<Integer,String>> defaults) {
        // Encodes and queues the whole map, then raises the synced settings version with an
        // immediate sync.
        String outStr = compressAlbumThumbnailsToString(defaults);
        Editor editor = preferences.edit();
        editor.putString("album_thumbnails", outStr);
        Settings.applyChanges(editor);
        incrementSyncedSettingsVersion(true);
    }

    /**
     * Writes the map with Java serialization through GZIP and returns it as Base64 without line
     * wraps, the form uncompressAlbumThumbnailsFromString reads. An IOException gives an empty
     * string, which decodes back to an empty map.
     */
    @NonNull
    private static String compressAlbumThumbnailsToString(HashMap<Integer, HashMap<Integer, String>> defaults) {
        String outStr;
        try {
            ByteArrayOutputStream bout= new ByteArrayOutputStream();
            GZIPOutputStream gout= new GZIPOutputStream(bout);
            ObjectOutputStream dout = new ObjectOutputStream(gout);

            dout.writeObject(defaults);
            dout.flush();
            // Closing the object stream and finishing the GZIP stream both come before
            // toByteArray, so bout holds the full compressed data.
            dout.close();
            gout.finish();
            gout.close();

            outStr = Base64.encodeToString(bout.toByteArray(), Base64.NO_WRAP);
            bout.close();
        } catch (IOException e) {
            outStr = "";
        }
        return outStr;
    }

    /**
     * Return arbitrary "Vaulty Location" which is the default path for where to store media data.
     */
    public static String getVaultyLocation() {
        // Empty string when no location is stored; getVaultyFile fills it in on demand.
        return preferences.getString("location", "");
    }

    public static void clearDefaultUnvaultMount() {
        Editor editor = preferences.edit();
        editor.putString("default_unvault_mount", "");
        Settings.applyChanges(editor);
    }

    public static String getDefaultUnvaultMountPath() {
        // Empty when unset or after clearDefaultUnvaultMount.
        return preferences.getString("default_unvault_mount", "");
    }

    public static void setDefaultUnvaultMount(File mount) {
        Editor editor = preferences.edit();
        editor.putString("default_unvault_mount", mount.getPath());
        Settings.applyChanges(editor);
    }

    /**
     * Return arbitrary "Vaulty Location" which is the default path for where to store media data.
     */
    public static String getVaultyLocation(Context context) {
        loadPreferences(context);
        return getVaultyLocation();
    }

    public static boolean hasUpdated() {
        // Logs whenever the stored and current versions differ, first run included, but returns
        // true only for a change from a recorded version: stored 0 gives false, stored 41 with
        // current 42 gives true. The stored version is not changed here; updateVersionNumber
        // records it.
        int version = getLastRecordedVersion();
        int curVersion = App.getVersion();
        if (version != curVersion) {
            // app version has changed
            LogFileHelper.addLine("versioned up from "+version+" to "+curVersion);
        }
        return (version != curVersion && version != 0);
    }

    public static void hideStatusBar(Activity context) {
        // Adds FLAG_FULLSCREEN and clears FLAG_FORCE_NOT_FULLSCREEN, the reverse of showStatusBar.
        Window w = context.getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        w.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    public static boolean isFullScanNeeded(Context context) {
        loadPreferences(context);
        // Defaults to true, so a full scan is due until setFullScanCompleted stores false;
        // resetFullScanCompletionStatus and setVaultLocation set it back.
        return preferences.getBoolean("fullscan_required", true);
    }

    /**
     * Checks if the given password is the main password rather than a sub vault password.
     */
    public static boolean isMainPassword(String password) {
        // Delegates to getCollectionIdFromPassword, so with no main password set the empty string
        // counts as the main password.
        return getCollectionIdFromPassword(password) == MAIN_VAULT_COLLECTION_ID;
    }

    /**
     * Checks if the given password matches the preference in settings. If no password
     * has been set by the user only the empty password matches.
     */
    @SuppressLint("DefaultLocale")
    public static boolean isPassword(String inputPassword) {
        boolean out;
        inputPassword = inputPassword.toLowerCase();
        String oldPass = preferences.getString("password", "").toLowerCase();
        String hashedPass = preferences.getString("password_hash", "");

        if (oldPass.equals(inputPassword) && hashedPass.equals(inputPassword))
            out = true;
        else if (!oldPass.equals("") && hashedPass.equals("")) {
            setPassword(oldPass);
            out = oldPass.equalsIgnoreCase(inputPassword);
        } else if (ENABLE_PASSWORD_HASHING) {
            try {
                if (hashedPass.startsWith("pbkdf2:")) {
                    // no hash is ever made of the empty password, so isPasswordSet needs no hashing
                    String[] parts = hashedPass.split(":");
                    out = !inputPassword.isEmpty()
                            && hashPassword(inputPassword, Base64.decode(parts[1], Base64.NO_WRAP)).equals(parts[2]);
                } else {
                    // the unsalted MD5 hash that older versions stored: checked, then stored again salted
                    MessageDigest m = MessageDigest.getInstance("MD5");
                    // MD5 of the lowercased input's bytes in the platform default charset,
                    // Base64-encoded by the licensing library's encoder to compare with the stored
                    // string.
                    String hashedInputPass = com.android.vending.licensing.util.Base64.encode(m.digest(inputPassword.getBytes()));
                    out = hashedInputPass.equals(hashedPass);
                    if (out)
                        setPassword(inputPassword);
                }
            } catch (GeneralSecurityException e) {
                Crashlytics.logException(e);
                out = false;
            }
        } else {
            out = false;
        }
        return out;
    }

    /**
     * Check if password is set.
     *
     * @return  True if a password has been set.
     */
    public static boolean isPasswordSet() {
        // The empty string is accepted only when no password is stored, so failing it means one is
        // set. With a plain password stored and no hash, this call also rewrites it as a hash
        // through isPassword.
        return !isPassword("");
    }

    public static int getOutstandingDownloadsNoSpaceOnDevice(Context context) {
        loadPreferences(context);
        // Defaults to 0 when no count has been stored; the same holds for the upload count below.
        return preferences.getInt("sync_error_outstanding_downloads", 0);
    }

    public static int getOutstandingUploadsNoSpaceInCloud(Context context) {
        loadPreferences(context);
        return preferences.getInt("sync_error_outstanding_uploads", 0);
    }

    public static void setOutstandingUploadsNoSpaceInCloud(int outstandingUploads) {
        Editor editor = preferences.edit();
        editor.putInt("sync_error_outstanding_uploads", outstandingUploads);
        Settings.applyChanges(editor);
    }

    public static void setOutstandingDownloadsNoSpaceOnDevice(int outstandingDownloads) {
        Editor editor = preferences.edit();
        editor.putInt("sync_error_outstanding_downloads", outstandingDownloads);
        Settings.applyChanges(editor);
    }

    public static boolean isTransactionsRestored(Context context) {
        loadPreferences(context);
        return preferences.getBoolean("net.robotmedia.billing.transactionsRestored", false);
    }

    public static boolean isBackupTrialActiveBlocking() {
        // Returns false without starting a trial when the remote days_full_trial value comes back
        // as 0.
        long fullTrialDays = TagManagerHelper.getLongBlocking("days_full_trial", 60000L, 0);
        if (fullTrialDays != 0) {
            // startBackupTrial records a start only if none is stored, so repeated calls keep the
            // first start.
            startBackupTrial();
            long trialStartTime = getBackupTrialStartTime();

            Editor editor = preferences.edit();
            editor.putLong("backup_trial_length", fullTrialDays);
            Settings.applyChanges(editor);

            // Active while the start lies within fullTrialDays days of now; a day is 86,400,000
            // ms, the int product of the first four factors, widened to long by fullTrialDays.
            // Example: 7 days means a start less than 604,800,000 ms ago.
            return (trialStartTime > System.currentTimeMillis() - (60 * 60 * 1000 * 24 * fullTrialDays));
        }
        return false;
    }

    public static boolean isBackupTrialActive() {
        return getTimeLeftInBackupTrial() > 0;
    }

    public static long getTimeLeftInBackupTrial() {
        // The local length defaults to 5 days and is passed as the fallback of the remote read; a
        // remote 0 falls back to 5.
        long backupTrialLengthLocal = preferences.getLong("backup_trial_length", 5);
        long backupTrialLengthRemote = TagManagerHelper.getLongBlocking("days_full_trial", 0, backupTrialLengthLocal);
        long backupTrialLength = backupTrialLengthRemote != 0 ? backupTrialLengthRemote : 5;
        long trialStartTime = getBackupTrialStartTime();

        // Stores the length only when it changed, so the preference follows the remote value.
        if (backupTrialLength != backupTrialLengthLocal) {
            Editor editor = preferences.edit();
            editor.putLong("backup_trial_length", backupTrialLength);
            Settings.applyChanges(editor);
        }

        // Remaining milliseconds, negative once the trial is over. Example: started 2 days ago
        // with a 5-day length gives 3 × 86,400,000 = 259,200,000. An unstarted trial has start 0
        // and gives a large negative value, so isBackupTrialActive is false.
        return trialStartTime - (System.currentTimeMillis() - (60 * 60 * 1000 * 24 * backupTrialLength));
    }

    /**
     * Set time that the backup trial started.
     */
    public static void setBackupTrialStartTime(long backupTrialStartTime) {
        long backupTrialLengthLocal = preferences.getLong("backup_trial_length", 5);
        long backupTrialLengthRemote = TagManagerHelper.getLongBlocking("days_full_trial", 0, backupTrialLengthLocal);
        // A start already older than the remote trial length marks the trial-end view as dismissed
        // before the start is stored; with a remote length of 0 any start before now counts.
        if (backupTrialStartTime < System.currentTimeMillis() - (60 * 60 * 1000 * 24 * backupTrialLengthRemote))
            setTrialEndViewDismissed();

        Editor editor = preferences.edit();
        editor.putLong("backup_trial_start_time", backupTrialStartTime);
        Settings.applyChanges(editor);
    }

    /** Start the trial counter.. */
    public static void startBackupTrial() {
        // 0 is the default for a missing key, so the trial starts only on the first call; later
        // calls keep the stored start.
        if (getBackupTrialStartTime() == 0) {
            // Trial has not yet been started.
            long time = System.currentTimeMillis();
            setBackupTrialStartTime(time);
        }
    }

    /**
     * Get time that the backup trial started.
     */
    public static long getBackupTrialStartTime() {
        return preferences.getLong("backup_trial_start_time", 0);
    }

    public static boolean isTrialActive() {
        // Same result as isBackupTrialActive.
        return isBackupTrialActive();
    }

    public static void loadPreferences(Context context) {
        // Fetches only while the field is null; once set it is kept until reloadPreferences clears
        // it.
        if (preferences == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The name is the package name plus "_preferences", the file PreferenceManager's
                // default preferences use on older systems, so both branches read one store;
                // MODE_MULTI_PROCESS makes a later fetch reload the file if another process
                // changed it.
                preferences = context.getApplicationContext()
                        .getSharedPreferences(context.getPackageName() + "_preferences"
                        , Context.MODE_MULTI_PROCESS);
            } else {
                preferences = PreferenceManager.getDefaultSharedPreferences(
                        context.getApplicationContext());
            }
        }
    }

    public static int getSyncedSettingsVersion() {
        // Defaults to 0.
        return preferences.getInt("synced_settings_version", 0);
    }

    public static void setSyncedSettingsVersion(int settingsVersion) {
        Editor editor = preferences.edit();
        editor.putInt("synced_settings_version", settingsVersion);
        Settings.applyChanges(editor);
    }

    public static void incrementSyncedSettingsVersion(boolean syncNow) {
        // Reads the current value and writes value + 1 through applyChanges. With syncNow,
        // SyncAdapter.syncSettings runs on a new thread with App's context, so the caller does not
        // wait for it.
        setSyncedSettingsVersion(getSyncedSettingsVersion()+1);
        if (syncNow)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SyncAdapter.syncSettings(App.getContext());
                }
            }).start();
    }

    /** Logout if user has timed out/app should lock if timeout is reached. */
    public static boolean logoutIfNeeded(Activity activity) {
        // Returns true when a lock is due, even with a null activity, in which case no screen is
        // started. Checks run in order: the gallery never locks, a vault with no password set
        // never locks, and otherwise the timeout decides. The current collection id is left as it
        // is and the activity is not finished here.
        boolean out;
        // Gallery has no password to lock
        if (getCurrentCollectionId() == Settings.GALLERY_COLLECTION_ID) {
            out = false;
        // Password has not been set so it can not be locked
        } else if (!Settings.isPasswordSet()) {
            out = false;
        } else {
            if (Settings.getIsTimedOut()) {
                if (activity != null) {
                    // If provided a activity goto the lockscreen
                    Intent intent;
                    intent = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intent);
                }
                out = true;
            } else {
                //Logout not did because app has not timed out.
                out = false;
            }
        }
        return out;
    }

    public static void makeFullScreen(Activity context) {
        // Skips HONEYCOMB through HONEYCOMB_MR2. Elsewhere the status bar is hidden only when the
        // visible frame starts below the top of the window, that is when rectangle.top is above 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            Window w = context.getWindow();
            Rect rectangle = new Rect();
            w.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            if (rectangle.top > 0)
                hideStatusBar(context);
        }
    }

    public static void putHelpItem(String item) {
        // Loads the preferences through App's context, so it works before any other loading call.
        loadPreferences(App.getContext());
        Editor editor = preferences.edit();

        // Two-step marker: the first call turns -1 into 0 and each later call stores the current
        // time. Example: an unseen item reads -1, after one call 0, after another the timestamp.
        if (getHelpItem(item) == -1) {
            // not yet seen this help item
            editor.putLong(item, 0);
        }  else {
            editor.putLong(item, System.currentTimeMillis());
        }
        Settings.applyChanges(editor);
    }

    public static void removeSecurityQuestion() {
        // Blanks both values; clearPassword also runs this.
        Editor editor = preferences.edit();
        editor.putString("security_question", "");
        editor.putString("security_answer", "");
        Settings.applyChanges(editor);
    }

    public static void resetFullScanCompletionStatus() {
        // Marks a full scan as due again; setVaultLocation calls it when the location changes.
        Editor editor = preferences.edit();
        editor.putBoolean("fullscan_required", true);
        Settings.applyChanges(editor);
    }

    /**
     * Sets the current vault being used.
     */
    public static int setCurrentCollectionId(String password) {
        // An unknown password maps to -1, the gallery id, and is still stored and logged; the
        // returned id tells callers which collection was entered.
        int id = getCollectionIdFromPassword(password);
        setCurrentCollectionId(id);
            LogFileHelper.addLine("Logged into vault "+id);
        return id;
    }

    public static void setFullScanCompleted(Context context) {
        Editor editor = preferences.edit();
        // Clears the flag that isFullScanNeeded reads.
        editor.putBoolean("fullscan_required", false);
        editor.commit();//committed synchronously rather than through applyChanges
    }

    public static void setInGridMode(boolean setting) {
        Editor editor = preferences.edit();
        editor.putBoolean(IS_IN_GRID_VIEW, setting);
        Settings.applyChanges(editor);
    }

    public static void setInt(String key, int value) {
        // Writes any key; setPasswordType uses it for login_type.
        Editor editor = preferences.edit();
        editor.putInt(key, value);
        Settings.applyChanges(editor);
    }

    public static void setLastOpen() {
        Editor editor = preferences.edit();
        // Timestamp that getIsTimedOut measures the timeout against.
        editor.putLong("last_open", System.currentTimeMillis());
        Settings.applyChanges(editor);
    }

    /**
     * Edits reach the in-memory preferences only when the posted Runnable calls apply(), so a read
     * right after a setter can still see the old value, which is why some setters apply directly.
     * Posting to the one Looper keeps edits in the order they were made. Before the background
     * thread has created handler, apply() runs on the caller's thread.
     */
    private static void applyChanges(final Editor editor) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    editor.apply();
                }
            });
        } else {
            editor.apply();
        }
    }

    public static void setLastOpen(Context context) {
        loadPreferences(context);
        setLastOpen();
    }


    // Allows user to specify a location for .vaulty files to be stored
    public static void setVaultLocation(String dir) {
        // Loads through App's context so it can run before any other loading call. A path equal to
        // the stored one does nothing; a new one is logged, queues a full-scan reset through
        // applyChanges, and is stored with this method's own editor.
        loadPreferences(App.getContext());
        if (!dir.equals(getVaultyLocation())) {
            LogFileHelper.addLine("vault location was changed from "+getVaultyLocation()+" to "+dir);
            Editor editor = preferences.edit();
            resetFullScanCompletionStatus();
            editor.putString("location", dir);
            editor.apply();//applied at once: getVaultyFile reads it right after
        }
    }

    // Stores the lowercased password as a salted PBKDF2 hash, "pbkdf2:salt:hash"; an empty password clears it
    @SuppressLint("DefaultLocale")
    public static void setPassword(String input) {
        // The empty string clears the password instead. The lowercased plain value is put first
        // and replaced by "" once the hash is built; if hashing throws, the edit still stores the
        // plain value and leaves the hash key unchanged.
        if (!"".equals(input)) {
            Editor editor = preferences.edit();
            input = input.toLowerCase();
            editor.putString("password", input);
            if (ENABLE_PASSWORD_HASHING) {
                try {
                    byte[] salt = new byte[16];
                    // A fresh 16-byte salt each call, so the same password gives a different
                    // stored string each time; isPassword reads the salt back from the string.
                    new SecureRandom().nextBytes(salt);
                    String hashedPass = "pbkdf2:" + Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + hashPassword(input, salt);
                    editor.putString("password_hash", hashedPass);
                    editor.putString("password", "");
                } catch (GeneralSecurityException e) {
                    Crashlytics.logException(e);
                }
            }
            Settings.applyChanges(editor);
        } else {
            clearPassword();
        }
    }

    /**
     * PBKDF2 with HMAC-SHA1, 10,000 iterations and a 256-bit key: 32 bytes, which NO_WRAP Base64
     * turns into 44 characters. The same password and salt give the same string, which is what
     * isPassword compares.
     */
    private static String hashPassword(String password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
        return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
    }

    public static void setPasswordType(int value) {
        // Stored under login_type, the key getPasswordType reads.
        setInt("login_type", value);
    }

    public static void setSecurityQuestion(String question, String answer) {
        // Question and answer are stored as given; removeSecurityQuestion blanks both.
        Editor editor = preferences.edit();
        editor.putString("security_question", question);
        editor.putString("security_answer", answer);
        Settings.applyChanges(editor);
    }

    public static void setSyncRequireWifi(boolean setting) {
        Editor editor = preferences.edit();
        editor.putBoolean("sync_require_wifi", setting);
        Settings.applyChanges(editor);
    }

    public static void setVaultyMountLocation(File mount) {
        // Appends Documents/Vaulty to the mount and stores the absolute path through
        // setVaultLocation; validateVaultLocation looks for the same folder under each mount.
        setVaultLocation(new File(mount, "Documents/Vaulty").getAbsolutePath());
    }

    public static void showStatusBar(Activity context) {
        Window w = context.getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void updateVersionNumber() {
        // Records the running version so the next hasUpdated compares against it.
        int curVersion = App.getVersion();
        Editor editor = preferences.edit();
        editor.putInt("version", curVersion);
        Settings.applyChanges(editor);
    }

    public static void validateVaultLocation(Context context) {
        // Chooses a vault directory in three passes. The stored one is kept if its data folder
        // sits on a writable mount and listFiles returns non-null, meaning the folder exists and
        // can be read. Otherwise the first mount whose data folder can be listed is taken, and
        // failing that the largest storage from getLargestStorage. Paths are compared ignoring
        // case.
        ArrayList<File> mounts = Storage.getWritableVaultFiles(context);
        String vaultDataLocation = new File(getVaultyLocation(), "data").getAbsolutePath();
        for (File f: mounts) {
            File path = new File(f, "Documents/Vaulty"+File.separator+"data");
            // Only the mount matching the stored data folder is checked in this first pass.
            if (!vaultDataLocation.equalsIgnoreCase(path.getAbsolutePath()))
                continue;
            File[] files = path.listFiles();
            if (files != null)
                return;
        }
        for (File f: mounts) {
            File path = new File(f, "Documents/Vaulty"+File.separator+"data");
            File[] files = path.listFiles();
            if (files != null) {
                setVaultyMountLocation(f);
                return;
            }
        }
        setVaultyMountLocation(getLargestStorage(context));
    }

    /**
     * Starts from the external storage directory and replaces it with any writable vault mount
     * that FileHelper.getSpace reports as strictly larger, so a tie keeps the earlier one.
     */
    private static File getLargestStorage(Context context) {
        Storage.clearCache();
        File output = Environment.getExternalStorageDirectory();
        long bestSize = FileHelper.getSpace(output);

        // Retrieve an array of files (that essentially are unique per physical device)
        ArrayList<File> writableVaultFiles = Storage.getWritableVaultFiles(context);

        // Check if we have found a bigger file system, is so there is more space
        for(File file : writableVaultFiles) {
            long size = FileHelper.getSpace(file);
            if(size > bestSize) {
                output = file;
                bestSize = size;
            }
        }

        return output;
    }

    public static File getVaultFolderBeingMovedTo() {
        // Null when unset; setVaultFolderBeingMovedTo(null) stores null, which SharedPreferences
        // treats as removing the key.
        String path = preferences.getString("vault_folder_being_moved_to", null);
        return path != null ? new File(path) : null;
    }

    public static void setVaultFolderBeingMovedTo(File vaultFolder) {
        Editor editor = preferences.edit();
        editor.putString("vault_folder_being_moved_to", vaultFolder == null ? null : vaultFolder.getAbsolutePath());
        editor.apply();
    }

    public static boolean hasOnlineBackupAccountSet() {
        // True for any non-empty stored account name; going through getDriveAccount also sets the
        // crash report user.
        return !getDriveAccount().equals("");
    }

    public static boolean isBackupAuthorized() {
        // Defaults to false.
        return preferences.getBoolean("is_backup_authorized", false);
    }

    public static void setBackupAuthorized(boolean authorized) {
        Editor editor = preferences.edit();
        editor.putBoolean("is_backup_authorized", authorized);
        Settings.applyChanges(editor);
    }

    public static String getDriveAccount() {
        // Empty when no account is stored; a non-empty name is also set as Crashlytics' user
        // email.
        String out = preferences.getString("drive_account_name", "");
        if (!out.equals("")) {
            Crashlytics.setUserEmail(out);
        }
        return out;
    }

    /**
     * Package whose presence showCleanMasterWarning checks.
     */
    private static final String CLEAN_MASTER_PACKAGE_NAME = "com.cleanmaster.mguard";

    public static boolean showCleanMasterWarning(Context context) {
        // True when the user has no backup subscription or has an account set, the package is
        // installed, and the warning has been shown fewer than 2 times. Example: a count of 2
        // after two cleanMasterWarningShown calls gives false.
        return (!Store.hasBackupSubscription(context) || hasOnlineBackupAccountSet())
            && isPackageInstalled(CLEAN_MASTER_PACKAGE_NAME, context)
            && preferences.getInt("warn_clean_master_count", 0) < 2;
    }

    public static void cleanMasterWarningShown() {
        Editor editor = preferences.edit();
        // Read and write use the same key, so each call raises the count by one.
        editor.putInt("warn_clean_master_count",
                preferences.getInt("warn_clean_master_count", 0) + 1);
        Settings.applyChanges(editor);
    }

    private static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        // getPackageInfo throws NameNotFoundException for a package that is not installed, which
        // becomes false.
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void setDriveAccount(String accountName) {
        Editor editor = preferences.edit();
        editor.putString("drive_account_name", accountName);

        //make it so this change is definitely synchronous
        editor.commit();
    }

    public static File getVaultyMount(Context context) {
        // "/mnt" is stripped from both paths before the prefix test, so a location under
        // /mnt/sdcard matches a mount listed as /sdcard and the other way round. With no match the
        // first writable mount is returned, and an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        String s = getVaultyLocation().replace("/mnt","");
        for (File file: Storage.getWritableVaultFiles(context)) {
            if (s.startsWith(file.getPath().replace("/mnt","")))
                return file;
        }
        return Storage.getWritableVaultFiles(context).get(0);
    }

    public static long getLastDriveUpdate() {
        // Defaults to 0.
        return preferences.getLong("last_drive_update", 0);
    }

    public static void setLastDriveUpdate(long time) {
        Editor editor = preferences.edit();
        editor.putLong("last_drive_update", time);
        Settings.applyChanges(editor);
    }

    public static void setFilesMissing(boolean setting) {
        Editor editor = preferences.edit();
        editor.putBoolean("files_have_gone_missing", setting);
        Settings.applyChanges(editor);
    }

    public static void setShowAllItemsAlbum(boolean setting) {
        Editor editor = preferences.edit();
        editor.putBoolean("show_all_items_album", setting);
        Settings.applyChanges(editor);
    }

    public static boolean getShowAllItemsAlbum() {
        // Defaults to true.
        return preferences.getBoolean("show_all_items_album", true);
    }

    public static void setTrialEndViewDismissed() {
        // Only true is written for this key; setBackupTrialStartTime calls this when a start time
        // is already past the trial length.
        Editor editor = preferences.edit();
        editor.putBoolean("trial_end_view_dismissed", true);
        Settings.applyChanges(editor);
    }

    public static boolean getTrialEndViewDismissed() {
        // Defaults to false.
        return preferences.getBoolean("trial_end_view_dismissed", false);
    }

    public static boolean isSettingsSyncEnabled() {
        // Defaults to true.
        return preferences.getBoolean("enable_settings_sync", true);
    }

    public static boolean getPlayVideosInSlideshow() {
        // Defaults to false.
        return preferences.getBoolean("play_videos_in_slideshow", false);
    }

}
