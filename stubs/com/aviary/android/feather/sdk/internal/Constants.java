// Stand-in for the Aviary photo editor SDK (discontinued, not served): the intent extras its editor reads.
package com.aviary.android.feather.sdk.internal;

public class Constants {
    /**
     * Intent extra: the Uri (file:// or content://) that the edited image is written to.
     */
    public static final String EXTRA_OUTPUT = "output";
}
