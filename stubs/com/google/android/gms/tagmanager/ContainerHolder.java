// Stand-in for Google Tag Manager of Google Play services (not served): holds the default container.
package com.google.android.gms.tagmanager;

public interface ContainerHolder {
    Container getContainer();
}
