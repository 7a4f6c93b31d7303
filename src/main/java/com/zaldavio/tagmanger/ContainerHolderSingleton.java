package com.zaldavio.tagmanger;

import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Holds the loaded Tag Manager container for TagManagerHelper. Null until the application has
 * loaded it.
 */
public class ContainerHolderSingleton {
    private static volatile ContainerHolder containerHolder;

    public static ContainerHolder getContainerHolder() {
        return containerHolder;
    }

    public static void setContainerHolder(ContainerHolder holder) {
        containerHolder = holder;
    }
}
