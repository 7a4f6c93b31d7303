/*
 * Builds AdMob ad requests and interstitial ads from fixed ad unit ids. getInterstitialAd creates
 * an interstitial for the given context and unit id and starts loading it with the request from
 * getAdRequest, so every interstitial shares the same test-device list.
 */
package com.admob;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdMobHelper {
    public static final String AdMobBannerUnitId = "YOUR_BANNER_AD_UNIT_ID";

    public static final String AdMobInterstitialUnitId_afterVideo = "YOUR_INTERSTITIAL_AFTER_VIDEO_AD_UNIT_ID";
    public static final String AdMobInterstitialUnitId_afterEdit = "YOUR_INTERSTITIAL_AFTER_EDIT_AD_UNIT_ID";

    /**
     * Builds an AdRequest.
     *
     * @return AdRequest
     */
    public static AdRequest getAdRequest() {
        // Each addTestDevice id marks a device whose requests get test ads, and the emulator
        // constant covers emulators. A new request is built on every call.
        return new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("EADE184C2D2B57970D17087E4A5FBDE2")
                .addTestDevice("51551E2511B71559A809EE38791067C1")
                .addTestDevice("1AFCE3588A9F92A3F2E8645F36A23C65")
                .addTestDevice("1AFCE3588A9F92A3F2E8645F36A23C65")
                .addTestDevice("0BA5FBD93609EB17D08C5703917BED5A")
                .addTestDevice("77106B3133AF9E5956833593A10E4D6D")
                .addTestDevice("1F019024698D85B8FEEB13804928A8E4")
                .addTestDevice("AC73AC9DD33483B7CEBD85AE50328F10")
                .build();
    }

    public static InterstitialAd getInterstitialAd(Context context, String adUnitId) {
        InterstitialAd interstitialAd;
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        // Load an ad request.
        interstitialAd.loadAd(AdMobHelper.getAdRequest());
        // Loading is asynchronous, so the returned ad may not be ready to show yet.
        return interstitialAd;
    }
}
