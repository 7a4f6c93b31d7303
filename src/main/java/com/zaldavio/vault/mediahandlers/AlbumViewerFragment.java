/*
 * Shows one album's media items in a grid or a list, and offers an edit mode for selecting several
 * items and acting on them together. setAlbum builds a MediaQuery and loads a MediaArrayList
 * through MediaManager. When the view is created, afterSetContentView wires the views and calls
 * init, and init calls setUpView to build the adapter, choose grid or list, restore the scroll
 * position and set the toolbar. The edit flag, the grid/list flag and the selection are static, so
 * every instance shares them. setAlbum has to run before the view exists, or init has no query and
 * backs out of the screen.
 */
package com.zaldavio.vault.mediahandlers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.easytracker.Analytics;
import com.zaldavio.lightspeed.Config;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.AboutSettingsActivity;
import com.zaldavio.settings.Settings;
import com.zaldavio.settings.SettingsActivity;
import com.zaldavio.store.Store;
import com.zaldavio.vault.helpers.FileHelper;
import com.zaldavio.vault.views.EditActionMode;
import com.zaldavio.vault.views.OnSortFilterListener;
import com.zaldavio.vault.views.SortFilterMenu;
import com.zaldavio.vault.views.VaultToolbar;
import com.zaldavio.vault.views.ZoomPagerLowerToolbar;
import com.zaldavio.vault.views.dialogs.SelectUnvaultMountDialogFragment;
import com.zaldavio.vault.welcome.SyncSetupActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * <p>
 * This fragment is used to display within {@link com.zaldavio.lightspeed.MainActivity}. The {@link #setAlbum(Album, int)}
 * sets the album whose media items are loaded and displayed.
 * </p>
 *
 *
 * Use this {@link Fragment} subclass with
 * the {@link AlbumViewerFragment.FragmentBuilder_} class
 * when creating a new instance of this fragment.
 */
public class AlbumViewerFragment extends Fragment
    implements SortFilterMenu.ListGridListener, OnSortFilterListener
{
  /**
   * Loaded once in setup and then kept in static fields for every instance.
   */
  private static Drawable sort_menu_grid_view;
  private static Drawable sort_menu_list_view;
  /**
   * Shared edit-mode flag, set by editMediaItems, cancelEditMediaItems, setIsLockedInEditMode and
   * exitEditModeAndRefresh.
   */
  public static boolean isInEditMode = false;
  /**
   * True shows the grid and false shows the list. init reads it from Settings and
   * onListGridChanged changes it.
   */
  public static volatile boolean isInGridView = true;
  /**
   * Shared selection in the order items were added. The last entry is the anchor for range
   * selection in longClickItem. Delete, move and share pass a clone, so clearing this list
   * afterwards leaves their copy intact.
   */
  public static final ArrayList<MediaItemDetails> selectedItems = new ArrayList<>();

  /**
   * Set by startEditing, and finished in onPause and in stopEditing.
   */
  public ActionMode actionMode;
  private Album album;
  private View contentView;
  public EditActionMode editActionMode;
  ZoomPagerLowerToolbar editSplitActionBar;
  private String filterName;
  GridView grid;
  ListView list;
  private AlbumViewerFragmentListener mAlbumViewerFragmentListener;
  public MediaArrayList mData;
  /**
   * When true, the fragment stays in edit mode: stopEditing only clears the selection, the bottom
   * edit bar is hidden after a configuration change, and an extra menu is inflated.
   */
  private boolean mIsLockedInEditMode;
  private GalleryMediaItemAdapter mediaItemAdapter;
  private Comparator<MediaItemDetails> mSort;
  private MediaQuery mediaQuery;
  /**
   * Adapter position to return to. restoreScrollPosition uses it only when it is zero or more.
   */
  private int scrollIndex;
  SortFilterMenu sortAndFilterMenu;
  private String sortName;
  /**
   * Outside edit mode, records the position and hands the item to the host listener. In edit mode,
   * toggles the item's selection and its checkbox instead.
   */
  AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      // The item can be null, and then the click is ignored.
      MediaItemDetails mediaItem = ((MediaItemView) v).getItem();

      if (mediaItem != null) {
        if (!isInEditMode) {
          scrollIndex = position;
          mAlbumViewerFragmentListener.onMediaItemClick(album, mediaItem, position);
        } else {
          if (selectedItems.contains(mediaItem)) {
            selectedItems.remove(mediaItem);
            ((CheckBox) v.findViewById(R.id.check_box)).setChecked(false);
          } else {
            selectedItems.add(mediaItem);
            ((CheckBox) v.findViewById(R.id.check_box)).setChecked(true);
          }
          updateSelectAllNone();
        }
      }
    }
  };
  /**
   * Long press either starts edit mode with the pressed item, or in edit mode selects a range from
   * the last selected item to the pressed one.
   */
  AdapterView.OnItemLongClickListener longClickItem = new AdapterView.OnItemLongClickListener() {

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
      MediaItemDetails mediaItem = ((MediaItemView) v).getItem();

      if (!isInEditMode) {
        if (mediaItem != null) {
          // When an activity is attached, startEditing clears the selection through
          // editMediaItems, so the pressed item is then added and checked.
          startEditing();
          if (selectedItems.contains(mediaItem)) {
            selectedItems.remove(mediaItem);
            ((CheckBox) v.findViewById(R.id.check_box)).setChecked(false);
          } else {
            selectedItems.add(mediaItem);
            ((CheckBox) v.findViewById(R.id.check_box)).setChecked(true);
          }
          updateSelectAllNone();
          Settings.putHelpItem("help_select");
          return true;
        }
      } else {
        // With an empty selection there is no anchor, so only the pressed item is added.
        if (selectedItems.size() <= 0) {
          selectedItems.add(mediaItem);
          showOrHideCheckboxes();
          updateSelectAllNone();
          return true;
        }

        // Example: the anchor is at index 2 and index 6 is pressed, so subList(2, 6) adds indices
        // 2 to 5. Index 6 is added below because the subList end is exclusive. Pressing 2 with
        // anchor 6 gives the same range, and 6 is already selected.
        int last_selected_position = mData.indexOf(selectedItems.get(selectedItems.size() - 1));
        int new_selected_position = mData.indexOf(mediaItem);

        int first_position = Math.min(last_selected_position, new_selected_position);
        int last_position = Math.max(last_selected_position, new_selected_position);

        // If either item is missing from mData, indexOf gives -1, nothing is selected, and the
        // press is reported as unhandled.
        if (first_position >= 0) {
          List<MediaItemDetails> addItems = mData.subList(first_position, last_position);
          for (MediaItemDetails mediaItemDetails : addItems) {
            if (!selectedItems.contains(mediaItemDetails)) {
              selectedItems.add(mediaItemDetails);
            }
          }

          // make sure we add last selected mediaItem
          if (!selectedItems.contains(mediaItem)) {
            selectedItems.add(mediaItem);
          }

          showOrHideCheckboxes();
          updateSelectAllNone();
          return true;
        }
      }
      return false;
    }
  };

  /**
   * Clicking the toolbar title opens or closes the sort and filter menu.
   */
  View.OnClickListener openViewMenu = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      toggleListMenu();
    }
  };
  /**
   * Stays false until the first onResume, so only later resumes call onGalleryFragmentReloaded.
   */
  private boolean restarting = false;
  private int scrollTop = 0;
  /**
   * Used as the toolbar title. moveSelectedItems also compares it with the all-items string.
   */
  private String folderName = "";
  // So we can query artifacts from the correct database.
  private int mCollectionId = -1;
  /**
   * Null means all types. setFilter gives a label only to null, "image" and "video".
   */
  private String mFilter = null;

  /**
   * Entry point for creating the fragment through FragmentBuilder_.
   */
  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }

  /**
   * Makes sure any setup that happens after the fragment layout is created.
   **/
  private void afterSetContentView() {
    // Runs once the layout exists. init is called last because it needs grid, list and
    // sortAndFilterMenu to be found already.
    list = (ListView) findViewById(R.id.list_view);
    grid = (GridView) findViewById(R.id.grid_view);

    grid.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fast scroll is switched on at every change of scroll state.
        grid.setFastScrollEnabled(true);
        grid.setFastScrollAlwaysVisible(true);
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {
        // Hide the fast scroller again shortly after scrolling stops.
        grid.removeCallbacks(disableFastScroll);
        // The pending hide is restarted on every scroll callback, so it runs one second after the
        // last one.
        grid.postDelayed(disableFastScroll, 1000);
      }
    });

    // This fragment receives the sort and filter changes through onFilterSortChanged.
    sortAndFilterMenu = (SortFilterMenu) findViewById(R.id.sortAndFilterMenu);
    sortAndFilterMenu.setSortFilterListener(this);

    // Each new view starts with all types and the saved sort. These must be set before init,
    // because loadData copies mSort and mFilter into the query.
    setFilter(null);
    setSorting(Settings.getSort());

    editSplitActionBar = (ZoomPagerLowerToolbar) findViewById(R.id.bottom_edit_mode_action_menu);

    // Each bottom-bar button is looked up separately, and any button missing from the layout is
    // skipped.
    View v = findViewById(R.id.move);
    if (v != null) {
      v.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          move();
        }
      });
    }

    v = findViewById(R.id.select_all);
    if (v != null) {
      v.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          selectAll();
        }
      });
    }

    v = findViewById(R.id.select_none);
    if (v != null) {
      v.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          selectNone();
        }
      });
    }

    v = findViewById(R.id.share);
    if (v != null) {
      v.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          share();
        }
      });
    }

    v = findViewById(R.id.rename);
    if (v != null) {
      v.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          rename();
        }
      });
    }

    // init either backs out when no album was set, or builds the view.
    init();
  }

  /**
   * Posted from the grid's onScroll to turn fast scrolling off again.
   */
  private Runnable disableFastScroll = new Runnable() {

    @Override
    public void run() {
      grid.setFastScrollEnabled(false);
      grid.setFastScrollAlwaysVisible(false);
    }
  };

  /**
   * Pass this function on to {@link com.zaldavio.vault.views.SortFilterMenu} in order to handle
   * the back press.
   **/
  public boolean onBackPressed() {
    // The sort menu gets the first chance to consume back. Otherwise back is consumed only in edit
    // mode that is not locked, so locked mode lets the activity handle it. stopEditing runs in
    // every case.
    boolean handled = false;
    if (sortAndFilterMenu != null) {
      handled = sortAndFilterMenu.hide();
    }
    if (!handled) {
      if (isInEditMode && !mIsLockedInEditMode) {
        handled = true;
      }
    }
    stopEditing();
    return handled;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The base Fragment returns null here, so the layout is inflated and kept for findViewById.
    contentView = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView == null) {
      contentView = inflater.inflate(R.layout.fragment_gallery, container, false);
    }
    return contentView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    afterSetContentView();
  }

  /**
   * Returns null before the view is created.
   */
  public View findViewById(int id) {
    return (contentView == null) ? null : contentView.findViewById(id);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.gallery, menu);

    // Settings is offered only in the main vault collection.
    if(Settings.getCurrentCollectionId() != Settings.MAIN_VAULT_COLLECTION_ID) {
      menu.findItem(R.id.settings).setVisible(false);
    }

    // Locked edit mode adds the items from hide_action_menu.
    if (mIsLockedInEditMode) {
      inflater.inflate(R.menu.hide_action_menu, menu);
    }
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Stays true when super handles the item or the id is one of the five below, and becomes false
    // only for other ids.
    boolean result = true;

    boolean handled = super.onOptionsItemSelected(item);
    if (!handled) {
      final int itemId = item.getItemId();
      if (itemId == R.id.help) {
        helpSelected();
      } else if (itemId == R.id.settings) {
        settingsSelected();
      } else if (itemId == R.id.edit) {
        editSelected();
      } else if (itemId == R.id.online_backup) {
        storeSelected();
      } else if (itemId == android.R.id.home) {
        homeSelected();
      } else {
        result = false;
      }
    }
    return result;
  }

  private void initOptionsMenu(Bundle savedInstanceState) {
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // setHasOptionsMenu is called before super.onCreate.
    initOptionsMenu(savedInstanceState);
    super.onCreate(savedInstanceState);
  }

  public void buttonDeleteSelectedItems() {
    // Deletes a copy of the selection in the vault or the gallery, depending on the activity, and
    // then leaves edit mode.
    DatabaseWorker.deleteMultiple(isVault(), (ArrayList<MediaItemDetails>) (selectedItems.clone()));
    stopEditing();
  }

  @SuppressLint("ValidFragment")
  public void buttonHideUnhideSelectedItems() {
    // The direction comes from the adapter's first item, not from the selection. If it is already
    // vaulted, a mount is chosen to unvault into; otherwise the selection is hidden.
    MediaItemDetails item = mediaItemAdapter.getItem(0);
    if (item.isVaulted()) {
      // Edit mode ends only inside unvaultFiles, so the selection stays until a mount is picked.
      new SelectUnvaultMountDialogFragment(getFragmentManager()) {
        @Override public void unvaultFiles(File mount) {
          DatabaseWorker
              .unhideMultiple(new WeakReference<>((AppCompatActivity) AlbumViewerFragment.this.getActivity()), selectedItems,
                  mount);
          stopEditing();
        }
      };
    } else {
      DatabaseWorker.hideMultiple(new WeakReference<>((AppCompatActivity) getActivity()), selectedItems);
      stopEditing();
    }
  }

  /**
   * Closes the sort menu, then leaves edit mode only if it was active: it clears the selection,
   * hides the bottom bar and hides the checkboxes.
   */
  public void cancelEditMediaItems() {
    hideListMenu();
    if (isInEditMode) {
      selectedItems.clear();
      isInEditMode = false;
      editSplitActionBar.hide();
      showOrHideCheckboxes();
    }
  }

  /**
   * Enters edit mode with an empty selection. The bottom bar is shown only when edit mode is not
   * locked.
   */
  public void editMediaItems() {
    hideListMenu();
    isInEditMode = true;
    selectedItems.clear();
    showOrHideCheckboxes();
    if (!mIsLockedInEditMode) {
      showEditSplitActionBar();
    }
  }

  public void hideEverything() {
    grid.setVisibility(View.GONE);
    list.setVisibility(View.GONE);
  }

  public void hideListMenu() {
    sortAndFilterMenu.hide();
  }

  /**
   * Rebuilds the subtitle and the visible view. Passing true reattaches the adapter an extra time
   * before setListOrGridViewVisibility does the same.
   */
  public void makeList(boolean refreshListAdapter) {
    setSortFilterSubtitle();
    hideEverything();
    if (refreshListAdapter) {
      setAdapter();
    }
    setListOrGridViewVisibility();
    showEditSplitActionBar();
  }

  public void moveSelectedItems() {
    // We set the selectFolder default to the parent of the first item here.
    String initialPath = null;
    // For the all-items album, initialPath stays null. Otherwise it is the parent folder of the
    // adapter's first item, so a restore path of /a/b/c.jpg gives /a/b.
    if (!folderName.equals(getString(R.string.all_items))) {
      final MediaItemDetails item = mediaItemAdapter.getItem(0);
      initialPath = new File(item.mRestorePath).getParent();
    }

    // Captured here so the toast can still be shown from the callback after the move.
    final AppCompatActivity activity = (AppCompatActivity) getActivity();
    final Runnable afterMove = new Runnable() {
      @Override public void run() {
        if (activity != null) {
          Toast.makeText(activity, R.string.toast_items_moved, Toast.LENGTH_SHORT).show();
        }
        stopEditing();
      }
    };
    final ArrayList<MediaItemDetails> clone =
        (ArrayList<MediaItemDetails>) selectedItems.clone();
    // The move gets a copy of the selection and the activity's album list, and runs afterMove when
    // it is done.
    DatabaseWorker.selectFolderAndMove(getActivity(), initialPath, clone,
        afterMove, ((MainActivity) getActivity()).getAlbumsList());
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // setup runs only while the fragment is added, and before super.onActivityCreated.
    if (isAdded()) {
      setup(((MainActivity) getActivity()));
    }
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Fails fast when the host activity does not implement AlbumViewerFragmentListener.
    if (!(activity instanceof AlbumViewerFragmentListener)) {
      throw new ClassCastException(activity.toString() + " must implement MediaItemClickListener");
    }
    mAlbumViewerFragmentListener = (AlbumViewerFragmentListener) activity;

    // The toolbar is set at attach time, so the title appears before the view is built.
    setupActionBar();
  }

  /**
   * Saves the scroll position first, because setUpView rebuilds the views and then restores it.
   * The column count is read again from resources for the new configuration.
   */
  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    retainScrollPosition();
    grid.setNumColumns(getActivity().getResources().getInteger(R.integer.gallery_cols));
    setUpView();
    // Reopens the sort menu if the static SortFilterMenu.menuOpen says it was open.
    if(SortFilterMenu.menuOpen) {
      sortAndFilterMenu.setVisibility(View.VISIBLE);
    }
    setupActionBar();
    if (mIsLockedInEditMode) {
      hideSplitEditActionBar();
    } else {
      showEditSplitActionBar();
    }
  }

  @Override
  public void onListGridChanged(SortFilterMenu.ViewMode mode) {
    switch (mode) {
      case GRID:
        isInGridView = true;
        break;
      case LIST:
        isInGridView = false;
        break;
    }

    setListOrGridViewVisibility();
  }

  @Override
  public void onPrepareOptionsMenu(final Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // With free cloud enabled, the backup item is removed straight away.
    if (Config.ENABLE_FREE_CLOUD) {
      menu.removeItem(R.id.online_backup);
    } else {
      // The subscription check runs off the UI thread. The backup item is removed on the UI
      // thread, and only when a subscription is found; the activity is taken now, as the fragment
      // may be detached by then.
      final Activity activity = getActivity();
      new Thread(new Runnable() {
        @Override
        public void run() {
          if (Store.hasBackupSubscription(getActivity())) {
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                menu.removeItem(R.id.online_backup);
              }
            });
          }
        }
      }).start();
    }
  }

  /**
   * Finishes the action mode so it does not outlive the screen. onResume starts it again in locked
   * mode.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (actionMode != null) {
      actionMode.finish();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    ((AppCompatActivity) getActivity()).getSupportActionBar().show();

    // Tells the host about every resume after the first one.
    if (restarting && getActivity() != null) {
      mAlbumViewerFragmentListener.onGalleryFragmentReloaded();
    }
    // Lets the system choose the orientation again.
    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    // Locked mode restarts editing, since onPause finished the action mode.
    if (mIsLockedInEditMode) {
      startEditing();
    }

    // Marks that the first resume has happened.
    restarting = true;
  }

  /**
   * Updates the toolbar right away only when the fragment is added. Otherwise onAttach or
   * setUpView shows the name later.
   */
  private void setFolderName(String name) {
    folderName = name;
    if(isAdded()) {
      setupActionBar();
    }
  }

  /**
   * Locking also sets the shared edit flag, so the fragment starts out in edit mode.
   */
  public void setIsLockedInEditMode(boolean isLockedInEditMode) {
    this.mIsLockedInEditMode = isLockedInEditMode;
    isInEditMode = isLockedInEditMode;
  }

  /**
   * Scrolls the shown view to the item reported as viewed, and only when it differs from the
   * stored position.
   */
  public void setItemViewed(int itemViewed) {
    if (scrollIndex != itemViewed) {
      scrollIndex = itemViewed;
      if (isInGridView && grid != null) {
        grid.setSelection(itemViewed);
      } else if (list != null) {
        list.setSelection(itemViewed);
      }
    }
  }

  /**
   * Sets the click listeners and loads the two menu drawables the first time only.
   */
  private void setup(MainActivity activityContext) {
    setItemClickListener();

    Resources res = activityContext.getApplication().getResources();
    if (sort_menu_grid_view == null) {
      sort_menu_grid_view = res.getDrawable(R.drawable.ic_menu_grid);
    }
    if (sort_menu_list_view == null) {
      sort_menu_list_view = res.getDrawable(R.drawable.ic_menu_list);
    }
  }

  /**
   * Sets the title and the title-click menu on the activity's toolbar. It then enables the up
   * arrow and refreshes the subtitle.
   */
  public void setupActionBar() {
    MainActivity activity = (MainActivity) getActivity();
    VaultToolbar appBar = activity.getToolbar();
    if (appBar != null) {
      appBar.setTitleOnClickListener(openViewMenu);
      appBar.setTitleHasMenu(true);
      appBar.setTitle(folderName);
      appBar.show();
    }

    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      setSortFilterSubtitle();
    }
  }

  /**
   * Vault or gallery, as decided by the hosting MainActivity.
   */
  private boolean isVault() {
    return ((MainActivity) getActivity()).isVault();
  }

  /**
   * Data is loaded before the adapter is made from it. The scroll position is restored only after
   * setListOrGridViewVisibility has attached the adapter.
   */
  public void setUpView() {
    loadData();
    instantiateAdapter(mData);
    setListOrGridViewVisibility();
    setItemClickListener();
    restoreScrollPosition();
    setupActionBar();
  }

  /**
   * Shown only in edit mode, and with the select all/none buttons refreshed first.
   */
  public void showEditSplitActionBar() {
    if (isInEditMode) {
      updateSelectAllNone();
      editSplitActionBar.show();
    }
  }

  /**
   * A new EditActionMode is made on each call. Edit mode is entered only when an activity is
   * attached.
   */
  public void startEditing() {
    editActionMode = new EditActionMode(this, mIsLockedInEditMode);
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null) {
      actionMode = activity.startSupportActionMode(editActionMode);
      editMediaItems();
      updateSelectAllNone();
    }
  }

  /**
   * When edit mode is not locked and an action mode exists, this finishes it and leaves edit mode
   * completely. Otherwise it only clears the selection and the checkboxes, and stays in edit mode
   * if it was in it.
   */
  public void stopEditing() {
    if (!mIsLockedInEditMode && actionMode != null) {
      actionMode.finish();
      cancelEditMediaItems();
    } else {
      selectedItems.clear();
      showOrHideCheckboxes();
      updateSelectAllNone();
    }
  }

  /**
   * Leaving edit mode first keeps the sort menu and the edit UI from showing together.
   */
  public void toggleListMenu() {
    cancelEditMediaItems();
    if (sortAndFilterMenu != null && sortAndFilterMenu.getVisibility() == View.VISIBLE) {
      sortAndFilterMenu.hide();
    } else {
      sortAndFilterMenu.show();
    }
  }

  /**
   * Example: 5 of 5 items selected hides Select all and shows Select none; 3 of 5 does the
   * reverse. With no items and nothing selected, the sizes match and Select none is shown.
   */
  public void updateSelectAllNone() {
    editSplitActionBar.findViewById(R.id.select_all)
        .setVisibility(selectedItems.size() == mData.size() ? View.GONE : View.VISIBLE);
    editSplitActionBar.findViewById(R.id.select_none)
        .setVisibility(selectedItems.size() == mData.size() ? View.VISIBLE : View.GONE);
  }

  /**
   * The click and long-click listeners go only to the view being shown, and then the adapter is
   * moved to it.
   */
  protected void setListOrGridViewVisibility() {
    hideEverything();
    if (isInGridView) {
      grid.setOnItemClickListener(onItemClickListener);
      grid.setVisibility(View.VISIBLE);
      grid.setOnItemLongClickListener(longClickItem);
    } else {
      list.setOnItemClickListener(onItemClickListener);
      list.setVisibility(View.VISIBLE);
      list.setOnItemLongClickListener(longClickItem);
    }

    setAdapter();
  }

  /**
   * Only the child views attached right now are updated. Each checkbox is shown in edit mode and
   * ticked when its item is selected.
   */
  protected void showOrHideCheckboxes() {
    ViewGroup currentView;
    if (isInGridView) {
      currentView = grid;
    } else {
      currentView = list;
    }

    int totalViews = currentView.getChildCount();
    for (int i = 0; i < totalViews; i++) {
      View childView = currentView.getChildAt(i);
      if (childView != null) {
        CheckBox cb = (CheckBox) childView.findViewById(R.id.check_box);
        if (cb != null) {
          cb.setVisibility(
              isInEditMode ? View.VISIBLE : View.GONE);
          cb.setChecked(selectedItems.contains(((MediaItemView) childView).getItem()));
        }
      }
    }
  }

  /**
   * mediaQuery is null when setAlbum was never called, so the screen backs out and any
   * RuntimeException from that is ignored.
   */
  void init() {
    if (mediaQuery == null) {
      Activity activity = getActivity();
      if (!activity.isFinishing()) {
        try {
          activity.onBackPressed();
        } catch (RuntimeException e) {
        }
      }
    } else {
      sortAndFilterMenu.registerListGridListener(this);

      // The grid or list choice saved in Settings is read again each time init runs.
      isInGridView = Settings.getInGridMode();

      setUpView();

      // The tracked view name is, for example, "Vault/Gallery Editing" in locked mode inside the
      // vault.
      Analytics.trackView((isVault() ? "Vault/" : "Gallery/") + "Gallery" + (mIsLockedInEditMode ? " Editing" : ""));
    }
  }

  /**
   * Enters edit mode from the action bar and logs the click.
   */
  void editSelected() {
    startEditing();
    Analytics.trackEvent("ActionBar", "click", "edit", 0);
  }

  /**
   * Opens help and logs the click.
   */
  void helpSelected() {
    AboutSettingsActivity.viewHelp(getActivity());
    Analytics
        .trackEvent("ActionBar", "click", "help", 0);
  }

  /**
   * Goes up to the albums screen and logs the click.
   */
  void homeSelected() {
    // go to folders
    AlbumsFragment.homeUpButton(getActivity());
    Analytics
        .trackEvent("ActionBar", "click", "home", 0);
  }

  /**
   * Opens settings and logs the click.
   */
  void settingsSelected() {
    getActivity().startActivity(new Intent(getActivity(), SettingsActivity.class));
    Analytics.trackEvent("ActionBar", "click", "settings", 0);
  }

  /**
   * Opens the sync setup screen and logs the click.
   */
  void storeSelected() {
    startActivity(new Intent(getActivity(), SyncSetupActivity.class));
    Analytics.trackEvent("ActionBar", "click", "store", 0);
  }

  /* Botton App Bar Buttons Handlers */
  void move() {
    if (areItemsSelected()) {
      moveSelectedItems();
    }
  }

  /**
   * Renaming needs exactly one item. With more, a toast is shown, and once a rename finishes the
   * view is refreshed.
   */
  void rename() {
    if (areItemsSelected()) {
      if (selectedItems.size() == 1) {
        FileHelper
            .renameMediaItem(getActivity(), MediaItem.buildFromDetails(selectedItems.get(0)),
                new Runnable() {
                  @Override public void run() {
                    exitEditModeAndRefresh();
                  }
                });
      } else if (selectedItems.size() > 1) {
        Toast.makeText(getActivity(), R.string.more_than_one_selected, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * The selection follows mData's order, so the last item becomes the anchor for range selection.
   */
  public void selectAll() {
    selectedItems.clear();
    selectedItems.addAll(mData);
    showOrHideCheckboxes();
    updateSelectAllNone();
  }

  public void selectNone() {
    selectedItems.clear();
    showOrHideCheckboxes();
    updateSelectAllNone();
  }

  /* End Botton App Bar Buttons Handlers */

  void share() {
    // Shares a copy of the selection and then leaves edit mode.
    if (areItemsSelected()) {
      DatabaseWorker.share((AppCompatActivity) getActivity(),
          (ArrayList<MediaItemDetails>) selectedItems.clone());
      stopEditing();
    }
  }

  /**
   * Sets only the click listeners on both views. Long-click is added in
   * setListOrGridViewVisibility.
   */
  private void setItemClickListener() {
    grid.setOnItemClickListener(onItemClickListener);
    list.setOnItemClickListener(onItemClickListener);
  }

  /**
   * Shows a long toast and returns false when the selection is empty.
   */
  private boolean areItemsSelected() {
    boolean hasItems = true;
    if (selectedItems.size() <= 0) {
      Toast.makeText(getActivity(), getActivity().getString(R.string.no_items_selected),
          Toast.LENGTH_LONG).show();
      hasItems = false;
    }
    return hasItems;
  }

  /**
   * Saves the scroll position before the rebuild. The edit flag is cleared directly because
   * stopEditing keeps it set in locked mode.
   */
  private void exitEditModeAndRefresh() {
    retainScrollPosition();
    stopEditing();
    isInEditMode = false;
    makeList(true);
    restoreScrollPosition();
  }

  private void hideSplitEditActionBar() {
    editSplitActionBar.setVisibility(View.GONE);
  }

  /**
   * A new adapter is made on each call, bound to the given list.
   */
  private void instantiateAdapter(MediaArrayList data) {
    mediaItemAdapter = new GalleryMediaItemAdapter(getActivity());
    mediaItemAdapter.setData(data);
  }

  /**
   * The subtitle is the filter label and the sort label joined by a space.
   */
  private void setSortFilterSubtitle() {
    MainActivity activity = (MainActivity) getActivity();
    VaultToolbar appBar = activity.getToolbar();

    appBar.setSubtitle(filterName + " " + sortName);
  }

  /**
   * Only the view being shown holds the adapter, and the other one gets null.
   */
  private void setAdapter() {
    if (isInGridView) {
      grid.setAdapter(mediaItemAdapter);
      list.setAdapter(null);
    } else {
      list.setAdapter(mediaItemAdapter);
      grid.setAdapter(null);
    }
  }

  /**
   * The grid goes back to the stored position only. The list also gets back the stored pixel
   * offset.
   */
  private void restoreScrollPosition() {
    if (scrollIndex >= 0) {
      if (isInGridView) {
        grid.setSelection(scrollIndex);
      } else {
        list.setSelectionFromTop(scrollIndex, scrollTop);
      }
    }
  }

  /**
   * Stores the first visible position and the top of its view in pixels, or 0 when nothing is
   * shown.
   */
  private void retainScrollPosition() {
    scrollIndex =
        isInGridView ? grid.getFirstVisiblePosition() : list.getFirstVisiblePosition();
    View firstChild = isInGridView ? grid.getChildAt(0) : list.getChildAt(0);
    scrollTop = (firstChild == null ? 0 : firstChild.getTop());
  }

  /**
   * The query is cloned before its sort and filter change, so a list still holding the old query
   * object keeps its old values. loadData then sees a different query and fetches a new list.
   */
  @Override
  public void onFilterSortChanged(SortFilterMenu.SortType sort, String filter) {
    setSorting(sort);
    setFilter(filter);
    mediaQuery = (MediaQuery) mediaQuery.clone();
    mediaQuery.sort = mSort;
    mediaQuery.filter = mFilter;
    loadData();
    setSortFilterSubtitle();
  }

  /**
   * Any filter other than null, "image" or "video" updates mFilter but keeps the previous label.
   * getString requires the fragment to be attached.
   */
  private void setFilter(String filter) {
    mFilter = filter;

    if (filter == null) {
      filterName = getString(R.string.filter_all_types);
    } else if (filter.equals("image")) {
      filterName = getString(R.string.filter_images);
    } else if (filter.equals("video")) {
      filterName = getString(R.string.filter_videos);
    }
  }

  /**
   * Maps the sort type to a MediaManager comparator and its label.
   */
  private void setSorting(SortFilterMenu.SortType sort) {
    switch (sort) {
      case DATE:
        mSort = MediaManager.sortDate;
        sortName = getString(R.string.sort_date);
        break;
      case NAME:
        mSort = MediaManager.sortName;
        sortName = getString(R.string.sort_name);
        break;
      case SIZE:
        mSort = MediaManager.sortSize;
        sortName = getString(R.string.sort_size);
        break;
      case TYPE:
        mSort = MediaManager.sortType;
        sortName = getString(R.string.sort_type);
        break;
    }
  }

  /**
   * Can run before the fragment is attached. Then getString throws IllegalStateException, which is
   * caught, and the earlier sort and filter values are kept.
   */
  public void setAlbum(Album album, int collectionId) {
    this.album = album;
    mCollectionId = collectionId;

    mediaQuery = new MediaQuery();
    mediaQuery.collectionId = mCollectionId;
    mediaQuery.album = album;
    try {
      setFilter(null);
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
    try {
      setSorting(Settings.getSort());
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
    loadData();
    setFolderName(album.getName());
  }

  /**
   * Copies sort and filter into the query and removes the observer from the old list. A new list
   * is fetched only when there is no list or its query differs: the vault list when mCollectionId
   * is zero or more, otherwise the gallery list. The observer is then added again, so it is
   * registered exactly once. Without a query, the screen backs out.
   */
  private void loadData() {
    if (mediaQuery != null) {
      mediaQuery.sort = mSort;
      mediaQuery.filter = mFilter;
      if (mData != null) {
        mData.unregisterObserver(mObserver);
      }
      if (mData == null || !mData.query.equals(mediaQuery)) {
        if (mCollectionId >= 0) {
          mData = MediaManager.getVaultList(mediaQuery);
        } else {
          mData = MediaManager.getGalleryList(mediaQuery);
        }
      }
      mData.registerObserver(mObserver);
      if (mediaItemAdapter != null) {
        mediaItemAdapter.setData(mData);
      }
    } else {
      getActivity().onBackPressed();
    }
  }

  /**
   * When the list becomes empty, this fragment is popped from the back stack on the UI thread. The
   * IllegalStateException raised when the fragment is no longer showing is ignored.
   */
  private DataSetObserver mObserver = new DataSetObserver() {
    @Override
    public void onChanged() {
      super.onChanged();
      if (mData.size() == 0) {
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              try {
                activity.getSupportFragmentManager().popBackStackImmediate();
              } catch (IllegalStateException ex) {
                // Fragment is no longer showing.
              }
            }
          });
        }
      }
    }
  };

  /**
   * Fragment builder for AlbumViewerFragment.
   */
  public static class FragmentBuilder_ {
    /**
     * Starts empty and becomes the fragment's arguments in build.
     */
    private Bundle args;

    private FragmentBuilder_() {
      args = new Bundle();
    }

    public AlbumViewerFragment build() {
      AlbumViewerFragment fragment = new AlbumViewerFragment();
      fragment.setArguments(args);
      return fragment;
    }
  }

  /**
   * Must be implemented by the host activity, and onAttach checks for it.
   */
  public interface AlbumViewerFragmentListener {
    void onGalleryFragmentReloaded();

    void onMediaItemClick(Album album, MediaItemDetails mediaItem, int position);
  }
}
