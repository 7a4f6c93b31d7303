/*
 * Drives the contextual action bar for multi-selecting items in an album gallery.
 * onCreateActionMode inflates either a hide-only menu (locked mode) or the edit menu, and relabels
 * the hide item as unhide inside the vault. Both onCreateActionMode and onPrepareActionMode keep
 * the menu so clicks can swap the select all and select none items. Clicks are routed to the
 * gallery fragment, and action items other than the two selection toggles need a non-empty static
 * selection. Closing the mode cancels editing in the gallery, and in locked mode also pops the
 * fragment back stack.
 */
package com.zaldavio.vault.views;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.easytracker.Analytics;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.vault.mediahandlers.AlbumViewerFragment;

public class EditActionMode implements ActionMode.Callback {
    /**
     * Set by onCreateActionMode and onPrepareActionMode; the select toggles use it, so clicks
     * assume the mode has already been created.
     */
    private Menu mMenu;
    private final AlbumViewerFragment mGallery;
    private final boolean mIsLockedInEditMode;

    public EditActionMode(AlbumViewerFragment gallery, boolean isLockedInEditMode) {
        mGallery = gallery;
        mIsLockedInEditMode = isLockedInEditMode;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        if (id == R.id.select_all) {
            mGallery.selectAll();
            mMenu.findItem(R.id.select_all).setVisible(false);
            mMenu.findItem(R.id.select_none).setVisible(true);
            Analytics.trackEvent("ActionMode", "click", "select all", 0);
        }
        else if (id == R.id.select_none) {
            mGallery.selectNone();
            mMenu.findItem(R.id.select_all).setVisible(true);
            mMenu.findItem(R.id.select_none).setVisible(false);
            Analytics.trackEvent("ActionMode", "click", "select none", 0);
        }
        else if (AlbumViewerFragment.selectedItems.size() == 0) {
            Toast.makeText(mGallery.getActivity(), R.string.no_items_selected,
                    Toast.LENGTH_SHORT).show();
            handled = false;
        }
        else if (id == R.id.hide) {
            mGallery.buttonHideUnhideSelectedItems();
            Analytics.trackEvent("ActionMode", "click", "hide", 0);
        }
        else if (id == R.id.delete) {
            mGallery.buttonDeleteSelectedItems();
            Analytics.trackEvent("ActionMode", "click", "delete", 0);
        } else {
            // A selection exists but the id matches no item here, so the click is reported as not
            // handled.
            return false;
        }

        return handled;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mMenu = menu;

        MenuInflater inflater = mGallery.getActivity().getMenuInflater();

        if(mIsLockedInEditMode)
            inflater.inflate(R.menu.hide_action_menu, menu);
        else
            inflater.inflate(R.menu.edit_action_menu, menu);

        // Alter button for unhiding
        if(((MainActivity)mGallery.getActivity()).isVault()) {
            // The result of findItem is used directly, so both menu resources need an item with
            // the hide id.
            menu.findItem(R.id.hide).setTitle(R.string.unhide).setIcon(
                    R.drawable.ic_menu_unhide);
        }

        Analytics.trackEvent("ActionMode", "menu", "open", 0);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // A locked edit mode also leaves the screen when the user closes it, but not when the
        // fragment's onPause finishes it. The activity can be null once the fragment is detached.
        if(mIsLockedInEditMode && mGallery.isResumed())
        {
            Activity activity = mGallery.getActivity();
            if(activity != null)
                ((AppCompatActivity) activity).getSupportFragmentManager().popBackStackImmediate();
        }
        // Runs whether or not the back stack was popped.
        mGallery.cancelEditMediaItems();
        Analytics.trackEvent("ActionMode", "menu", "close", 0);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        mMenu = menu;
        return true;
    }
}
