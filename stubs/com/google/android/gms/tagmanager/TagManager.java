// Stand-in for Google Tag Manager of Google Play services (not served): a load hands back a holder of
// the default container (isDefault() true), so every read takes the code's own default.
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;

public class TagManager {
    private static TagManager instance;

    private TagManager() {
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }

    /**
     * Nothing is fetched: the result is ready at once and holds the default container.
     */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        final Container container = new Container();
        ContainerHolder holder = new ContainerHolder() {
            @Override
            public Container getContainer() {
                return container;
            }
        };
        return new PendingResult<ContainerHolder>(holder);
    }
}
