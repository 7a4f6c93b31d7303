package com.zaldavio.vault.views.util;

/**
 * Lets a caller ask whether a view can zoom out any further.
 */
public interface ZoomStateInterface {

    /**
     * @return true if this object's view is zoomed out all the way
     */
    boolean isZoomMin();
}
