/*
 * Holds the string keys used to store and look up preferences, plus the two login-type codes;
 * nothing here reads or writes values itself. Most keys are package-private, so only classes in
 * this package can use them, and SlideshowSettingsActivity passes some to findPreference.
 * HELP_SELECT, IS_BACKUP_AUTHORIZED and UPSELL_CONTENT are public. Several constant names differ
 * from their key strings, so lookups must go through the constants rather than a guessed string.
 */
package com.zaldavio.settings;

public class VaultyPreferences {
    static final String VAULT_LOCATION = "vault_location";
    static final String PASSWORD_HASH = "password_hash";
    static final String VAULTS = "vaults";
    
    /**
     * Used only as a holder for its two distinct codes. VaultsSettingsActivity compares
     * Settings.getPasswordType against PIN to switch password fields to numeric input.
     */
    public class LoginTypes{
    	public static final int TEXT = 524289;
    	public static final int PIN = 524290;
    }
    
    /**
     * The annotation marks only PASSWORD; the keys declared after it are not deprecated.
     */
    @Deprecated static final String
        PASSWORD = "password";

    /**
     * Every name in this list shares the package-private static final modifiers. Names and strings
     * differ in places: SORT is "sort_string", APP_VERSION is "version" and DRIVE_ACCOUNT is
     * "drive_account_name".
     */
    static final String
        SCAN = "scan",
        VAULT_FOLDER_BEING_MOVED_TO = "vault_folder_being_moved_to",
        LAST_OPEN = "last_open",
        SET_PASS = "set_pass",
        TIMEOUT = "timeout",
        SECURITY_QUESTION = "security_question",
        SECURITY_ANSWER = "security_answer",
        SECURITY = "security",
        ABOUT = "about",
        APP_VERSION = "version",
        EMAIL_US = "email_us",
        MORE_APPS = "more_apps",
        REQUEST_FEATURE = "request_feature",
        LOGIN_TYPE = "login_type",
        FULLSCAN_REQUIRED = "fullscan_required",
        DO_FIRST_RUN_WIZARD = "do_first_run_wizard",
        HIDE_PASS = "hide_pass",
        SORT = "sort_string",
        WARN_CLEAN_MASTER_COUNT = "warn_clean_master_count",
        // ID of the collection for the current vault
        CURRENT_COLLECTION = "current_collection",
        MEDIA = "media",
        LAST_DRIVE_UPDATE = "last_drive_update",
        FILES_HAVE_GONE_MISSING = "files_have_gone_missing",
        // Account name used to log in to Drive
        DRIVE_ACCOUNT = "drive_account_name",
        DEFAULT_UNVAULT_MOUNT = "default_unvault_mount",
        PLAY_VIDEOS_IN_SLIDESHOW = "play_videos_in_slideshow",
        ASK_PASS_HIDING_ITEMS = "ask_pass_hiding_items";

    /**
     * Public, unlike most keys here, so classes outside this package can read it.
     */
    public static final String HELP_SELECT = "help_select";

    static final String
        SYNCED_SETTINGS_VERSION = "synced_settings_version",
        ENABLE_SETTINGS_SYNC = "enable_settings_sync";

    static final String
        // When syncing is required to be over wifi
        SYNC_REQUIRE_WIFI = "sync_require_wifi",
        // Whether syncing is logged out
        SYNC_LOGIN_OUT = "sync_login_out",
        // Start a sync
        SYNC_NOW = "sync_now",
        // Previous sync attempt raised one or more outstanding upload errors.
        SYNC_ERROR_OUTSTANDING_UPLOADS = "sync_error_outstanding_uploads",
        // Previous sync attempt raised one or more outstanding download errors.
        SYNC_ERROR_OUTSTANDING_DOWNLOADS = "sync_error_outstanding_downloads",
        // When syncing was last performed
        LAST_SYNC = "last_sync";

	// Indicates whether the user has permission to use the cloud backup
	// feature or not.
	public static final String IS_BACKUP_AUTHORIZED = "is_backup_authorized";
	static final String BACKUP_LIMIT = "backup_limit";
	static final String BACKUP_TRIAL_START_TIME = "backup_trial_start_time";
	static final String BACKUP_TRIAL_LENGTH = "backup_trial_length";
	static final String SUBSCRIPTION_SKU = "subscription_sku";
	static final String SYNC = "sync";
	static final String SHOW_ALL_ITEMS_ALBUM = "show_all_items_album";
	static final String NOTIFY_OF_ABANDONED_VAULTS = "notify_of_abandoned_vaults";
	static final String MONTHS_SUBSCRIBED = "months_subscribed";
	static final String SUBSCRIBED = "subscribed";
	static final String BACKUP_TRIAL_ENDLESS = "backup_trial_endless";
	static final String SUBSCRIPTION_DATE = "subscription_date";
	static final String TRIAL_UPGRADE = "trial_upgrade";
	public static final String UPSELL_CONTENT = "upsell_content";
	
	static final String LAST_INTERSTITIAL_TIME = "last_interstitial_time";
	/**
	 * Values are stored under this exact spelling, so the key string must stay as written.
	 */
	static final String TRIAL_EXPERATION = "trial_experation";
	static final String TRIAL_END_VIEW_DISMISSED = "trial_end_view_dismissed";
	
	// in app billing
	static final String KEY_TRANSACTIONS_RESTORED = "net.robotmedia.billing.transactionsRestored";

	// Album view preferences
	static final String ALBUM_THUMBNAILS = "album_thumbnails";

	static final String FIT_TO_SCREEN_SLIDESHOW = "fit_to_screen_slideshow";
	
	static final String SHOW_OLD_USER_BACKUP_SETUP_SCREEN = "show_old_user_backup_setup_screen";

	/**
	 * Clicking this entry in the slideshow screen bumps the synced settings version, and so does
	 * clicking USE_DEFAULT_MEDIA_PLAYER.
	 */
	static final String RANDOMIZE_SLIDESHOW = "randomize_slideshow";
	/**
	 * Stored string is "slideshow_speed" though the value is a duration: whole seconds from 1 to
	 * 15 as chosen in the slideshow dialog.
	 */
	static final String SLIDESHOW_SLIDE_DURATION = "slideshow_speed";
	static final String USE_DEFAULT_MEDIA_PLAYER = "use_default_media_player";

}
