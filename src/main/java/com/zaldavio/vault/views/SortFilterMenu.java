/*
 * Pop-up panel where the user picks a sort order, a media-type filter and list or grid layout.
 * Each constructor inflates the layout into this view and builds ViewHandles, which finds the
 * child buttons, tags each sort button with its SortType and wires every button to updateSort,
 * updateFilter or updateGridList. updateSort and updateGridList save the choice to Settings;
 * updateFilter keeps it in the filter field. All three then notify a registered listener, so
 * setSortFilterListener and registerListGridListener must be called before the user can tap a
 * button. The panel starts hidden, and show and hide fade it in and out while keeping the static
 * menuOpen flag in step.
 */
package com.zaldavio.vault.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;

public class SortFilterMenu extends RelativeLayout {

    public interface PostAnimation {
        public void run();
    }

    // Enumeration of sort types. To add a new sort type simply add a SortType here and create a sort button
    // with the proper tag.
    public enum SortType {
        /**
         * Each constant overrides toString, so converting a SortType to a string gives these
         * values instead of the constant name; setSort and the click handlers compare the enum
         * values themselves, not these strings.
         */
        DATE() {public String toString() { return "date_added";}},
        SIZE() {public String toString() { return "_sizer";}},
        TYPE() {public String toString() { return "mime_type";}},
        NAME() {public String toString() { return "title";}}
    }

    public enum ViewMode {
        LIST,
        GRID;
    }

    /**
     * Integer filter codes for setFilter, which maps NONE, IMAGES and VIDEOS to the matching radio
     * button and FILTER_ string; any other value is ignored.
     */
    public static final int NONE = 0;
    public static final int IMAGES = 1;
    public static final int VIDEOS = 2;

    /**
     * Filter values passed to OnSortFilterListener; "no filter" is passed as null, not as a
     * string.
     */
    public static final String FILTER_NONE = null;
    public static final String FILTER_IMAGE = "image";
    public static final String FILTER_VIDEO = "video";
    
    RelativeLayout mLayout;
    Context mContext;
    /**
     * Current filter, sent with every sort change by updateSort; it stays null until setFilter or
     * a filter tap changes it.
     */
    String filter = FILTER_NONE;

    /**
     * Field initializers here run before the constructor body and call the enclosing menu's
     * findViewById, so an instance may only be created after the layout has been inflated into the
     * menu, as setup does.
     */
    public class ViewHandles {
        public RadioGroup sortGroup = (RadioGroup)findViewById(R.id.sortGroup);
        public RadioGroup filterGroup = (RadioGroup)findViewById(R.id.filterGroup);
        public TextView gridViewButton = (TextView)findViewById(R.id.gridViewButton);
        public TextView listViewButton = (TextView)findViewById(R.id.listViewButton);
        public RadioButton fileNameButton = (RadioButton)findViewById(R.id.fileNameButton);
        public RadioButton typeButton;
        public RadioButton sizeButton;
        public RadioButton dateCreatedButton;
        public RadioButton filterOnlyImagesButton;
        public RadioButton filterOnlyVideosButton;
        public RadioButton noFilterButton;

        /**
         * Fixed set that setSort scans for a match; every entry must carry a SortType tag.
         */
        final RadioButton[] sortRadioButtons;
        
        public ViewHandles() {
            fileNameButton.setTag(SortType.NAME);

            typeButton = (RadioButton)findViewById(R.id.typeButton);
            typeButton.setTag(SortType.TYPE);

            sizeButton = (RadioButton)findViewById(R.id.sizeButton);
            sizeButton.setTag(SortType.SIZE);

            dateCreatedButton = (RadioButton)findViewById(R.id.dateButton);
            dateCreatedButton.setTag(SortType.DATE);
            
            filterOnlyImagesButton = (RadioButton)findViewById(R.id.showOnlyImagesButton);
            filterOnlyVideosButton = (RadioButton)findViewById(R.id.showOnlyVideosButton);
            noFilterButton = (RadioButton)findViewById(R.id.noFilterButton);

            sortRadioButtons = new RadioButton[] {
                    dateCreatedButton, sizeButton, typeButton, fileNameButton
            } ;
        
            // Must run last, because setupButtons reads the tags set above; an untagged button
            // would hand null to updateSort.
            setupButtons();
        }

        /**
         * The sort buttons are wired without a null check, so the layout must contain all four;
         * the view-mode and filter buttons are skipped if absent.
         */
        private final void setupButtons() {
            for (final RadioButton button : sortRadioButtons) {
                // The tag is read once here and captured by the listener, so changing a button's
                // tag later does not change what its click sends.
                final SortType sort = (SortType)button.getTag();
                button.setOnClickListener(new OnClickListener(){
                    public void onClick(View v) {
                        updateSort(sort);
                    }
                });
            }

            if (gridViewButton != null) {
                gridViewButton.setOnClickListener(new OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        updateGridList(ViewMode.GRID);
                    }
                    
                });
            }
            
            if (listViewButton != null) {
                listViewButton.setOnClickListener(new OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        updateGridList(ViewMode.LIST);
                    }
                    
                });
            }
            
            if (noFilterButton != null) {
                noFilterButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        updateFilter(FILTER_NONE);
                    }
                    
                });
            }
            
            if (filterOnlyImagesButton != null) {
                filterOnlyImagesButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        updateFilter(FILTER_IMAGE);
                    }
                });
            }

            if (filterOnlyVideosButton != null) {
                filterOnlyVideosButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        updateFilter(FILTER_VIDEO);
                    }
                });
            }
        }

    }

    /**
     * Static, so every menu instance shares it: it is true from show() until hide() starts the
     * fade-out.
     */
    public static boolean menuOpen = false;
    public ViewHandles viewHandles;
    private ListGridListener listGridListener;
    private OnSortFilterListener onSortFilterListener;

    public interface ListGridListener {
        public void onListGridChanged(ViewMode mode);
    }
    public SortFilterMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    public SortFilterMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public SortFilterMenu(Context context) {
        super(context);
        setup(context);
    }

    /**
     * True while the fade-out runs, so a second hide() cannot restart the animation before the
     * view becomes GONE.
     */
    private boolean hiding = false;

    /**
     * Returns true only when it starts a fade-out, and false if the menu is already GONE or
     * already fading. The view stays VISIBLE until onAnimationEnd sets it GONE.
     */
    public boolean hide() {
        if (getVisibility() != View.GONE && !hiding) {
            hiding = true;
            menuOpen = false;
            Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation) {}
                
                @Override
                public void onAnimationRepeat(Animation animation) {}
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(View.GONE);
                    hiding = false;
                }
            });
            startAnimation(anim);

            return true;
        }
        return false;
    }

    public void registerListGridListener(ListGridListener listGridListener) {
        this.listGridListener = listGridListener;
    }

    /**
     * Sets the checked filter radio button and the filter that a sort change passes on.
     * @param filter
     */
    public void setFilter(int filter) {
        switch (filter) {
        case NONE:
            viewHandles.filterGroup.check(viewHandles.noFilterButton.getId());
            this.filter = FILTER_NONE;
            break;
        case IMAGES:
            viewHandles.filterGroup.check(viewHandles.filterOnlyImagesButton.getId());
            this.filter = FILTER_IMAGE;
            break;
        case VIDEOS:
            viewHandles.filterGroup.check(viewHandles.filterOnlyVideosButton.getId());
            this.filter = FILTER_VIDEO;
            break;
        default:
            break;
        }
    }
    
    /**
     * Swaps the top drawable of the two buttons so only the active mode shows its selected icon;
     * both buttons must exist in the layout.
     */
    public void setGridView(boolean isViewModeGrid) {
        if (isViewModeGrid) {
            viewHandles.gridViewButton.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(R.drawable.ic_menu_grid_selected), null, null);
            viewHandles.listViewButton.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(R.drawable.ic_menu_list), null, null);    
        } else {
            viewHandles.gridViewButton.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(R.drawable.ic_menu_grid), null, null);
            viewHandles.listViewButton.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(R.drawable.ic_menu_list_selected), null, null);     
        }
    }
    
    /**
     * Sets the sort by radio button
     * @param sort
     */
    public void setSort(SortType sort) {
        // Stops at the first button whose tag equals sort. If none matches, for example with a
        // null sort, no button is checked and the group keeps its prior state.
        for (RadioButton button : viewHandles.sortRadioButtons) {
            if (button.getTag().equals(sort)) {
                viewHandles.sortGroup.check(button.getId());
                break;
            }
        }
    }

    /**
     * If the sorting options are hidden, unhide them.
     */
    public void show() {
        // While a fade-out is running the view is still VISIBLE, so a call here does nothing until
        // that fade-out ends.
        if (getVisibility() != View.VISIBLE) {
            menuOpen = true;
            // Made visible before the fade-in starts so the animation can be drawn.
            setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(View.VISIBLE);
                }
            });
            startAnimation(anim);
        }

    }

    public void setSortFilterListener(OnSortFilterListener listener) {
        onSortFilterListener = listener;
    }

    private void setup(Context context) {
        mContext = context;
        // Inflating with this as root attaches the layout's views to the menu itself and returns
        // the menu, which ViewHandles needs for its findViewById calls.
        mLayout = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.sorting_menu, this);
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        // Must follow the inflate and come before the calls below, which all go through
        // viewHandles.
        viewHandles = new ViewHandles();
        
        // Stays hidden until show() is called.
        setVisibility(View.GONE);
        
        // Seeds the controls from saved Settings and the activity's current filter code; these
        // calls set checked state, icons and the filter field without calling either listener.
        setGridView(Settings.getInGridMode());
        setSort(Settings.getSort());
        setFilter(MainActivity.filter);

        // Replaces the empty listener set above, so a tap on the menu's own area outside its
        // buttons hides it.
        setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                SortFilterMenu.this.hide();
            }
        });
    }
    
    /**
     * Changes only the filter and reuses the sort saved in Settings; the new filter is stored so a
     * later sort change sends it too.
     */
    void updateFilter(String mimeFilter) {
        filter = mimeFilter;
        onSortFilterListener.onFilterSortChanged(Settings.getSort(), mimeFilter);
    }

    /**
     * Settings is written first, then the listener is told, then the icons are updated;
     * registerListGridListener must have been called, or the call fails before the icons change.
     */
    void updateGridList(ViewMode viewMode) {
        Settings.setInGridMode((viewMode == ViewMode.GRID));
        listGridListener.onListGridChanged(viewMode);
        setGridView(viewMode == ViewMode.GRID);
    }
    
    /**
     * Settings is written before the listener runs. The filter field is set by updateFilter and
     * setFilter, so it matches the checked filter button.
     */
    void updateSort(SortType sortType) {
        Settings.setSort(sortType);
        onSortFilterListener.onFilterSortChanged(sortType, filter);
    }
}
