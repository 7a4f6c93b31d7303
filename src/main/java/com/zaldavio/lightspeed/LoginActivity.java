/*
 * Entry screen that guards the vault with a password. Each onResume starts background scanners and
 * then either opens the main vault at once (first-run wizard pending or no password set) or builds
 * the login screen, whose PIN or text fragment calls back here once a password is checked. A
 * verified password sets the static isSetUp flag, records the last open time, starts MainActivity
 * for the chosen vault and finishes; other activities call checkSetUp to come back here when that
 * flag is unset, as it is in a fresh process. A wrong password opens the front camera and takes a
 * picture without preview, and PRO builds then open a finance web search for the typed text. A
 * forgotten password can be cleared by answering the security question, which restarts password
 * setup.
 */
package com.zaldavio.lightspeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.easytracker.AnalyticsTrackedAppCompatActivity;
import com.velrenix.SyncAdapter;
import com.github.droidfu.App;
import com.zaldavio.analytics.AnalyticsAppSpeed;
import com.zaldavio.camera.CameraHelper;
import com.zaldavio.camera.CameraPreview;
import com.zaldavio.password.PasswordFragment;
import com.zaldavio.password.PinPasswordFragment;
import com.zaldavio.password.TextPasswordFragment;
import com.zaldavio.settings.Settings;
import com.zaldavio.settings.VaultyPreferences;
import com.zaldavio.store.BillingController;
import com.zaldavio.vault.mediahandlers.MediaManager;
import com.zaldavio.vault.welcome.SetPasswordActivity;

public class LoginActivity extends AnalyticsTrackedAppCompatActivity implements PasswordFragment.PasswordFragmentListener {

    private boolean isCameraInitialized = false;
    private Camera mCamera;
    private CameraPreview mPreview;
    private PasswordFragment passwordFragment;

    private AlertDialog alertDialog;

    /**
     * Static, so it is shared by every activity in the process and starts false again in a new
     * process; only launchActivity sets it.
     */
    static boolean isSetUp = false;

    /**
     * On false the caller has already been finished and the login screen started, so the caller
     * should stop its own setup at once.
     */
    public static boolean checkSetUp(Activity activity) {
        if(!isSetUp) {
		     Toast.makeText(activity, R.string.toast_app_restarting, Toast.LENGTH_LONG).show();
		     activity.startActivity(new Intent(activity,LoginActivity.class));
		     activity.finish();
		     return false;
        }
        return true;
    }
    
    /**
     * Back never finishes this activity; it starts the launcher home screen in a new task instead.
     */
    @Override
    public void onBackPressed()
    {
        launchHome();
    }   

    /**
     * Runs only for configuration changes the activity handles itself; setupLogin inflates the
     * layout again and adds a fresh password fragment for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupLogin();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No UI is built here; preferences are loaded now so that onResume, which decides between
        // login and vault, reads current settings.
        super.onCreate(savedInstanceState);

        AnalyticsAppSpeed.startTiming(AnalyticsAppSpeed.KEY_LOGIN);
        MediaManager.initialize(this);
        BillingController.updateInventoryAsync(this);
        Settings.loadPreferences(getApplicationContext());
        // Settings sync runs on its own thread and is not awaited before login proceeds.
        new Thread(new Runnable() {
            public void run() {
                SyncAdapter.syncSettings(LoginActivity.this);
            }
        }).start();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	if(alertDialog != null) {
    		alertDialog.cancel();
    	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMainPasswordVerified() {
        // The main vault is opened through the shared collection id, while sub-vaults pass their
        // own id to the same launch path.
        launchActivity(Settings.MAIN_VAULT_COLLECTION_ID);
    }

    @Override
    public void onSubVaultPasswordVerified(int vaultId) {
        launchActivity(vaultId);
    }

    @Override
    public void onWrongPasswordEntered(final String wrongPassword) {
        // The first wrong entry opens the camera and waits 2000 ms before capturing, giving it
        // time to start; because isCameraInitialized then stays true, later entries capture with
        // no delay.
        setupCamera();
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BuildConfig.APP_VERSION == Config.VERSION.PRO) {
                    // In PRO builds the browser search opens only in the callback run after the
                    // picture step, with the wrong password URI-encoded into the query.
                    CameraHelper.takePictureNoPreview(LoginActivity.this, mCamera, new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/finance?q=" + Uri.encode(wrongPassword))));
                        }
                    });
                    Toast.makeText(LoginActivity.this, R.string.toast_fetching_stock, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LoginActivity.this, R.string.incorrect_password_entered, Toast.LENGTH_SHORT).show();
                    CameraHelper.takePictureNoPreview(LoginActivity.this, mCamera, null);
                }
            }
        }, isCameraInitialized ? 0 : 2000);
        // Set after posting, so only the first call in this activity's life gets the 2000 ms
        // delay.
        isCameraInitialized = true;
    }

    public void securityQuestion(View v) {
        String securityQuestion = Settings.getSecurityQuestion(this);
        // An empty question means none was set, and the user gets a toast instead of the reset
        // dialog.
        if(!securityQuestion.equals("")) {
            recoverPassword(securityQuestion);
        }else{
            Toast.makeText(v.getContext(), getString(R.string.not_set), Toast.LENGTH_LONG).show();
        }
    }

    private void doLogin()
    {
        // No password set means there is nothing to check, so the main vault opens directly.
        if(!Settings.isPasswordSet())    	
        {
			AnalyticsAppSpeed.cancelTiming(AnalyticsAppSpeed.KEY_LOGIN);
            launchActivity(Settings.MAIN_VAULT_COLLECTION_ID);
        } else {
			AnalyticsAppSpeed.cancelTiming(AnalyticsAppSpeed.KEY_LOGIN_NO_PASS);
            setupLogin();
        }
    }

    private void launchHome() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }
    
    /**
     * Builds the question and answer view in code, then shows a dialog whose button and Enter key
     * run the same check.
     */
    private void recoverPassword(final String question)
    {
        ScrollView secView = new ScrollView(this);
        LinearLayout lin = new LinearLayout(this);
        lin.setOrientation(LinearLayout.VERTICAL);
        TextView tv = new TextView(this);
        tv.setText(question);
        lin.addView(tv);
        final EditText et = new EditText(this);
        et.setHint(getString(R.string.walkthrough_enter_security_answer));
        lin.addView(et);
        secView.addView(lin);
        
        // A local class lets the button listener and the key listener share one check without
        // duplicating it.
        abstract class RunAffirmative
        {
        	abstract public void run(DialogInterface dialog);
        }
        
        final RunAffirmative runAffirmative = new RunAffirmative()
        {
        	@Override
        	public void run(DialogInterface dialog)
        	{
        	    // The answer matches case-insensitively; on success the password is cleared, the
        	    // first-run wizard flag is set, password setup starts and this screen finishes.
        	    if(et.getText().toString().equalsIgnoreCase(Settings.getSecurityAnswer()))
        	    {
        	        Settings.clearPassword();
        	        Settings.setDoFirstRunWizard(true);
        	        Toast.makeText(LoginActivity.this, getString(R.string.password_cleared), Toast.LENGTH_LONG).show();
        	        startActivity(new Intent(LoginActivity.this,SetPasswordActivity.class));
        	        finish();
        	    } else {
        	        Toast.makeText(LoginActivity.this, getString(R.string.walkthrough_security_answer_incorrect), Toast.LENGTH_LONG).show();   	        
        	    }
        	}
        };
        
        new AlertDialog.Builder(this)
        .setTitle(getString(R.string.reset_password))
        .setView(secView)
        .setPositiveButton(getString(R.string.reset_password), 
        		new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// AlertDialog buttons dismiss the dialog after their click, so a wrong
						// answer here closes it, while the Enter key path leaves it open for
						// another try.
						runAffirmative.run(dialog);
					}
				})
        .setNegativeButton(getString(R.string.cancel), 
        		new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

		    	boolean handled = false;
		    	// Only the key-down of Enter counts, so a single press checks the answer once
		    	// instead of on both down and up.
		    	if((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
		    		runAffirmative.run(dialog);
		    		handled = true;
				}
		    	return handled;
			}
		})
        .show();
    	
    }

    /**
     * Nulling the field lets setupCamera open the camera again after the activity resumes.
     */
    private void releaseCamera() {
        if (mCamera != null){
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Must run after the login layout is set, because the preview is added to its camera_preview
     * frame; it does nothing when the helper says the front camera covers the login screen, or
     * when a camera is already open.
     */
    private void setupCamera() {
        if(!CameraHelper.frontCameraObscuresLogin()) {
            if (mCamera == null) {
                mCamera = CameraHelper.openFrontFacingCameraGingerbread(this);
                if(mCamera != null) {
                    mPreview = new CameraPreview(this, mCamera);
                    FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
                    preview.addView(mPreview);
                }
            }
        }
    }

    private void setupLogin()
    {
        setContentView(R.layout.login);

        // The banner drawable is loaded off the UI thread and only set on the ImageView from the
        // UI thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                final Drawable banner = getResources().getDrawable(R.drawable.login_title);
                runOnUiThread(new Runnable() {
                    public void run() {
                        ImageView bannerView = (ImageView) findViewById(R.id.title);
                        bannerView.setImageDrawable(banner);
                    }
                });}
        },"image loader").start();

        int passwordType = Settings.getPasswordType(this);

        // Only PIN and TEXT types create a fragment; any other value leaves passwordFragment as it
        // was, which is null the first time.
        switch(passwordType) {
            case VaultyPreferences.LoginTypes.PIN:
                passwordFragment = new PinPasswordFragment();
                break;
            case VaultyPreferences.LoginTypes.TEXT:
                passwordFragment = new TextPasswordFragment();
                break;
        }

        getSupportFragmentManager().beginTransaction()
                .add(R.id.passwordFragmentHolder, passwordFragment)
                .commitAllowingStateLoss();

        // Long-pressing the title and tapping the forgot button both open the same
        // security-question flow.
        findViewById(R.id.title).setOnLongClickListener(new SecurityQuestionLongPressListener());
        findViewById(R.id.forgot_password_button).setOnClickListener(new SecurityQuestionOnClickListener());

        ((TextView)findViewById(R.id.version)).setText(App.getVersionName());
    }
    
    @Override
    protected void onPause() 
    {
    	super.onPause();
    	
        // The camera is released on every pause so it is not held while the screen is hidden.
        releaseCamera();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();

        // Runs on every resume, before deciding between the wizard path and login.
        Scanners.runScannersThreaded(getApplicationContext(), true);

        if(Settings.getDoFirstRunWizard()) {
			AnalyticsAppSpeed.startTiming(AnalyticsAppSpeed.KEY_START_SETUP);
			AnalyticsAppSpeed.cancelTiming(AnalyticsAppSpeed.KEY_LOGIN);
            launchActivity(Settings.MAIN_VAULT_COLLECTION_ID);
        } else {
            doLogin();
            // After login is set up, any gallery activity still referenced by MainActivity is
            // finished if it is alive.
            if(MainActivity.galleryActivity != null) {
                Activity galleryActivity = MainActivity.galleryActivity.get();
                if(galleryActivity != null) {
                    galleryActivity.finish();
                }
            }    	
        }
		// Stopped on both paths; when a vault launch has already finished the activity, it still
		// runs here.
		AnalyticsAppSpeed.stopTiming(this, AnalyticsAppSpeed.KEY_LOGIN);
    }
    
    /**
     * The one success exit of the login flow; package-private so subclasses can change what
     * happens after login while keeping the callbacks that call it.
     */
    void launchActivity(int vaultId)
    {
		AnalyticsAppSpeed.stopTiming(this, AnalyticsAppSpeed.KEY_LOGIN_NO_PASS);
		AnalyticsAppSpeed.startTiming(AnalyticsAppSpeed.KEY_MAIN);
        isSetUp = true;
        Settings.setLastOpen(getApplicationContext());
        MainActivity.startVault(this, vaultId);
        finish();
    }

    private class SecurityQuestionLongPressListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            securityQuestion(v);
            return true;
        }
    }

    private class SecurityQuestionOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            securityQuestion(v);
        }
    }
}
