package com.zaldavio.lightspeed;

/**
 * The flavour of this build. The PRO build is the one whose launcher lives in
 * com.wellenor.vaultypro.
 */
public final class BuildConfig {
    public static final Config.VERSION APP_VERSION = Config.VERSION.PRO;
}
