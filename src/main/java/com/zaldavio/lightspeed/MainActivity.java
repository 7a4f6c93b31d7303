package com.zaldavio.lightspeed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.zaldavio.analytics.AnalyticsAppSpeed;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.data.AlbumThumbnailManager;
import com.zaldavio.vault.data.ContentManager;
import com.zaldavio.vault.helpers.FileHelper;
import com.zaldavio.vault.helpers.ThreadedBackgroundProcessManager;
import com.zaldavio.vault.mediahandlers.Album;
import com.zaldavio.vault.mediahandlers.AlbumViewerFragment;
import com.zaldavio.vault.mediahandlers.AlbumsFragment;
import com.zaldavio.vault.mediahandlers.MediaItem;
import com.zaldavio.vault.mediahandlers.MediaItemDetails;
import com.zaldavio.vault.mediahandlers.VideoViewerFragment;
import com.zaldavio.vault.mediahandlers.ZoomPagerFragment;
import com.zaldavio.vault.views.FancyPagerScreen;
import com.zaldavio.vault.views.SortFilterMenu;
import com.zaldavio.vault.views.UpsellDialogBuilder;
import com.zaldavio.vault.views.VaultToolbar;
import com.zaldavio.vault.views.dialogs.StaticProgressDialog;
import com.zaldavio.vault.views.syncsetup.SyncSetupScreen;
import com.zaldavio.vault.views.welcome.WelcomePagerScreen;
import com.zaldavio.vault.zoom.ImageZoomPagerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Stack;

/**
 * The vault and gallery screen. One activity shows the albums of a vault, or of the device's
 * gallery when its collection id is -1, and stacks the album viewer, the zoom viewer and the
 * video player over them on the fragment back stack.
 */
public class MainActivity extends LicensingAnalyticsTrackedFragmentActivity implements
        AlbumsFragment.AlbumsFragmentListener,
        AlbumViewerFragment.AlbumViewerFragmentListener,
        ZoomPagerFragment.ZoomPagerFragmentListener,
        ImageZoomPagerView.ZoomFragmentListener,
        VideoViewerFragment.VideoCompleteListener,
        OnBackPressedObservable {

    /**
     * A screen laid over this activity that wants the back presses first. Returning true means
     * the press was used.
     */
    public interface OnBackListener {
        boolean onBackPressed();
    }

    private static final String EXTRA_COLLECTION_ID = "extra_collection_id";
    private static final String EXTRA_USE_QUICK_HIDE = "extra_use_quick_hide";

    private static final String TAG_ALBUMS = "albums";
    private static final String TAG_ALBUM_VIEWER = "album_viewer";
    private static final String TAG_ZOOM = "zoom";
    private static final String TAG_VIDEO = "video";

    private static final int ALBUMS_LOADER_ID = 0;

    /**
     * Request codes of the image editor (FeatherHelper) for a vault item and a gallery item, and
     * of the external video player (VideoViewerFragment.play).
     */
    public static final int REQUEST_EDIT_VAULT_IMAGE = 2000;
    public static final int REQUEST_EDIT_GALLERY_IMAGE = 2001;
    public static final int REQUEST_EXTERNAL_PLAYER = 1;

    /**
     * The last gallery screen and the last vault screen. Either may be null or cleared.
     */
    public static WeakReference<Activity> galleryActivity;
    public static WeakReference<Activity> vaultActivity;

    /**
     * One of SortFilterMenu.NONE, IMAGES or VIDEOS; the filter the sort menu opens with.
     */
    public static int filter = SortFilterMenu.NONE;

    /**
     * Bound to the main looper when the class loads, so it is there before any activity exists.
     */
    private static final Handler activityHandler = new Handler(Looper.getMainLooper());

    private int collectionId;
    private boolean useQuickHide;
    private VaultToolbar toolbar;
    private ArrayList<Album> albumsList;
    private Loader<ArrayList<Album>> albumsLoader;
    private final Stack<OnBackListener> onBackListenerStack = new Stack<OnBackListener>();

    /**
     * isResuming is false for the first onResume, so the lock check is skipped right after the
     * login. loggingOut keeps onPause from recording the last-open time.
     */
    private boolean isResuming = false;
    private boolean loggingOut = false;

    /**
     * Both loaders deliver a list of albums, although ContentManager declares a Cursor listener.
     */
    private final Loader.OnLoadCompleteListener<ArrayList<Album>> albumsLoadCompleteListener =
            new Loader.OnLoadCompleteListener<ArrayList<Album>>() {
                @Override
                public void onLoadComplete(Loader<ArrayList<Album>> loader, ArrayList<Album> albums) {
                    albumsList = albums;
                    AlbumsFragment albumsFragment = getAlbumsFragment();
                    if (albumsFragment != null) {
                        albumsFragment.setAlbumsArray(albums);
                    }
                }
            };

    public static Handler getActivityHandler() {
        return activityHandler;
    }

    /**
     * Selects the vault and opens its screen. Any screen above an open vault screen is closed, so
     * only one vault screen exists.
     */
    public static void startVault(Context context, int vaultId) {
        Settings.setCurrentCollectionId(vaultId);
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_COLLECTION_ID, vaultId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Opens the device's gallery over the current vault. Items hidden from it go into the current
     * vault. With useQuickHide, an album opens locked in select mode.
     */
    public static void startGallery(Activity activity, boolean useQuickHide) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(EXTRA_COLLECTION_ID, Settings.GALLERY_COLLECTION_ID);
        intent.putExtra(EXTRA_USE_QUICK_HIDE, useQuickHide);
        activity.startActivity(intent);
    }

    public static void startQuickHideActivity(Activity activity) {
        startGallery(activity, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which re-attaches restored fragments that ask for the mode.
        Intent intent = getIntent();
        collectionId = intent.getIntExtra(EXTRA_COLLECTION_ID, Settings.getCurrentCollectionId());
        useQuickHide = intent.getBooleanExtra(EXTRA_USE_QUICK_HIDE, false);

        super.onCreate(savedInstanceState);

        if (!LoginActivity.checkSetUp(this)) {
            return;
        }

        if (isVault()) {
            vaultActivity = new WeakReference<Activity>(this);
        } else {
            galleryActivity = new WeakReference<Activity>(this);
        }

        setContentView(R.layout.activity_main);
        toolbar = (VaultToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.enableCustomView();

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(TAG_ALBUMS) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.fragmentContainer, new AlbumsFragment(), TAG_ALBUMS)
                    .commitAllowingStateLoss();
        }

        // The first-run wizard, or for users of an older version the backup setup, is laid over
        // the vault. The gallery shows neither.
        if (isVault() && !WelcomePagerScreen.showIfNeeded(this, this)) {
            SyncSetupScreen.showIfNeeded(this, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isResuming) {
            loggingOut = Settings.logoutIfNeeded(this);
        } else {
            AnalyticsAppSpeed.stopTiming(this, AnalyticsAppSpeed.KEY_MAIN);
        }
        isResuming = true;

        StaticProgressDialog.onResume(this);
        AlbumThumbnailManager.load(collectionId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!loggingOut) {
            Settings.setLastOpen(getApplicationContext());
        }
    }

    @Override
    protected void onDestroy() {
        if (albumsLoader != null) {
            albumsLoader.unregisterListener(albumsLoadCompleteListener);
            albumsLoader.stopLoading();
        }
        super.onDestroy();
    }

    public VaultToolbar getToolbar() {
        return toolbar;
    }

    public boolean isVault() {
        return collectionId != Settings.GALLERY_COLLECTION_ID;
    }

    /**
     * -1 for the gallery, otherwise the id of the vault shown.
     */
    public int getCollectionId() {
        return collectionId;
    }

    public boolean getUseQuickHide() {
        return useQuickHide;
    }

    /**
     * The albums last delivered to the albums screen; null until the first load.
     */
    public ArrayList<Album> getAlbumsList() {
        return albumsList;
    }

    /**
     * Called once the ads are bought off. The menu is rebuilt, so its "Disable ads" item follows
     * Store.shouldShowAds again.
     */
    public void removeAds() {
        supportInvalidateOptionsMenu();
    }

    @SuppressWarnings("unchecked")
    private void loadAlbums() {
        Loader.OnLoadCompleteListener listener = albumsLoadCompleteListener;
        if (isVault()) {
            albumsLoader = ContentManager.loadVaultFolders(this, ALBUMS_LOADER_ID, listener,
                    collectionId);
        } else {
            albumsLoader = ContentManager.loadGalleryFolders(this, ALBUMS_LOADER_ID, listener);
        }
    }

    private AlbumsFragment getAlbumsFragment() {
        return (AlbumsFragment) getSupportFragmentManager().findFragmentByTag(TAG_ALBUMS);
    }

    private AlbumViewerFragment getAlbumViewerFragment() {
        return (AlbumViewerFragment) getSupportFragmentManager().findFragmentByTag(TAG_ALBUM_VIEWER);
    }

    private Fragment getShownFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * The fragment takes the place of the one shown, which comes back on Back.
     */
    private void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    @Override
    public void onAlbumsFragmentAttach() {
        if (albumsLoader == null) {
            loadAlbums();
        }
    }

    /**
     * The albums screen may have been rebuilt since the last load, so it gets the albums again.
     */
    @Override
    public void onAlbumsFragmentResume() {
        AlbumsFragment albumsFragment = getAlbumsFragment();
        if (albumsList != null && albumsFragment != null) {
            albumsFragment.setAlbumsArray(albumsList);
        }
    }

    @Override
    public void onFolderItemClick(Album album) {
        AlbumViewerFragment albumViewerFragment = AlbumViewerFragment.builder().build();
        albumViewerFragment.setAlbum(album, getCollectionId());
        albumViewerFragment.setIsLockedInEditMode(getUseQuickHide());
        showFragment(albumViewerFragment, TAG_ALBUM_VIEWER);
    }

    /**
     * The album screen is back from the viewer, which may have deleted, moved or re-covered
     * items, so the album counts and covers are loaded again.
     */
    @Override
    public void onGalleryFragmentReloaded() {
        ContentManager.refreshFolders();
    }

    @Override
    public void onMediaItemClick(Album album, MediaItemDetails mediaItem, int position) {
        ZoomPagerFragment zoomPagerFragment = ZoomPagerFragment.builder().build();
        zoomPagerFragment.setCursor(getAlbumViewerFragment().mData);
        zoomPagerFragment.setCurrentItem(mediaItem, position);
        zoomPagerFragment.setAlbum(album);
        showFragment(zoomPagerFragment, TAG_ZOOM);
    }

    @Override
    public void setLastViewed(int item) {
        AlbumViewerFragment albumViewerFragment = getAlbumViewerFragment();
        if (albumViewerFragment != null) {
            albumViewerFragment.setItemViewed(item);
        }
    }

    /**
     * With the default media player chosen, a video the user opens plays in the device's player.
     * Otherwise, and always during a slideshow (silent playback), it plays in VideoViewerFragment,
     * whose callback tells the slideshow how the video ended.
     */
    @Override
    public ImageZoomPagerView.VideoFinished playVideo(MediaItemDetails video, boolean silentPlayback) {
        MediaItem mediaItem = MediaItem.buildFromDetails(video);
        VideoViewerFragment videoViewerFragment = VideoViewerFragment.builder().build();

        if (Settings.getUseDefaultMediaPlayer() && !silentPlayback) {
            videoViewerFragment.play(this, mediaItem);
        } else {
            // The viewer rebuilds its pager when it comes back, starting on its opening item, so
            // the video becomes that item.
            ZoomPagerFragment zoomPagerFragment =
                    (ZoomPagerFragment) getSupportFragmentManager().findFragmentByTag(TAG_ZOOM);
            AlbumViewerFragment albumViewerFragment = getAlbumViewerFragment();
            if (zoomPagerFragment != null && albumViewerFragment != null) {
                zoomPagerFragment.setCurrentItem(video, albumViewerFragment.mData.indexOf(video));
            }
            videoViewerFragment.setMediaItem(mediaItem);
            showFragment(videoViewerFragment, TAG_VIDEO);
        }
        return videoViewerFragment.getVideoFinishedCallback();
    }

    @Override
    public void onVideoComplete() {
        leaveVideoViewer();
    }

    /**
     * Once the state is saved (the external player covers this screen) the player stays, and is
     * closed when the external player's result comes back.
     */
    private void leaveVideoViewer() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (getShownFragment() instanceof VideoViewerFragment && !fragmentManager.isStateSaved()) {
            fragmentManager.popBackStackImmediate();
        }
    }

    /**
     * The screens laid over this one get Back first, the latest first; then the album viewer
     * (its sort menu and edit mode); then the back stack, or the activity closes.
     */
    @Override
    public void onBackPressed() {
        for (int i = onBackListenerStack.size() - 1; i >= 0; i--) {
            if (onBackListenerStack.get(i).onBackPressed()) {
                return;
            }
        }
        Fragment shownFragment = getShownFragment();
        if (shownFragment instanceof AlbumViewerFragment
                && ((AlbumViewerFragment) shownFragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void registerOnBackListener(OnBackListener backListener) {
        onBackListenerStack.add(backListener);
    }

    @Override
    public void removeOnBackClickListener(OnBackListener onBackListener) {
        onBackListenerStack.remove(onBackListener);
    }

    /**
     * 0, 2 and 4: the upsells shown instead of taking a picture, taking a video and starting a
     * slideshow without the purchase or a trial. "Continue" only closes them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                return UpsellDialogBuilder.getContinueDialog(this, null, "Camera");
            case 2:
                return UpsellDialogBuilder.getContinueDialog(this, null, "Video");
            case 4:
                return UpsellDialogBuilder.getContinueDialog(this, null, "Slideshow");
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The base hands results to the billing helper and to the fragment that asked (the camera
     * captures of the albums screen). Coming back from the editor or an external player counts
     * as use, so the screen does not lock. The screens laid over this one hand theirs to their
     * shown page (the backup setup's Google consent screen).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (OnBackListener listener : onBackListenerStack) {
            if (listener instanceof FancyPagerScreen) {
                ((FancyPagerScreen) listener).onActivityResult(requestCode, resultCode, data);
            }
        }
        if (requestCode == REQUEST_EDIT_VAULT_IMAGE || requestCode == REQUEST_EDIT_GALLERY_IMAGE) {
            Settings.setLastOpen();
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                saveEditedImage(new File(data.getData().getPath()),
                        requestCode == REQUEST_EDIT_VAULT_IMAGE);
            }
        } else if (requestCode == REQUEST_EXTERNAL_PLAYER) {
            Settings.setLastOpen();
            leaveVideoViewer();
        }
    }

    /**
     * The edited copy joins the item that was edited (the one shown in the viewer): hidden into
     * its vault and album, or moved into its gallery folder and scanned.
     */
    private void saveEditedImage(final File editedFile, final boolean intoVault) {
        ZoomPagerFragment zoomPagerFragment =
                (ZoomPagerFragment) getSupportFragmentManager().findFragmentByTag(TAG_ZOOM);
        final MediaItemDetails original =
                zoomPagerFragment != null ? zoomPagerFragment.getCurrentMediaItem() : null;
        if (original == null) {
            return;
        }
        ThreadedBackgroundProcessManager.addTask(
                new ThreadedBackgroundProcessManager.PriorityRunnable(ThreadedBackgroundProcessManager.PriorityRunnable.UIGroup, null) {
                    @Override
                    public void execute() {
                        boolean saved;
                        if (intoVault) {
                            MediaItem mediaItem = new MediaItem();
                            mediaItem.loadFromFile(editedFile, new File(
                                    new File(original.mRestorePath).getParentFile(),
                                    editedFile.getName()));
                            saved = mediaItem.vault(getContentResolver(), original.mCollectionId,
                                    null) == MediaItem.ResultCode.SUCCESS;
                            if (saved) {
                                Scanners.importVaultIntoProvider(MainActivity.this);
                            }
                        } else {
                            File galleryFile = FileHelper.uniqueFile(new File(
                                    original.getFilePath().getParentFile(), editedFile.getName()));
                            saved = FileHelper.renameFile(editedFile, galleryFile);
                            if (saved) {
                                ArrayList<String> paths = new ArrayList<String>();
                                paths.add(galleryFile.getAbsolutePath());
                                new MediaScannerWrapper(MainActivity.this, paths);
                            }
                        }
                        if (saved) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(MainActivity.this, R.string.image_saved,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
    }
}
