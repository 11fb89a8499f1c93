/*
 * Shows the settings as a PreferenceActivity built from R.xml.preference_main, with five list
 * preferences (temperature, distance, language, pressure and wind speed) plus one entry per valid
 * notification. onCreate loads the stored values from PreferencesManager into the lists. A shared
 * change listener writes each new choice straight back through PreferencesManager and updates the
 * list's summary. onResume refreshes the notification summaries, and onBackPressed returns
 * DATA_CHANGED to the caller and updates the server language code.
 */
package com.rennevo.privara.ui.preference;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;

import com.rennevo.privara.server.PrivaraServer;
import com.rennevo.privara.ui.ActNotification;
import com.rennevo.privara.utils.GMGoogleAnalytics;
import com.rennevo.privara.utils.PreferencesManager;
import com.privara.client.R;

import java.util.ArrayList;

import ru.privara.gmnotifications.GMNotificationManager;
import ru.privara.gmnotifications.content.GMNotification;
import ru.privara.gmnotifications.content.GMNotificationsList;

public class ActMainPreference extends PreferenceActivity{

	private final String LOG_TAG = "ActMainPreference";
	
	private ListPreference lpTemperatureUnit;
	private ListPreference lpDistanceUnit;
	private ListPreference lpLanguage;
	private ListPreference lpPressureUnit;
	private ListPreference lpWindSpeedUnits;
	/**
	 * Notification entries added by addNotifications, kept so that onResume can refresh their
	 * summaries.
	 */
	private ArrayList<Preference> mNotificationPreference;
	/**
	 * Set by the change listener on any list change and returned to the caller as DATA_CHANGED.
	 */
	private boolean isSettingsChange = false;
	
	
	/** Called when the activity is first created. */
	@Override
		protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_main);
		
		// Called right after the XML is loaded, so the notification entries join the same
		// preference screen.
		addNotifications();
		
		isSettingsChange = false;
		
		// One listener serves all five lists and tells them apart by key. It reads the lp fields
		// only when called, which is after they are assigned below.
		Preference.OnPreferenceChangeListener onListChanged = new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if(preference instanceof ListPreference){
					ListPreference list = (ListPreference)preference; 
					CharSequence[] arr = list.getEntries();
					String strBuf = (String)newValue;
					// The summary shows the entry label at the index of the new value; for
					// example, a value found at index 2 shows the third entry.
					list.setSummary(arr[list.findIndexOfValue(strBuf)]);
					
					isSettingsChange  = true;
					
					String prefKey = preference.getKey();
					// List values are numeric strings, and the parsed int is passed to the
					// PreferencesManager setter for the matching key.
					Integer val = Integer.parseInt(strBuf);
					
					if(prefKey.equals(lpTemperatureUnit.getKey())){
						PreferencesManager.setTemperatureUnits(val);
					}
					else if(prefKey.equals(lpDistanceUnit.getKey())){
						PreferencesManager.setDistanceUnits(val);
					}
					else if(prefKey.equals(lpLanguage.getKey())){
						PreferencesManager.setLanguage(val);
					}					
					else if(prefKey.equals(lpPressureUnit.getKey())){
						PreferencesManager.setPressureUnits(val);
					}
					else if(prefKey.equals(lpWindSpeedUnits.getKey())){
						PreferencesManager.setSpeedUnits(val);
					}															
				}
				
				// Returning true lets the ListPreference keep the new value as well.
				return true;
			}
		};  
		Resources res = getResources();
		lpTemperatureUnit = (ListPreference)findPreference(res.getString(R.string.pref_key_temperature));
		lpDistanceUnit = (ListPreference)findPreference(res.getString(R.string.pref_key_distance));
		lpLanguage = (ListPreference)findPreference(res.getString(R.string.pref_key_language));
		lpPressureUnit = (ListPreference)findPreference(res.getString(R.string.pref_key_pressure));
		lpWindSpeedUnits = (ListPreference)findPreference(res.getString(R.string.pref_key_windspeed));

		lpTemperatureUnit.setOnPreferenceChangeListener(onListChanged);
		lpDistanceUnit.setOnPreferenceChangeListener(onListChanged);
		lpLanguage.setOnPreferenceChangeListener(onListChanged);
		lpPressureUnit.setOnPreferenceChangeListener(onListChanged);
		lpWindSpeedUnits.setOnPreferenceChangeListener(onListChanged);

		// Values set here do not go through the change listener, so isSettingsChange stays false
		// after start-up.
		setListPreferenceValue(lpTemperatureUnit, String.valueOf(PreferencesManager.getTemperatureUnits()));
		setListPreferenceValue(lpDistanceUnit, String.valueOf(PreferencesManager.getDistanceUnits()));
		setListPreferenceValue(lpLanguage, String.valueOf(PreferencesManager.getLanguageCode()));
		setListPreferenceValue(lpPressureUnit, String.valueOf(PreferencesManager.getPressureUnits()));
		setListPreferenceValue(lpWindSpeedUnits, String.valueOf(PreferencesManager.getSpeedUnits()));
	
		getListView().setVerticalScrollBarEnabled(false);
		getListView().setPadding(0, 0, 0, 0);
        ((ViewGroup) getListView().getParent()).setPadding(0, 0, 0, 0);
		
		setTitle(R.string.activity_preference_name);

		GMGoogleAnalytics.getInstance().sendGAScreen(getResources().getString(R.string.ScreenName_SettingsView));
	}
	
	private void addNotifications(){
		mNotificationPreference = new ArrayList<Preference>();
		GMNotificationManager manager = GMNotificationManager.getInstance();
		GMNotificationsList notList = manager.getValidNotifications();
		if(notList.getNotificationList().size()>0){
			for(int i=0;i<notList.getNotificationList().size();i++){
				GMNotification notify = notList.getNotificationList().get(i);
				
				Preference pref = new Preference(this);
				// Notifications take orders 0 to n-1 and the spacer after them takes n; with two
				// notifications the orders are 0, 1 and 2.
				pref.setOrder(i);
				pref.setTitle(notify.getTitle());
				mNotificationPreference.add(pref);
				Intent intent = new Intent(this, ActNotification.class);
				// The notification ID travels in the notifID extra; ActNotification receives it,
				// and updateNotificationInfo reads it back from the same intent.
				intent.putExtra("notifID", notify.getID());
				pref.setIntent(intent);
				getPreferenceScreen().addPreference(pref);
			}
			Preference pref = new Preference(this);
			pref.setOrder(notList.getNotificationList().size());
			// A non-selectable spacer row placed after the notifications, added only when there is
			// at least one.
			pref.setLayoutResource(R.layout.preference_space);
			pref.setSelectable(false);
			getPreferenceScreen().addPreference(pref);
		}
	}
	
	private void setListPreferenceValue(ListPreference lp, String value){
		int index = lp.findIndexOfValue(value);
		// Expects the value to be one of the list's values; the summary is set to the entry label
		// at the same index.
		lp.setValueIndex(index);
		lp.setSummary(lp.getEntries()[index]);		
	}
	
	public void onBackPressed(){
		Intent intent = new Intent();
		intent.putExtra("DATA_CHANGED", isSettingsChange);
		// The result is set before super.onBackPressed finishes the activity, so it reaches the
		// caller.
		setResult(Activity.RESULT_OK, intent);
		
		// Refreshes the server language code from the stored language, which the listener may have
		// changed.
		PrivaraServer.setLanguageCode(PreferencesManager.getLanguageForURL());
		super.onBackPressed();
	}
	
	private void updateNotificationInfo(){
		for(Preference pref:mNotificationPreference){
			// -1 marks an entry without a notifID extra, and such an entry is left untouched.
			int notifID = pref.getIntent().getIntExtra("notifID", -1);
			if(notifID != -1){
				// Looks the ID up in getNotifications, not in the valid list used to build the
				// entries. An unread notification gets a fixed label; a read or missing one gets
				// an empty summary.
				GMNotificationsList list = GMNotificationManager.getInstance().getNotifications();
				GMNotification notify = list.getNotificationByID(notifID);
				if(notify!=null && !notify.isRead())
					pref.setSummary("Не прочитано");
				else
					pref.setSummary("");
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the screen comes back, for example after ActNotification, so the read
		// state shown is current.
		updateNotificationInfo();
	}
}
