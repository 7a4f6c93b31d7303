/*
 * Shows the album grid of either the vault or the gallery inside a MainActivity, and drives the
 * toolbar, options menu and camera capture for that screen. The host activity must implement
 * AlbumsFragmentListener, which onAttach checks; it receives album clicks and lifecycle notices,
 * and it supplies the album list through setAlbumsArray. That list feeds the adapter and switches
 * the screen between progress bar, empty view and grid. Vault or gallery behaviour is chosen by
 * comparing the activity's collection id with the gallery collection id. Subscription and
 * tag-manager checks run on plain threads and post their UI changes back through runOnUiThread.
 */
package com.zaldavio.vault.mediahandlers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.easytracker.Analytics;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.OnBackPressedObservable;
import com.zaldavio.lightspeed.R;
import com.zaldavio.lightspeed.Scanners;
import com.zaldavio.settings.AboutSettingsActivity;
import com.zaldavio.settings.Settings;
import com.zaldavio.settings.SettingsActivity;
import com.zaldavio.store.BillingResultObserver;
import com.zaldavio.store.Store;
import com.zaldavio.tagmanger.TagManagerHelper;
import com.zaldavio.vault.helpers.FileHelper;
import com.zaldavio.vault.helpers.ThreadedBackgroundProcessManager;
import com.zaldavio.vault.views.VaultToolbar;
import com.zaldavio.vault.views.sales.UpgradeScreen;
import com.zaldavio.vault.views.syncsetup.SyncSetupScreen;
import com.zaldavio.vault.welcome.SyncSetupActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings("unused")
public class AlbumsFragment extends Fragment {
    /**
     * Cached root view, kept across onCreateView calls and rebuilt only when the orientation
     * changes; every view lookup in this class goes through it.
     */
    private View contentView_;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * The two request codes let onActivityResult tell an image result from a video result when
     * choosing the toast text.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    /**
     * Output location handed to the camera app through EXTRA_OUTPUT.
     */
    private Uri fileUri;
    public int collectionId = -1;
    public GridView grid;
    LinearLayout galleryUnavailableView;
    public AlbumItemAdapter albumItemAdapter;
    /**
     * Null means the albums are still loading, and setGridViewVisibility shows the progress bar
     * while it stays null.
     */
    private ArrayList<Album> mAlbums;
    private ProgressBar progressBar;
    /**
     * First visible grid position saved by retainScrollPosition and reapplied by
     * restoreScrollPosition around adapter and layout changes.
     */
    int scrollIndex = 0;
    public static boolean isInEditMode = false;
    private int mPreviousVisibleItem;
    private AlbumsFragmentListener mAlbumsFragmentListener;
    View hideButton;
    TextView emptyText;
    View alternateHideMethodText;
    /**
     * These three selections are reset to their default button ids by loadViews each time the view
     * is created.
     */
    public int gridListButtonSelected;
    public int sortByButtonSelected;
    public int filterByButtonSelected;
    /**
     * Last file produced by getOutputMediaFile for a capture.
     */
    File newCapturedMedia;
    /**
     * Starts undefined and is updated on every onCreateView, so a later call can detect a rotation
     * and rebuild the cached view.
     */
    private int oldOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Goes up one level: pops the fragment back stack when it has entries; otherwise starts
     * SyncSetupActivity if this is the task root, or finishes the activity. Does nothing while the
     * activity is finishing, and it requires a MainActivity because of the cast.
     */
    public static void homeUpButton(Activity activity) {
        if (!activity.isFinishing()) {
            FragmentManager fragmentManager =
                    ((MainActivity) activity).getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0)
                fragmentManager.popBackStackImmediate();
            else {
                if (activity.isTaskRoot())
                    activity.startActivity(new Intent(activity, SyncSetupActivity.class));
                else activity.finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // On a rotation the cached view is dropped; the base Fragment returns null here, so the
        // layout is inflated again and picks up the resources for the new orientation.
        int orientation = inflater.getContext().getResources().getConfiguration().orientation;
        if(contentView_ == null || orientation != oldOrientation) {
            contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        }
        // Inflates fragment_folders whenever no view is cached yet or the cache was just cleared.
        if(contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_folders, container, false);
        }
        oldOrientation = orientation;
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be looked up before setUpView, which uses the grid, empty text and progress
        // bar directly.
        loadViews();
        // The layout may not contain a hide button, so the listener is only attached when it was
        // found.
        if (hideButton != null)
            hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    quickHideButton(v);
                }
            });
        setUpView();
        // Records the screen as "Vault/Folders" or "Gallery/Folders" depending on the collection.
        Analytics.trackView((isVaultVersion() ? "Vault/" : "Gallery/") + "Folders");
    }

    private void loadViews(){
        emptyText = (TextView) findViewById(R.id.emptyText);
        grid = (GridView) findViewById(R.id.grid_view);
        galleryUnavailableView =
                (LinearLayout) findViewById(R.id.rescan_view_contents_holder);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        alternateHideMethodText = findViewById(R.id.alternateHideMethodText);
        hideButton = findViewById(R.id.hideButton);
        gridListButtonSelected = R.id.gridViewButton;
        sortByButtonSelected = R.id.dateButton;
        filterByButtonSelected = R.id.noFilterButton;
    }

    /**
     * Returns null until onCreateView has stored a root view, so callers before that point get no
     * views.
     */
    public View findViewById(int id) {
        return contentView_ == null ? null : contentView_.findViewById(id);
    }

    public void onInventoryLoaded() {
        inventoryLoaded = true;
    }

    /**
     * The subscription check runs on a worker thread, and only the resulting visibility of the
     * upgrade item is applied on the UI thread. The upgrade item may therefore change shortly
     * after the menu is shown.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    final FragmentActivity activity = getActivity();
                    // The worker stops when the fragment has lost its activity or the activity is
                    // finishing, because it posts back through that activity.
                    if (activity == null || activity.isFinishing())
                        return;
                    final boolean hasBackupSubscription =
                            Store.hasBackupSubscription(activity);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MenuItem m = menu.findItem(R.id.upgrade);
                            if (m != null) {
                                m.setVisible(!hasBackupSubscription);
                            }
                        }
                    });
                }
            });
            t.start();
            // These two items are set at once on the calling thread: online backup shows only
            // while no backup account is set, and disable ads follows Store.shouldShowAds.
            menu.findItem(R.id.online_backup).setVisible(
                    !Settings.hasOnlineBackupAccountSet());
            menu.findItem(R.id.disable_ads).setVisible(
                    Store.shouldShowAds());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps repeated calls from adding the folders_menu items twice.
        menu.clear();
        inflater.inflate(R.menu.folders_menu, menu);

        // remove the settings item outside the default collection
        if (Settings.getCurrentCollectionId() != Settings.MAIN_VAULT_COLLECTION_ID) {
            menu.removeItem(R.id.settings);
        }

        // outside the vault (gallery mode) hide some menu items
        int currentCollectionId = getCollectionId();
        // In practice the condition holds for the gallery collection only, so this block applies
        // gallery-mode hiding.
        if (currentCollectionId != Settings.MAIN_VAULT_COLLECTION_ID && currentCollectionId == Settings.GALLERY_COLLECTION_ID) {
            menu.findItem(R.id.hide).setVisible(false);
            menu.findItem(R.id.view_gallery).setVisible(false);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                if (((MainActivity)activity).getUseQuickHide()) {
                    menu.findItem(R.id.camera).setVisible(false);
                } else {
                    menu.findItem(R.id.camera).setVisible(true);
                }
            }
            // Runs after the quick-hide branch, so in gallery mode the camera item ends up hidden
            // either way.
            menu.findItem(R.id.camera).setVisible(false);
        }

        // The title comes from the tag manager and defaults to "Disable Ads"; an empty returned
        // value is replaced with a fixed title below.
        String disableTitle =
                TagManagerHelper.getStringBlocking("disable_ads_title",
                        0L, "Disable Ads");
        if (disableTitle.equals("")) disableTitle = "Disable ads";
        menu.findItem(R.id.disable_ads).setTitle(disableTitle);
    }

    /**
     * Returns -1 when the fragment has no activity, which isVaultVersion then treats as a vault
     * collection.
     */
    private int getCollectionId() {
        MainActivity activity = (MainActivity) getActivity();
        return activity != null ? activity.getCollectionId() : -1;
    }

    /**
     * Creates the adapter lazily on first use; it stays null while no activity is attached, so
     * callers must allow for null.
     */
    public AlbumItemAdapter getAlbumItemAdapter() {
        if (albumItemAdapter == null && getActivity() != null)
            albumItemAdapter = new AlbumItemAdapter(this.getActivity());
        return albumItemAdapter;
    }

    /**
     * Forwards a click to the listener only when the clicked view is an AlbumView holding an
     * album; any other view or a null album is ignored.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            if (v instanceof AlbumView) {
                Album album = ((AlbumView) v).getItem();
                if (album != null) {
                    mAlbumsFragmentListener.onFolderItemClick(album);
                }
            }
        }
    };
    private boolean inventoryLoaded = true;

    /**
     * Resets home-as-up, subtitle and title-menu state on every call, then sets up either the
     * vault title and its backup prompt or the gallery and quick-hide titles.
     */
    void setUpActionBar() {
        final MainActivity mainActivity = ((MainActivity) getActivity());
        ActionBar actionBar = mainActivity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        final VaultToolbar toolbar = mainActivity.getToolbar();
        toolbar.setSubtitle(null);
        toolbar.setTitleHasMenu(false);

        if (mainActivity.isVault()) {
            toolbar.setTitle(R.string.application_name);
            // A free-sync tag-manager flag or a backup subscription counts as entitlement; the
            // backup prompt appears only with entitlement and while no online backup account is
            // set.
            new Thread(new Runnable() {
                public void run() {
                    boolean hasBilling =
                            TagManagerHelper.getBooleanBlocking(
                                    "enable_free_sync",
                                    0L, false)
                                    || Store.hasBackupSubscription(mainActivity);
                    if (!Settings.hasOnlineBackupAccountSet()
                            && hasBilling) {
                        mainActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                toolbar.setSubtitle(
                                        R.string.setup_online_backup);
                                toolbar.setTitleOnClickListener(
                                        new View.OnClickListener() {
                                            public void onClick(View view) {
                                                // Checked again at click time, since an account may
                                                // have been set up after the subtitle was shown.
                                                if(!Settings.hasOnlineBackupAccountSet()) {
                                                    FragmentActivity activity = getActivity();
                                                    new SyncSetupScreen(
                                                        activity,
                                                        (OnBackPressedObservable) activity
                                                    ).show(activity);
                                                }
                                            }
                                        });
                            }
                        });
                    }
                }
            }).start();
        } else {
            // Quick-hide mode shows its own title and subtitle; both gallery branches enable up
            // navigation, which goes through homeUpButton.
            if (mainActivity.getUseQuickHide()) {
                toolbar.setTitle("Hide");
                toolbar.setSubtitle("Select items to hide");
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            } else {
                toolbar.setTitle(R.string.gallery);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
        }
    }

    /**
     * When getOutputMediaFile returns null, Uri.fromFile throws, and the catch in the calling
     * capture method ends the request without starting the camera.
     */
    private Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }
    /**
     * Builds the file in the configured capture location, creating the directory when needed. It
     * returns null if mkdirs fails or the type is neither image nor video.
     */
    private File getOutputMediaFile(int type){
        File mediaStorageDir = Settings.getCaptureLocation(getActivity());

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }
        // The result of uniqueFile is both kept in newCapturedMedia and returned to the caller.
        newCapturedMedia = FileHelper.uniqueFile(mediaFile);
        return newCapturedMedia;
    }

    /**
     * Starts the system image capture writing to a new output file; any exception ends the request
     * silently with no camera shown.
     */
    public void captureImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        } catch (Exception e) {
        }
    }

    /**
     * Handles only the two capture request codes. A successful result queues an import of the
     * captured media into the current collection on the background manager's UI priority group.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE ||
                requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                ThreadedBackgroundProcessManager.addTask(
                        new ThreadedBackgroundProcessManager.PriorityRunnable(ThreadedBackgroundProcessManager.PriorityRunnable.UIGroup, null) {
                            @Override
                            public void execute() {
                                // The toast is posted only when the import reports success and the
                                // fragment is still added, because it needs the activity for the
                                // context and strings.
                                if (Scanners.importCapturedMedia(getActivity(),
                                        Settings.getCurrentCollectionId()) && isAdded()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getActivity(),
                                                    requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE ?
                                                            getActivity().getString(R.string.image_saved) :
                                                            getActivity().getString(R.string.video_saved)
                                                    , Toast.LENGTH_SHORT).show();
                                        }

                                    });
                                }
                            }
                        });
            }

            // Runs for both capture codes whatever the result code, including a cancelled capture.
            Settings.setLastOpen();
        }
    }

    /**
     * Same flow as captureImage for video; EXTRA_VIDEO_QUALITY 1 requests the high-quality
     * setting.
     */
    public void captureVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        try {
            fileUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
        } catch (Exception e) {
        }
    }

    /**
     * Every item listed here counts as handled, even when a branch ends up doing nothing, such as
     * hide without an activity; only unknown ids fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            homeUpButton(getActivity());
            Analytics.trackEvent("ActionBar", "click", "home", 0);

        } else if (id == R.id.hide) {
            FragmentActivity activity = getActivity();
            if(activity != null) {
                MainActivity.startQuickHideActivity(activity);
                Analytics.trackEvent("ActionBar", "click", "hide activity", 0);
            }

        } else if (id == R.id.picture_sub) {
            // In the vault, capture needs the camera purchase or an active trial, and otherwise
            // dialog 0 is shown; in the gallery, the system still-image camera is opened instead.
            if (isVaultVersion()) {
                if (Store.hasCamera(getActivity()) ||
                        Settings.isTrialActive()) {
                    captureImage();
                } else {
                    getActivity().showDialog(0);
                }
            } else {
                getActivity().startActivity(
                        new Intent("android.media.action.STILL_IMAGE_CAMERA"));
            }
            Analytics.trackEvent("ActionBar", "click", "take picture", 0);

        } else if (id == R.id.video) {
            // Video capture has no gallery branch and shows dialog 2 when neither the camera
            // purchase nor a trial is present.
            if (Store.hasCamera(getActivity()) ||
                    Settings.isTrialActive()) {
                captureVideo();
            } else {
                getActivity().showDialog(2);
            }
            Analytics.trackEvent("ActionBar", "click", "take video", 0);

        } else if (id == R.id.view_gallery) {
            MainActivity.startGallery(getActivity(), false);
            Analytics.trackEvent("ActionBar", "click", "view gallery", 0);

        } else if (id == R.id.upgrade) {
            UpgradeScreen.show(getActivity(), (MainActivity) getActivity());
            Analytics.trackEvent("ActionBar", "click", "upgrade", 0);

        } else if (id == R.id.online_backup) {
            // Adds the sync setup screen as a full-screen overlay on the activity's content
            // instead of starting a new activity.
            getActivity().addContentView(
                    new SyncSetupScreen(getActivity(), (OnBackPressedObservable) getActivity()),
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

        } else if (id == R.id.settings) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            // The settings activity is started with the same intent flags the current activity was
            // launched with.
            intent.setFlags(getActivity().getIntent().getFlags());
            getActivity().startActivity(intent);
            Analytics.trackEvent("ActionBar", "click", "settings", 0);

        } else if (id == R.id.help) {
            AboutSettingsActivity.viewHelp(getActivity());
            Analytics.trackEvent("ActionBar", "click", "help", 0);

        } else if (id == R.id.disable_ads) {
            // On a completed purchase the runnable removes ads from the MainActivity; the activity
            // itself is passed as the billing result observer.
            Store.buyItem(getActivity(), TagManagerHelper.getDisableAdsItem(),
                    "Albums Menu", new Runnable() {
                        @Override
                        public void run() {

                            ((MainActivity)getActivity()).removeAds();
                        }
                    }, (BillingResultObserver) getActivity());

        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Only gallery mode changes the empty view, swapping in gallery help text and hiding both hide
     * options; the vault keeps the layout defaults.
     */
    private void setupEmptyView() {
        if (!((MainActivity) getActivity()).isVault()) {
            // in the gallery the hide button is hidden
            emptyText.setText(R.string.help_empty_gallery);
            hideButton.setVisibility(View.GONE);
            alternateHideMethodText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Position is saved before setUpView re-sets the adapter and restored afterwards, so a
        // rotation keeps the user near the same album.
        retainScrollPosition();
        getActivity().invalidateOptionsMenu();
        // The column count is reread from resources, so it follows the new configuration.
        grid.setNumColumns(getActivity().getResources().getInteger(R.integer.folder_cols));
        setUpView();
        getAlbumItemAdapter().notifyDataSetChanged();
        restoreScrollPosition();
    }

    /**
     * Returns the grid's parent rather than the cached root, so it needs loadViews to have found
     * the grid.
     */
    @Override
    public View getView() {
        return (View) grid.getParent();
    }

    /**
     * Any id other than the gallery id counts as the vault, including -1 while detached.
     */
    public boolean isVaultVersion() {
        return getCollectionId() != Settings.GALLERY_COLLECTION_ID;
    }

    /**
     * Three states: loading shows only the progress bar, loaded and empty shows only the
     * unavailable view, and loaded with items shows only the grid.
     */
    public void setGridViewVisibility() {
        // if items in album items adapter
        AlbumItemAdapter folderItemAdapter = getAlbumItemAdapter();
        boolean empty = folderItemAdapter == null || folderItemAdapter.getCount() < 1;
        boolean loading = mAlbums == null;

        // show gallery unavailable view
        galleryUnavailableView
                .setVisibility(empty && !loading ? View.VISIBLE : View.GONE);

        // show progress bar
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);

        // show grid
        grid.setVisibility((empty || loading) ? View.GONE : View.VISIBLE);
    }

    /**
     * Visibility is set last because it reads the adapter count after setupGridView has attached
     * the adapter.
     */
    public void setUpView() {
        setUpActionBar();
        setupEmptyView();
        setUpViewNoScroll();
        setupGridView();
        setGridViewVisibility();
    }

    private void setupGridView() {
        grid.setAdapter(getAlbumItemAdapter());
        grid.setOnItemClickListener(onItemClickListener);
        final Activity activity = getActivity();
        // The grid is registered for context menus only while an activity is attached.
        if (activity != null)
            activity.registerForContextMenu(grid);
    }

    private void setupFloatingActionMenu() {
    }

    public void setUpViewNoScroll() {
        grid.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Notifies the adapter and attaches it again, which also resets the grid's scroll position.
     */
    void refreshAdapter() {
        getAlbumItemAdapter().notifyDataSetChanged();
        if (grid != null)
            grid.setAdapter(getAlbumItemAdapter());
    }

    public void toggleEditMode() {

    }

    void restoreScrollPosition() {
        // Guards against a negative index before it is passed to setSelection.
        if (scrollIndex >= 0)
            grid.setSelection(scrollIndex);
    }

    void retainScrollPosition() {
        // Skipped while the fragment is detached, leaving the previously saved index in place.
        if(!isDetached())
            scrollIndex = grid.getFirstVisiblePosition();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Hosts that do not implement the listener fail here at once rather than later at the
        // first click or resume.
        if (!(activity instanceof AlbumsFragmentListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement AlbumsFragmentListener");
        }
        // The listener is stored before the notice is sent, so the host may call back into this
        // fragment during onAlbumsFragmentAttach.
        mAlbumsFragmentListener = (AlbumsFragmentListener) activity;
        // notify the activity of an attach
        mAlbumsFragmentListener.onAlbumsFragmentAttach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the toolbar and visibility on each resume, then notifies the host after both.
        setUpActionBar();
        setGridViewVisibility();
        mAlbumsFragmentListener.onAlbumsFragmentResume();
    }

    void quickHideButton(View v) {
        MainActivity.startQuickHideActivity(getActivity());
    }

    // calls set array on album item adapter
    // retain scroll position and restores scroll position if successful
    public void setAlbumsArray(ArrayList<Album> array) {
        // The array is stored even when the grid or adapter is not ready yet, so a later
        // setGridViewVisibility sees the loaded state.
        this.mAlbums = array;
        AlbumItemAdapter adapter = getAlbumItemAdapter();
        if(grid != null && adapter != null) {
            retainScrollPosition();
            // The saved position is restored only when setArray returns true.
            if (adapter.setArray(mAlbums))
                restoreScrollPosition();
            setGridViewVisibility();
        }
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface AlbumsFragmentListener {
        /**
         * Callback for when an item has been selected.
         */
        public void onFolderItemClick(Album album);
        /**
         * Called at the end of onResume, after the toolbar and visibility have been refreshed.
         */
        public void onAlbumsFragmentResume();
        /**
         * Called from onAttach as soon as the activity has been stored as the listener.
         */
        public void onAlbumsFragmentAttach();
    }

}
