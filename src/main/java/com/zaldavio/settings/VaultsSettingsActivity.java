/*
 * Lists the user's vaults and lets the user create, open, re-password, merge and delete them.
 * Tapping a row stores its tag in selectedVaultId and opens a context menu, and the chosen item
 * leads to a confirmation or password dialog. New passwords pass through verifyNewVaultPassword;
 * each change writes the vault map through Settings and then refreshes the adapter. Delete and
 * merge run on a background thread that walks the vault's items with a cursor, then removes the
 * vault's password entry. onResume closes the screen unless the main collection is current.
 */
package com.zaldavio.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.zaldavio.lightspeed.AbstractBillingAppCompatActivity;
import com.zaldavio.lightspeed.HideService;
import com.zaldavio.lightspeed.LoginActivity;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.views.VaultItem;
import com.zaldavio.settings.views.VaultsAdapter;
import com.zaldavio.store.Store;
import com.zaldavio.vault.data.ContentManager;
import com.zaldavio.vault.data.DatabaseHelper;
import com.zaldavio.vault.mediahandlers.MediaItem;
import com.zaldavio.vault.mediahandlers.MediaItemDetails;
import com.zaldavio.vault.views.UpsellDialogBuilder;
import com.zaldavio.vault.views.dialogs.StaticProgressDialog;

import java.util.ArrayList;

public class VaultsSettingsActivity extends AbstractBillingAppCompatActivity {

	/**
	 * Created in init_ before super.onCreate runs, so it exists before any later lifecycle step
	 * uses it.
	 */
	VaultsAdapter mVaultsAdapter;

	private ListView mListView;
	/**
	 * Vault id taken from the tag of the last tapped row; onContextItemSelected acts on it.
	 */
	int selectedVaultId;
	
	/**
	 * Handles taps on list rows; mOnClickListener below is attached directly to a row view after
	 * its menu has opened, and both lead to handleVaultClick.
	 */
	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			handleVaultClick(view);
		}
	};
	
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			handleVaultClick(view);
		}
	};
	/**
	 * False until the first onResume completes, so the access check is skipped right after
	 * creation.
	 */
	private boolean isResuming = false;
	/**
	 * When true, onPause skips recording the last-open time.
	 */
	private boolean loggingOut = false;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The main collection is excluded: any menu choice made while it is selected returns false
		// without acting.
		if (selectedVaultId == Settings.MAIN_VAULT_COLLECTION_ID){
			return false;
		}
		
		if (id == R.id.open){
			MainActivity.startVault(this, selectedVaultId);
		}else if (id == R.id.change_pass){
			showChangePasswordDialog(selectedVaultId);
		}else if (id == R.id.merge){
			showMergeVaultDialog(selectedVaultId);
		}else if (id == R.id.delete){
			showDeleteVaultDialog(selectedVaultId);
		}else{
			// Items not listed above return false so other handlers can process them.
			return false;
		}
		return true;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// init_ is called before super.onCreate, so the adapter is built before the base class's
    	// creation steps.
    	init_(savedInstanceState);
    	super.onCreate(savedInstanceState);
        if (!LoginActivity.checkSetUp(this)) {
        	return;
        }

        setContentView(R.layout.vaults_list);

        mListView = (ListView) findViewById(R.id.list_view);
        
        // The empty view is given to the adapter before the adapter is attached to the list.
        mVaultsAdapter.setEmptyView(findViewById(R.id.empty));
        mListView.setAdapter(mVaultsAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);

		// Both this button and the floating action button open the create dialog directly, without
		// the vault-count check in onOptionsItemSelected.
		findViewById(R.id.help_add_vault_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCreateVaultDialog();
			}
		});

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCreateVaultDialog();
			}
		});

        isResuming = false;
    }

	private void init_(Bundle savedInstanceState) {
		mVaultsAdapter = new VaultsAdapter(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// onBackPressed is invoked by hand only on releases before Eclair and only for a
		// non-repeated back press; the event still goes on to super.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR 
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.vaults_context_menu, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.vaults_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean outcome = false;
		if (item.getItemId() == R.id.add_vault) {
			// The upsell appears when getVaults already holds at least one entry and neither
			// purchase is owned. Example: one entry and no purchases shows the upsell, while an
			// empty map opens the create dialog.
			if (Settings.getVaults().size() >= 1
                        && !Store.hasUnlimitedVaults(this)
                        && !Store.hasBackupSubscription(this)) {
				UpsellDialogBuilder.getContinueDialog(this, null, "Vaults").show();
			} else {
				showCreateVaultDialog();
			}
			
			outcome = true;
		}

		// True only for add_vault; all other items report false.
		return outcome;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!loggingOut) {
			Settings.setLastOpen(getApplicationContext());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Vaults can only be managed from the default collection
		if (Settings.getCurrentCollectionId() != Settings.MAIN_VAULT_COLLECTION_ID) {
			// Marked as logging out so onPause skips the last-open time while the screen closes.
			loggingOut = true;
			finish();
			return;
		}
		if (isResuming) {
			// Later resumes re-check access to the main vault collection.
			loggingOut = Settings.checkVaultAccess(this, Settings.MAIN_VAULT_COLLECTION_ID);
		}
		
		// The empty view is reattached to the adapter on each resume.
		mVaultsAdapter.setEmptyView(findViewById(R.id.empty));
		Settings.setCurrentCollectionId(Settings.MAIN_VAULT_COLLECTION_ID);
		StaticProgressDialog.onResume(this);
		isResuming = true;
	}

	/**
	 * Adds the new vault under the lowest unused positive id in the adapter's map, saves the whole
	 * map through Settings.setVaultItems, then refreshes the adapter.
	 */
	private void createNewVault(String password) {
		SparseArray<VaultItem> vaults = mVaultsAdapter.getVaults();
		int nextAvailableVaultId = getNextAvailableVaultId(vaults);
		VaultItem vault = new VaultItem(nextAvailableVaultId, password);
		vaults.put(nextAvailableVaultId, vault);
		Settings.setVaultItems(vaults);
		mVaultsAdapter.refreshVaults();
		Toast.makeText(this, R.string.vaults_toast_created, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Linear search upward from 1 for the first id with no entry. With ids {1, 2, 4} it returns 3,
	 * and with an empty map it returns 1; 0 is never returned.
	 */
	private int getNextAvailableVaultId(SparseArray<VaultItem> vaults) {
		int vaultId = 1;
		while (vaults.get(vaultId) != null) {
			vaultId++;
		}
		return vaultId;
	}

	private EditText getPassEntryField() {
		final EditText et = new EditText(this);
		// PIN logins get a numeric keyboard; any other login type keeps the EditText's default
		// input type.
		if (Settings.getPasswordType(this) == VaultyPreferences.LoginTypes.PIN){
			et.setInputType(InputType.TYPE_CLASS_NUMBER);			
		}
		return et;
	}

	/**
	 * The tag must be an Integer vault id, or the cast fails. The view is registered only for the
	 * call that opens its context menu and unregistered right after, so it stops opening the menu
	 * on its own long press. It then gets mOnClickListener, so a later direct tap on it opens the
	 * menu again.
	 */
	private void handleVaultClick(View view) {
		selectedVaultId = (Integer)view.getTag();
		registerForContextMenu(view);
		openContextMenu(view);
		unregisterForContextMenu(view);
		view.setOnClickListener(mOnClickListener);
	}

	/**
	 * An invalid password dismisses the dialog, reopens an empty one and shows the error as a
	 * toast, so the user retries until the password passes or cancels.
	 */
	private void showChangePasswordDialog(final Integer id) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_set_password);
		final EditText et = getPassEntryField();
		builder.setView(et);
		builder.setPositiveButton(R.string.save,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String password = et.getText().toString();
						Integer errorId = verifyNewVaultPassword(password);
						if (errorId == null) {
							updateVaultPassword(password, id);
						} else {
							dialog.dismiss();
							showChangePasswordDialog(id);
							Toast.makeText(VaultsSettingsActivity.this, errorId, Toast.LENGTH_LONG).show();
						}
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		// Not shown while the activity is finishing.
		if (!isFinishing()) {
			builder.show();
		}
	}

	/**
	 * Same retry pattern as showChangePasswordDialog, but a valid password creates a new vault
	 * instead of updating an existing one.
	 */
	private void showCreateVaultDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_set_password);
		final EditText et = getPassEntryField();
		builder.setView(et);
		builder.setPositiveButton(R.string.save,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String password = et.getText().toString();
						Integer errorId = verifyNewVaultPassword(password);
						if (errorId == null) {
							createNewVault(password);
						} else {
							dialog.dismiss();
							showCreateVaultDialog();
							Toast.makeText(VaultsSettingsActivity.this, errorId, Toast.LENGTH_LONG).show();
						}
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		if (!isFinishing()) {
			builder.show();
		}
	}
	
	/**
	 * Only confirms; the actual work happens in deleteVaultAndItems on a background thread.
	 */
	private void showDeleteVaultDialog(final int vaultId){
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder .setTitle(R.string.vaults_dialog_delete_vault_title)
				.setMessage(R.string.vaults_dialog_delete_vault_message)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						deleteVaultAndItems(vaultId);
					}
				})
				.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
	
	/**
	 * Only confirms; mergeWithMainVault does the moving on a background thread.
	 */
	private void showMergeVaultDialog(final int vaultId){
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder .setTitle(R.string.vaults_dialog_merge_vault)
				.setMessage(R.string.vaults_dialog_merge_vault_message)
				.setPositiveButton(R.string.vaults_dialog_merge_vault, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mergeWithMainVault(vaultId);
					}
				})
				.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Stores the password under id in the Settings map, replacing any existing entry, then saves
	 * the whole map and refreshes the list.
	 */
	private void updateVaultPassword(String password, Integer id) {
		SparseArray<String> vaults = Settings.getVaults();
		vaults.put(id, password);
		Settings.setVaults(vaults);
		mVaultsAdapter.refreshVaults();
		Toast.makeText(this, R.string.vaults_toast_updated, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns the string resource id of the first rule that fails, or null when the password
	 * passes. A password fails if it is empty, if it contains a line break, or if Settings already
	 * maps it to a collection. Example: "a\nb" yields the line-break message.
	 */
	private Integer verifyNewVaultPassword(String password) {
		Integer errorId = null;

		if (password == null || password.length() == 0 || password.equals("") ) {			
			errorId = R.string.vaults_toast_cannot_empty_pass;
		} else if(password.contains("\n")){
			errorId = R.string.vaults_toast_cannot_contain_line_break;
		} else if (Settings.getCollectionIdFromPassword(password) != -1) {
			errorId = R.string.vaults_toast_cannot_same_pass;
		}

		return errorId;
	}
	
	/**
	 * Runs off the main thread. It reads every item of the vault into a list and deletes them
	 * through HideService with a progress dialog, then removes the vault's entry and refreshes the
	 * adapter. An empty vault skips the dialog and is removed at once.
	 */
	void deleteVaultAndItems(final int vaultId){
		new Thread(new Runnable() {
			@Override
			public void run() {
				//Delete the vault's items, then the vault
				ArrayList<MediaItemDetails> items = new ArrayList<MediaItemDetails>(10000);
				Cursor cursor = ContentManager.queryVault(VaultsSettingsActivity.this,
						null, vaultId, null, null);
				// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop below runs
				// zero times.
				cursor.moveToFirst();
				// Column indexes are resolved once and reused for every row.
				DatabaseHelper.MediaColumnIndex mediaCols =
						new DatabaseHelper.MediaColumnIndex(cursor);
				while (!cursor.isAfterLast()) {
					items.add(MediaItemDetails.getFromCursor(cursor, mediaCols));
					cursor.moveToNext();
				}
				if (!items.isEmpty()) {
					final StaticProgressDialog.ProgressDialogDetails progressDialog =
							StaticProgressDialog.build(true, R.string.deleting_item);
					String message = getString(R.string.deleting_n_items_from_vault);
					// The item count fills the message's placeholder, so 3 items shows 3.
					message = String.format(message, items.size());
					progressDialog.setMessage(message);

					HideService.deleteItems(VaultsSettingsActivity.this,
							getContentResolver(), items, progressDialog);
				}
				SparseArray<String> vaults = Settings.getVaults();
				vaults.remove(vaultId);
				Settings.setVaults(vaults);
				mVaultsAdapter.refreshVaults();
			}
        }).start();
	}
	
	/**
	 * On a background thread, moves each item of the vault into the main collection one row at a
	 * time, then closes the progress dialog and removes the vault's password entry. Items are
	 * reassigned, not deleted.
	 */
	void mergeWithMainVault(final Integer vaultId){
		new Thread(new Runnable() {
			@Override
			public void run() {
				final StaticProgressDialog.ProgressDialogDetails progressDialogDetails =
						StaticProgressDialog.build(false, R.string.vaults_dialog_merge).update();
				ContentResolver cr = getContentResolver();
				Cursor c = ContentManager.queryVault(VaultsSettingsActivity.this, null, vaultId, null, null);
				c.moveToFirst();
				DatabaseHelper.MediaColumnIndex cIndex = new DatabaseHelper.MediaColumnIndex(c);

				// The total is the row count while progress reports the cursor position, so a
				// vault of 5 items reports 0 through 4.
				progressDialogDetails.setTotal(c.getCount());
				while (!c.isAfterLast()) {
					MediaItem mi = new MediaItem(c, cIndex);
					mi.changeCollectionId(cr, Settings.MAIN_VAULT_COLLECTION_ID);
					progressDialogDetails.updateProgress(c.getPosition());
					c.moveToNext();
				}
				progressDialogDetails.close();
				SparseArray<String> vaults = Settings.getVaults();
				vaults.remove(vaultId);
				Settings.setVaults(vaults);
				mVaultsAdapter.refreshVaults();
			}
        }).start();
	}

    /**
     * Thin builder around an explicit intent for this activity. flags replaces any flags already
     * set. startForResult falls back to a plain start when the context is not an Activity, so no
     * result comes back in that case.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, VaultsSettingsActivity.class);
        }

        public Intent get() {
            return intent_;
        }

        public IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

    }
	
	/**
	 * Entry point for the builder, for example intent(context).flags(f).start().
	 */
	public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }
}
