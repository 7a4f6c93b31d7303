/*
 * Extends the Aviary editor activity so it can show an interstitial ad after the user finishes
 * editing. onCreate reads the show-ads flag from the launching intent and builds the ad only when
 * the flag is on. onPause calls Settings.setLastOpen and onResume calls Settings.logoutIfNeeded,
 * each before the superclass call.
 */
package com.zaldavio.aviaryfeather;

import android.os.Bundle;

import com.admob.AdMobHelper;
import com.aviary.android.feather.sdk.FeatherActivity;
import com.google.android.gms.ads.InterstitialAd;
import com.zaldavio.settings.Settings;

public class SecureFeatherActivity extends FeatherActivity {

	private boolean mShowAds = true;
	private InterstitialAd interstitial;
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		Bundle bundle = getIntent().getExtras();
		
		// Ads stay on by default, and only an explicit extra from the launching intent can turn
		// them off.
		if (bundle != null && bundle.containsKey(Constants.EXTRA_SHOW_ADS)) {
			mShowAds = bundle.getBoolean(Constants.EXTRA_SHOW_ADS);
		}

		if (mShowAds) {
			interstitial = AdMobHelper.getInterstitialAd(this,
					"ca-app-pub-0000000000000000/0000000000");
		}
	}
	
	// This method is a variation on the default FeatherActivity's implementation
	@Override
	public void onDoneClick() {
		super.onDoneClick();
		// The interstitial exists only when mShowAds was true in onCreate, and it is skipped if it
		// has not finished loading by the time Done is clicked.
		if (mShowAds && interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	@Override
	protected void onPause() {
		Settings.setLastOpen(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		Settings.logoutIfNeeded(this);
		super.onResume();
	}
}
