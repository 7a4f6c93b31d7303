/*
 * Lets the user choose whether backup sync needs Wi-Fi, saves the choice, and continues to the
 * upgrade progress page. The radio group starts from the stored setting, and the save button reads
 * the selection back.
 */
package com.zaldavio.vault.welcome.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.data.Provider;
import com.zaldavio.vault.welcome.WelcomeActivity;

public class SyncSettingsFragment extends PageFragment {

    public static final String TAG = "SyncSettingsFragment";
    Button save;
    RadioGroup wifi;


    public static SyncSettingsFragment newInstance(int totalPages, int currentPage) {
        SyncSettingsFragment syncSettingsFragment = new SyncSettingsFragment();
        syncSettingsFragment.setArguments(buildBundle(R.string.online_backup, totalPages, currentPage, false));
        return syncSettingsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_sync_settings, container, false);
        wifi = (RadioGroup) view.findViewById(R.id.wifiOrMobile);
        // The group's second child is checked when Wi-Fi is already required. Otherwise the
        // layout's default selection stays.
        if(Settings.getSyncRequireWifi())
            ((RadioButton)wifi.getChildAt(1)).setChecked(true);
        save = (Button) view.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wi-Fi is required only when the wifiOnly button is the checked one.
                final boolean requireWifi = wifi.getCheckedRadioButtonId() == R.id.wifiOnly;
                // Saved on a separate thread; the change notification and the page step below
                // don't wait for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Settings.setSyncRequireWifi(requireWifi);
                    }
                }).start();
                // Notifies observers of the provider's content URI that its data changed.
                getActivity().getContentResolver().notifyChange(Provider.getContentUri(), null);
                ((WelcomeActivity) getActivity()).stepFragment(UpgradeProgressFragment.newInstance(totalPages),
                        "UpgradeProgressFragment");
            }
        });
        return view;
    }
}
