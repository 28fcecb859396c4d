/*
 * Shows two checkboxes backed by the shared preferences in mPrefs, both checked by default. The SD
 * card box writes its preference directly. The notification box hands the change to
 * NotificationRegistrationTask. Listeners are attached in onStart, after onCreateView has set the
 * initial checked states, so restoring the saved values does not trigger a write or a registration
 * request.
 */
package com.solrotix.radio.ui.overflow;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.solrotix.radio.R;
import com.solrotix.radio.io.NotificationRegistrationTask;
import com.solrotix.radio.ui.BaseFragment;

public class SettingsFragment extends BaseFragment {

    /**
     * Preference key for the SD card option.
     */
    public static final String SD_SETTING = "sd_setting";
    
    /**
     * Preference key the notification checkbox reads.
     */
    public static final String NOTIFICATION_SETTING = "notifications_enabled";
    
    private CheckBox mSdCardCheckbox;
    private CheckBox mNotificationsCheckbox;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        mSdCardCheckbox = (CheckBox)root.findViewById(R.id.sd_card_checkbox);
        // A missing preference counts as enabled, so a fresh install shows the box checked.
        mSdCardCheckbox.setChecked(mPrefs.getBoolean(SD_SETTING, true));
        
        mNotificationsCheckbox = (CheckBox) root.findViewById(R.id.notifications_checkbox);
        mNotificationsCheckbox.setChecked(mPrefs.getBoolean(NOTIFICATION_SETTING, true));
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the host call this fragment's options menu callbacks.
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // Attached here rather than in onCreateView, so the earlier setChecked calls do not fire
        // them.
        mSdCardCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor edit = mPrefs.edit();
                edit.putBoolean(SD_SETTING, isChecked);
                // commit writes synchronously, so the new value is stored before the callback
                // returns.
                edit.commit();
            }
        });
        
        mNotificationsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int alertLevel;
                // Checked means enable and unchecked means disable; the preference is not written
                // here.
                if (isChecked) {
                	alertLevel = NotificationRegistrationTask.ACTION_ENABLE;
                } else {
                	alertLevel = NotificationRegistrationTask.ACTION_DISABLE;
                }
                // The task stores the server's answer in the preference. Every toggle
                // starts a new task, passing UPDATE_PREFERENCE with the action.
                new NotificationRegistrationTask(getActivity()).execute(NotificationRegistrationTask.UPDATE_PREFERENCE, alertLevel);
            }
        });
        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
	public String getOmniTag() {
		return "settings";
	}
    
}
