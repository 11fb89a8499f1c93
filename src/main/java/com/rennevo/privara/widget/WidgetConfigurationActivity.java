/*
 * Configuration screen for a home-screen widget. It reads the widget id from the launching intent
 * and preloads a canceled result, then builds a preference screen whose type choices depend on
 * which concrete subclass was launched. When the server client has no stored hash, a background
 * task registers the app behind a progress dialog and reports failures through dialogs. The user
 * keeps the current-location toggle or picks a place in SelectLocationActivity. The add button
 * writes the per-widget settings to the "prefs" file keyed by widget id, hands an update request
 * to PrivaraInformService, sets an OK result and closes.
 */
package com.rennevo.privara.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.rennevo.privara.data.SelectedLocation;
import com.rennevo.privara.server.PrivaraServer;
import com.rennevo.privara.server.errors.PrivaraError;
import com.rennevo.privara.service.PrivaraInformService;
import com.rennevo.privara.ui.MainScreen2;
import com.rennevo.privara.utils.CommonUtils;
import com.rennevo.privara.utils.GMGoogleAnalytics;
import com.rennevo.privara.utils.PreferencesManager;
import com.privara.client.R;

import org.json.JSONException;
import org.json.JSONObject;

import ru.privara.gmlog.GMLog;

public abstract class WidgetConfigurationActivity extends PreferenceActivity implements 
										Preference.OnPreferenceClickListener, 
										Preference.OnPreferenceChangeListener, 
										View.OnClickListener{
	
	private Context self = this;
	/**
	 * Dialog ids are passed to showDialog and resolved in onCreateDialog; they only need to differ
	 * from one another.
	 */
	private static final int BAD_SERIAL_DIALOG = 7;
    private static final int PROGRESS_DIALOG = 1;
    private static final int ERROR_DIALOG = 3;
    /**
     * These are the values stored under TYPE_ID_<widgetId> and sent to the update service as
     * TYPE_ID.
     */
    private static final String TYPE_LARGE="widgetLarge";
    private static final String TYPE_LARGE_MANY="widgetLargeMany";
    private static final String TYPE_SHORT="widgetShort";
	
	
	/**
	 * Request code for SelectLocationActivity, matched again in onActivityResult.
	 */
	private static final int ACTION_SET_PLACE = 1;

	/**
	 * Every per-widget key written in onClick ends with this id.
	 */
	private int mAppWidgetId;

	private CheckBoxPreference mMyLocationPref;
	private CheckBoxPreference mAlphaBackgroundPref;
	private Preference mLocationPref;
	private ListPreference mTypePref;	
	/**
	 * Text for the next progress or error dialog; onCreateDialog reads it, so it must be assigned
	 * before showDialog.
	 */
	private String mDialogMessage;
	private SelectedLocation mLocation;
	/**
	 * Set when the type list is removed; onClick then stores TYPE_SHORT whatever value the list
	 * preference holds.
	 */
	private boolean mSmallWidget=false;
	/**
	 * When true, confirming the error dialog also finishes the activity.
	 */
	private boolean mDialogErrorFinish = false;
	/**
	 * Kept so onDestroy can cancel a registration still in flight.
	 */
	private RegisterApplicationTask registerTask; 

	/**
	 * Set to false in onCreate; when true, the extras check and the id read are skipped and
	 * setupViews takes its short-type branch.
	 */
	private boolean isEdgeWidget;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		
		super.onCreate(savedInstanceState);		
		PreferencesManager.setContextLanguage(this);

		getWindow().setTitle(getResources().getString(R.string.widget_title));
				
		Bundle extras = getIntent().getExtras();
		isEdgeWidget = false;
		
		// Without extras there is no widget id to configure, so the activity ends before anything
		// is set up.
		if(extras == null && !isEdgeWidget){
			// Fatal error if no extras!
			GMLog.send_e("PrivaraWidget", "NULL extras for WidgetConfigurationActivity");							
			finish();
			return;
		}
		
		if(!isEdgeWidget){
			// If the extra is absent, the id becomes INVALID_APPWIDGET_ID, and that value then
			// appears in every key and extra below.
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		GMLog.send_d("PrivaraWidgetSetup", "Setup widget " + mAppWidgetId);
		
		// Set canceled result to finish activity 
		Intent resultValue = new Intent();
        // The host drops the widget when the activity ends with RESULT_CANCELED. Only onClick
        // replaces this with RESULT_OK, so backing out or finishing from the error dialog leaves
        // the widget unplaced.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_CANCELED, resultValue);      
        
        setupViews();
		
		PrivaraServer.initialize(this, "1.1.6");
		
		// Registration runs only when no hash is stored; otherwise the screen is usable at once.
		if (!PrivaraServer.isHashPresent())
		{
			registerTask = new RegisterApplicationTask();
			registerTask.execute();
		}
			
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		if (registerTask != null)
			registerTask.cancel(true);	
	}
		
	
	/**
	 * Calls PrivaraServer.registerApp off the main thread and returns 0 on success or the
	 * PrivaraError code. onPostExecute then picks a dialog on the main thread.
	 */
	private class RegisterApplicationTask extends AsyncTask <Void,Void, Integer>{

		@Override
		protected void onPreExecute()
		{
				// The progress dialog is non-cancelable, so the screen stays blocked until
				// onPostExecute removes it.
				showProgressDialog(getString(R.string.main_registerapp));
		}
				
		@Override
		protected Integer doInBackground(Void... params) {
			try
			{
				PrivaraServer.registerApp();
			}
			catch (PrivaraError err)
			{
				err.printStackTrace();
				// The code is returned rather than rethrown, so the main thread decides which
				// dialog to show.
				return err.getErrorCode();
			}
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer errorCode)
		{
			// The progress dialog is removed before the outcome is examined.
			removeDialog(PROGRESS_DIALOG);
			if (isCancelled())
				return;
			
			if (errorCode != 0){
				
				//BadSerial - show dialog
				if (errorCode == 6 || errorCode == 1)
				{					
					showDialog(BAD_SERIAL_DIALOG);
				}
				else
				{
					String errorMessage;
					// On first launch the message only says internet is needed. Later failures
					// show the generic registration error, a space, and the text CommonUtils maps
					// from the code.
					if (PreferencesManager.isFirstLaunch())
					{
						errorMessage = getString(R.string.need_internet_for_start);
					}
					else
					{
												
						errorMessage = getString(R.string.main_registererror) + 
								" " + CommonUtils.mapErrorCode(errorCode, getResources());
					}					
					// Passing true makes OK finish the activity, keeping the canceled result from
					// onCreate.
					showErrorDialog(errorMessage, true);
				}
				
			}
		}
		
	}
	
	/**
	 * Inflates the preference XML and layout and looks up each preference by key, then tailors the
	 * type choice by concrete class. _21 hides the list and fixes TYPE_SHORT; _41 offers two large
	 * types and defaults to the first.
	 */
	private void setupViews() {
				addPreferencesFromResource(R.xml.widget_preferences);
				setContentView(R.layout.widget_preferences_view);
				mMyLocationPref = (CheckBoxPreference) findPreference("my_location_toggle_preference");
				mAlphaBackgroundPref = (CheckBoxPreference) findPreference("alpha_background_toggle_preference");
				mLocationPref = findPreference("location_preference");
				mTypePref = (ListPreference) findPreference("type_preference");
				
				// The current-location toggle starts on, so manual location entry stays disabled
				// until onPreferenceChange sees the toggle cleared.
				mMyLocationPref.setChecked(true);
				mLocationPref.setEnabled(false);
				mMyLocationPref.setOnPreferenceChangeListener(this);
				mLocationPref.setOnPreferenceClickListener(this);
				mAlphaBackgroundPref.setChecked(false);
				
				getPreferenceManager().getSharedPreferences().edit().putBoolean("alpha_background_toggle_preference", true).commit();
								
				Button submitButton = (Button) findViewById(R.id.buttonAddWidget);
				submitButton.setOnClickListener(this);
				
				Resources res = getResources();
				
				// Exact class comparison, so a further subclass of _21 or _41 matches neither
				// branch.
				if (this.getClass()==WidgetConfigurationActivity_21.class){
					CharSequence[] entryVals = {TYPE_SHORT};
					CharSequence[] entries = {res.getString(R.string.widget_short)};
			        PreferenceCategory preferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference("weather_view_category");
			        preferenceCategory.removePreference(mTypePref);
					getPreferenceManager().getSharedPreferences().edit().putString("type_preference", TYPE_SHORT).commit();
					// This makes onClick store TYPE_SHORT although the list is no longer on
					// screen.
					mSmallWidget=true;
				}
				else if (this.getClass()==WidgetConfigurationActivity_41.class){
					CharSequence[] entryVals = {TYPE_LARGE_MANY,TYPE_LARGE};
					CharSequence[] entries = {res.getString(R.string.widget_large_many), res.getString(R.string.widget_large)};
			        mTypePref.setEntries(entries);
			        mTypePref.setEntryValues(entryVals);
			        // Value, summary and stored value all start at the first entry,
			        // TYPE_LARGE_MANY, so the list shows a selection before the user touches it.
			        mTypePref.setValue(entryVals[0].toString());
			        mTypePref.setSummary(entries[0]);
					getPreferenceManager().getSharedPreferences().edit().putString("type_preference", entryVals[0].toString()).commit();
					
					// Only this branch listens for type changes; onPreferenceChange refreshes the
					// summary.
					mTypePref.setOnPreferenceChangeListener(this);
				}
				else if (isEdgeWidget) {
					PreferenceCategory preferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference("weather_view_category");
				    preferenceCategory.removePreference(mTypePref);
					getPreferenceManager().getSharedPreferences().edit().putString("type_preference", TYPE_SHORT).commit();
					mSmallWidget=true;
				}
			}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The key is compared ignoring case. Returning false lets the framework's own click
		// handling continue.
		if (preference.getKey().equalsIgnoreCase("location_preference"))
		{
			// show activity for location
			Intent selectLocationIntent = new Intent(this, SelectLocationActivity.class);
			startActivityForResult(selectLocationIntent, ACTION_SET_PLACE);
		}		
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Canceled or unrelated results leave mLocation unchanged.
		if (requestCode == ACTION_SET_PLACE && resultCode == RESULT_OK)
		{
			// LOCATION_DATA holds a JSON string that is decoded into a SelectedLocation.
			String encodedLocation = data.getStringExtra("LOCATION_DATA");
			mLocation = new SelectedLocation();
			try {
				mLocation.decode(new JSONObject(encodedLocation));
			} catch (JSONException e) {
				e.printStackTrace();
				// On a parse failure any earlier choice is discarded as well, so onClick refuses
				// to save while the toggle is off.
				mLocation = null;
			}
			if (mLocation != null)
				mLocationPref.setSummary(mLocation.getLocationName());
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true lets the preference keep the new value; returning false at the end
		// rejects changes to any other preference.
		if (preference.getKey().equalsIgnoreCase("my_location_toggle_preference"))
		{
			boolean value = (Boolean)newValue;
			// Toggle on means current location, so the manual entry is disabled; toggle off
			// enables it.
			if (value)
			{
				mLocationPref.setEnabled(false);
			}	
			else{
				mLocationPref.setEnabled(true);
			}
			self.getSharedPreferences("prefs", MODE_PRIVATE)
				.edit()
				.putBoolean("alpha_background_toggle_preference", value)
				.commit();
			
			return true;
		}
		else if (preference.getKey().equalsIgnoreCase("type_preference")){
			// The value is set before getEntry is read so the summary shows the label of the new
			// choice, not the old one.
			mTypePref.setValue((String)newValue );
			mTypePref.setSummary(mTypePref.getEntry());
			return true;
		}
		else
		{
			return false;
		}
		
	}


	@Override
	public void onClick(View v) {
		// Keys in this file carry the widget id as a suffix, so widget 42 gets LOCATION_ID_42,
		// LOCATION_NAME_42, TYPE_ID_42 and ALPHA_ID_42.
		SharedPreferences prefs = self.getSharedPreferences("prefs", MODE_PRIVATE);
		
		// These values, -1 and an empty name, stand for current location and are kept while the
		// toggle is checked.
		int locationId = -1;
		String locationName = "";
		
		
		if(!mMyLocationPref.isChecked()){
			// custom location selected
			if (mLocation == null)
			{
				Toast.makeText(this, getResources().getString(R.string.widget_selectlocationpoint), Toast.LENGTH_SHORT).show();
				// The activity stays open with the canceled result still set, so the user can pick
				// a place and press again.
				return;
			}
			locationId = mLocation.getLocationId();
			locationName = mLocation.getDisplayName();	
		}
		
		GMLog.send_d("PrivaraWidgetSetup", "Set location " + locationId + " for widget " + mAppWidgetId);
		
		
		prefs.edit().putInt("LOCATION_ID_" + mAppWidgetId, locationId).commit();	
		prefs.edit().putString("LOCATION_NAME_" + mAppWidgetId, locationName).commit();	
		
		String newType=mTypePref.getValue();
		// Forces the short type for the class whose type list was removed, whatever value the
		// hidden list holds.
		if (mSmallWidget)
			newType=TYPE_SHORT;
		 
		prefs.edit().putString("TYPE_ID_"+mAppWidgetId, newType).commit();
		
		
		prefs.edit().putBoolean("ALPHA_ID_"+mAppWidgetId, mAlphaBackgroundPref.isChecked()).commit();
		
		
		// Run service to update widget
		Intent updateIntent = new Intent(this, PrivaraInformService.class);						
		updateIntent.setAction("com.privara.widget.UPDATE_WIDGET");

		// Update type 3 is passed through to PrivaraInformService, which interprets it.
		updateIntent.putExtra("WIDGET_UPDATE_TYPE", PrivaraInformService.WIDGET_UPDATE_TYPE_REGISTER);
		// The service receives the widget id plus the same location, type and alpha values just
		// written to prefs.
		updateIntent.putExtra("WIDGET_ID", mAppWidgetId);	
		
		updateIntent.putExtra("LOCATION_ID", locationId);
		updateIntent.putExtra("LOCATION_NAME", locationName);
		
		
		
		updateIntent.putExtra("TYPE_ID", newType);
		updateIntent.putExtra("ALPHA",  mAlphaBackgroundPref.isChecked());
		
		PrivaraInformService.enqueueWork(this, updateIntent);
		
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // RESULT_OK replaces the canceled result, telling the host to keep the widget.
        setResult(RESULT_OK, resultValue);

        // One analytics event records whether the widget follows the device location or a fixed
        // place.
        if (mMyLocationPref.isChecked()) {
        	GMGoogleAnalytics.getInstance().sendGAUserAction(getResources().getString(R.string.Category_Widgets),
        			getResources().getString(R.string.Action_WidgetType), getResources().getString(R.string.Label_AutoLocation));
        } else {
        	GMGoogleAnalytics.getInstance().sendGAUserAction(getResources().getString(R.string.Category_Widgets),
        			getResources().getString(R.string.Action_WidgetType), getResources().getString(R.string.Label_SpecificLocation));
        }
        
        // The reported count adds one to the stored widget list's size, so two stored entries send
        // "3".
        GMGoogleAnalytics.getInstance().sendGAUserAction(getResources().getString(R.string.Category_Widgets),
    			getResources().getString(R.string.Action_WidgetsCount), String.valueOf(PreferencesManager.readWidgetDataArray().size() + 1));
        
        
		// Finishing comes last so the host receives the OK result set above.
		finish();
	}

	 @Override
	    protected Dialog onCreateDialog( int id)
	    { 
		 
	        // Runs the first time an id is shown. The dialog is then cached, which is why the show
	        // helpers call removeDialog first so a fresh message is used.
	        switch ( id)
	        {
	            case PROGRESS_DIALOG:
	            {
	                ProgressDialog dialog = new ProgressDialog( this);
	                dialog.setMessage(mDialogMessage);
	                dialog.setIndeterminate( true);
	                dialog.setCancelable( false);
	              
	                return dialog;
	            }
	            case ERROR_DIALOG:
	            {
	                AlertDialog.Builder builder = new AlertDialog.Builder( this);
	                builder.setTitle( R.string.dialog_location_error_title);
	                builder.setIcon( android.R.drawable.ic_dialog_alert);
	                builder.setMessage( mDialogMessage);
	              
	                builder.setPositiveButton( R.string.common_ok, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick( DialogInterface dialog, int which)
	                    {
	                       // OK closes the activity only when showErrorDialog was asked to.
	                       if (mDialogErrorFinish)
	                       {                    	   
	                    	   finish();
	                       }
	                    }
	                });
	                return builder.create();
	            }
	            case BAD_SERIAL_DIALOG:
	                return MainScreen2.createBadSerialDialog(this);
	            
	        }
	        // Unknown ids fall through to the framework's default.
	        return super.onCreateDialog( id);
	    }

	    private void showErrorDialog( String message, boolean finish)
	    {
	        mDialogMessage = message;
	        mDialogErrorFinish = finish;
	        // Dropping the cached instance forces onCreateDialog to rebuild it with the message
	        // just stored.
	        removeDialog( ERROR_DIALOG );
	        showDialog( ERROR_DIALOG );
	    }
	    
	    private void showProgressDialog( String message)
	    {
	        mDialogMessage = message;
	        removeDialog( PROGRESS_DIALOG );
	        showDialog(PROGRESS_DIALOG );
	    }

}
