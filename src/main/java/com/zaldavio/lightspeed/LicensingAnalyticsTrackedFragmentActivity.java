/*
 * In PRO builds, starts a low-priority background thread on creation that runs a Play licensing
 * check with a server-managed policy, whose stored responses are encrypted with a key built from
 * the package name and the device's ANDROID_ID. A denied or failed check shows dialog 1000, a
 * six-second countdown that offers the store page or closes the activity; when the timer ends it
 * is swapped for dialog 1001, which can be dismissed to keep using the app. Separately, an
 * IabHelper handed in through setIabHelper receives every activity result, so purchase flows
 * started from subclasses can complete.
 */
package com.zaldavio.lightspeed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.zaldavio.settings.Settings;
import com.zaldavio.store.BillingResultObserver;

public abstract class LicensingAnalyticsTrackedFragmentActivity extends AbstractBillingAppCompatActivity implements BillingResultObserver {

    // Licensing
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Shared by both dialog cases; the countdown timer retitles whatever this holds, so it must be
     * the dialog 1000 instance while that timer runs.
     */
    private Dialog licenseDialog;
    private LicenseChecker mChecker;
    private LicenseCheckerCallback mLicenseCheckerCallback;

    private IabHelper iabHelper;
    private static final String tag = "Vaulty-" + LicensingAnalyticsTrackedFragmentActivity.class.getSimpleName();

    /**
     * Seconds shown in the dialog 1000 title; reset to 6 each time that dialog is built and
     * lowered by one on each timer tick.
     */
    private int countDown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both return values are ignored, so these calls are made only for their side effects,
        // such as loading the default preferences early.
        PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Settings.getVaultyLocation(getBaseContext());

        //Licensed Paid Mode
        if (BuildConfig.APP_VERSION == Config.VERSION.PRO) {
            // The license setup reads ANDROID_ID and builds the checker off the UI thread, at
            // minimum priority so it yields to startup work.
            Thread temp = new Thread(new Runnable() {
                @Override
                public void run() {
                    checkLicense();
                }
            },"licensing");
            temp.setPriority(Thread.MIN_PRIORITY);
            temp.start();
        }
    }

    /**
     * The callback must be assigned before doCheck runs, because doCheck hands it to the checker;
     * checkLicense repeats the PRO test, so nothing happens in other builds.
     */
    private void checkLicense() {
        if (BuildConfig.APP_VERSION == Config.VERSION.PRO) {
            // Try to use more data here. ANDROID_ID is a single point of attack.
            String deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            // Library calls this when it's done.
            mLicenseCheckerCallback = new MyLicenseCheckerCallback();
            // Construct the LicenseChecker with a policy.
            mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId)), "YOUR_LICENSE_PUBLIC_KEY");
            doCheck();
        }
    }

    private void doCheck() {
        // Shows the title-bar progress indicator, then starts the asynchronous check; the library
        // reports back through mLicenseCheckerCallback.
        setProgressBarIndeterminateVisibility(true);
        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    /**
     * Each result returns early once the activity is finishing, so no dialog is shown on a closing
     * screen; a denial and an application error are treated alike, and on API levels below FROYO
     * they show nothing.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        @Override
        public void allow() {
            if (isFinishing()) return;
        }

        @Override
        public void dontAllow() {
            if (isFinishing()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                showDialog(1000);
        }

        @Override
        public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
            if (isFinishing()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                showDialog(1000);
        }
    }

    /**
     * The managed-dialog framework calls this once per id and reuses the built dialog on later
     * showDialog calls, so the countdown reset and the timer start only on first creation of
     * dialog 1000.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	
        switch(id) {
            case 1000:
                countDown = 6;
                licenseDialog = new AlertDialog.Builder(this)
                        .setTitle("Please Wait "+countDown+" Seconds")
                        .setMessage(R.string.unlicensed_dialog_body)
                        .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id="+getPackageName()));
                                startActivity(marketIntent);
                            }
                        })
                        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .create();
                
                // CountDownTimer ticks once at start and then about once a second: the title reads
                // 6 when built, becomes 5 on the first tick, and keeps dropping until onFinish at
                // about six seconds.
                new CountDownTimer(6000, 1000) {
                    // When time runs out the blocking dialog is always replaced by dialog 1001,
                    // whatever the user has done meanwhile.
                    public void onFinish() {
                        dismissDialog(1000);
                        showDialog(1001);
                    }
                    public void onTick(long millisUntilFinished) {
                        licenseDialog.setTitle("Please Wait "+(countDown-1)+" Seconds");
                        countDown--;
                    }
                }.start();
                break;
                
            // Unlike dialog 1000, neither the negative button nor cancelling closes the activity
            // here; both only dismiss the dialog.
            case 1001:
                licenseDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.unlicensed_dialog_title)
                    .setMessage(R.string.unlicensed_dialog_body)
                    .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id="+getPackageName()));
                            startActivity(marketIntent);
                        }
                    })
                    .setNegativeButton(R.string.continu, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    })
                    .create();
                break;
        }
        // Any other id builds nothing and returns whatever licenseDialog last held, or null if no
        // dialog was built yet.
        return licenseDialog;
    }

    @Override
    protected void onDestroy() {
        // mChecker stays null in non-PRO builds or if the licensing thread has not built it yet;
        // onDestroy releases the checker's connection to the licensing service.
        if (mChecker != null) mChecker.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // iabHelper is null until setIabHelper is called, so results arriving before then only
        // reach the superclass.
        if (iabHelper != null) {
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setIabHelper(IabHelper iabHelper) {
        // Replacing the helper means later activity results go only to the new one.
        this.iabHelper = iabHelper;
    }
}
