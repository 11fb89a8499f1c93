/*
 * Shows a settings screen of toggle buttons for language and for temperature, distance, speed and
 * pressure units, and saves the choices when the back key is pressed. setupViews must run before
 * initViews. It finds each button, tags it with the PreferencesManager constant it stands for, and
 * puts the buttons of each setting into their own ToggleButtonsGroup. initViews checks one button
 * per group from the stored settings. On back, the tag of each group's selected button is written
 * back through PreferencesManager, and the result intent carries DATA_CHANGED, which
 * onCheckedChanged sets whenever a button's checked state changes.
 */
package com.rennevo.privara.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rennevo.privara.server.PrivaraServer;
import com.rennevo.privara.utils.CommonUtils;
import com.rennevo.privara.utils.GMGoogleAnalytics;
import com.rennevo.privara.utils.PreferencesManager;
import com.rennevo.privara.utils.ToggleButtonsGroup;
import com.privara.client.R;

public class PreferencesActivity extends Activity implements CompoundButton.OnCheckedChangeListener{

	private ToggleButton mButtonLangEn;
	private ToggleButton mButtonLangRu;
	private ToggleButton mButtonLangUk;
	
	private ToggleButton mButtonTempCelsius;
	private ToggleButton mButtonTempFahrehneit;

	private ToggleButton mButtonDistMile;
	private ToggleButton mButtonDistKm;

	private ToggleButton mButtonSpeedKph;
	private ToggleButton mButtonSpeedMps;
	
	private ToggleButton mButtonPressureKPa;
	private ToggleButton mButtonPressureMmHg;
	
	/**
	 * One group per setting: 1 language, 2 temperature, 3 distance, 4 speed, 5 pressure. onKeyDown
	 * and saveData read each group by this numbering, so it must match the buttons added in
	 * setupViews.
	 */
	private ToggleButtonsGroup mButtonGroup1;
	private ToggleButtonsGroup mButtonGroup2;
	private ToggleButtonsGroup mButtonGroup3;
	private ToggleButtonsGroup mButtonGroup4;
	private ToggleButtonsGroup mButtonGroup5;
	
	private ImageView mImgLogo;
	/**
	 * Returned to the caller as DATA_CHANGED. It is set by onCheckedChanged and cleared in
	 * onCreate once the initial state has been applied.
	 */
	private boolean mDataChanged = false;

	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs before setContentView, so any language it applies to this context is in place when
		// the layout's strings are loaded.
		PreferencesManager.setContextLanguage(this);
		// Window features must be requested before setContentView; Android rejects the request
		// once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		// Create View
		setContentView(R.layout.preferences_view);
		setupViews();
		initViews();
		// initViews checks buttons after the groups' listeners are registered, so those calls can
		// reach onCheckedChanged; clearing the flag here keeps the start-up state from counting as
		// a change.
		mDataChanged = false;
		GMGoogleAnalytics.getInstance().sendGAScreen(getResources().getString(R.string.ScreenName_SettingsView));
	}

	private void setupViews() {

		// Buttons
		// fetch button
		mButtonLangEn = (ToggleButton) this.findViewById(R.id.toggleButtonEnglish);
		mButtonLangRu = (ToggleButton) this.findViewById(R.id.toggleButtonRussian);
		mButtonLangUk = (ToggleButton) this.findViewById(R.id.toggleButtonUkranian);
		// Each tag is the preference constant the button stands for. onKeyDown and saveData cast
		// the tag back to Integer and store it, so the tags must be int constants.
		mButtonLangEn.setTag(PreferencesManager.LANGUAGE_CODE_EN);	
		mButtonLangRu.setTag(PreferencesManager.LANGUAGE_CODE_RU);	
		mButtonLangUk.setTag(PreferencesManager.LANGUAGE_CODE_UK);	

		mButtonTempCelsius = (ToggleButton) this.findViewById(R.id.toggleButtonCelsius);
		mButtonTempFahrehneit = (ToggleButton)this.findViewById(R.id.toggleButtonFahrenheit);
		mButtonTempCelsius.setTag(PreferencesManager.TEMPERATURE_UNITS_CELSIUS);	
		mButtonTempFahrehneit.setTag(PreferencesManager.TEMPERATURE_UNITS_FAHRENHEIT);		
		
		mButtonDistMile = (ToggleButton)this.findViewById(R.id.toggleButtonMiles);
		mButtonDistKm = (ToggleButton)this.findViewById(R.id.toggleButtonKilometers);
		mButtonDistMile.setTag(PreferencesManager.DISTANCE_UNITS_MILES);	
		mButtonDistKm.setTag(PreferencesManager.DISTANCE_UNITS_KILOMETERS);				
		
		mButtonSpeedKph =  (ToggleButton)this.findViewById(R.id.toggleButtonKph);;
		mButtonSpeedMps = (ToggleButton)this.findViewById(R.id.toggleButtonMps);
		mButtonSpeedKph.setTag(PreferencesManager.SPEED_UNITS_KMH);	
		mButtonSpeedMps.setTag(PreferencesManager.SPEED_UNITS_MPS);				

		
		mButtonPressureKPa = (ToggleButton)this.findViewById(R.id.toggleButtonkPa);
		mButtonPressureMmHg = (ToggleButton)this.findViewById(R.id.toggleButtonmmHg);
		mButtonPressureKPa.setTag(PreferencesManager.PRESSURE_UNITS_KPA);	
		mButtonPressureMmHg.setTag(PreferencesManager.PRESSURE_UNITS_MMHG);			
		
		mButtonGroup1 = new ToggleButtonsGroup();
		mButtonGroup2 = new ToggleButtonsGroup();
		mButtonGroup3 = new ToggleButtonsGroup();
		mButtonGroup4 = new ToggleButtonsGroup();
		mButtonGroup5 = new ToggleButtonsGroup();
		
		mButtonGroup1.addButton(mButtonLangEn);
		mButtonGroup1.addButton(mButtonLangRu);
		mButtonGroup1.addButton(mButtonLangUk);
		
		mButtonGroup2.addButton(mButtonTempCelsius);
		mButtonGroup2.addButton(mButtonTempFahrehneit);
		
		mButtonGroup3.addButton(mButtonDistKm);
		mButtonGroup3.addButton(mButtonDistMile);
		
		mButtonGroup4.addButton(mButtonSpeedKph);
		mButtonGroup4.addButton(mButtonSpeedMps);

		mButtonGroup5.addButton(mButtonPressureKPa);
		mButtonGroup5.addButton(mButtonPressureMmHg);
		
		// This activity listens to all five groups; onCheckedChanged works on the button passed
		// in, not on the group.
		mButtonGroup1.setOnCheckedChangeListener(this);
		mButtonGroup2.setOnCheckedChangeListener(this);
		mButtonGroup3.setOnCheckedChangeListener(this);
		mButtonGroup4.setOnCheckedChangeListener(this);
		mButtonGroup5.setOnCheckedChangeListener(this);

		mImgLogo = (ImageView)findViewById(R.id.img_Logo);
		mImgLogo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The logo opens the URL from CommonUtils.getPrivaraUrl(-1) in whatever app
				// handles ACTION_VIEW for it.
				String linkUrl = CommonUtils.getPrivaraUrl(-1);
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setData(Uri.parse(linkUrl));
				startActivity(viewIntent);
			}
		});
		TextView tvVersion = (TextView)findViewById(R.id.tvVersionName);
		// The version label is a fixed string here, the same one PreferenceLogo shows.
		tvVersion.setText("1.1.6");
	}
	
	private void initViews(){
		// Only the language buttons are unchecked first; each of the other groups simply gets one
		// button checked below.
		mButtonLangEn.setChecked(false);
		mButtonLangRu.setChecked(false);
		mButtonLangUk.setChecked(false);
		
		int lngCode = PreferencesManager.getLanguageCode();
		switch(lngCode){
		case PreferencesManager.LANGUAGE_CODE_RU://Russian
			mButtonLangRu.setChecked(true);
			break;
		case PreferencesManager.LANGUAGE_CODE_UK://Ukranian
			mButtonLangUk.setChecked(true);
			break;
		case PreferencesManager.LANGUAGE_CODE_EN://English
		// Any language code other than Russian or Ukrainian, unknown ones included, selects
		// English.
		default:
			mButtonLangEn.setChecked(true);
			break;
		}

		int temperatureUnits = PreferencesManager.getTemperatureUnits();
		// Any value other than Celsius checks Fahrenheit; distance below likewise falls back to
		// miles, and pressure to kPa.
		if(temperatureUnits != PreferencesManager.TEMPERATURE_UNITS_CELSIUS)
			mButtonTempFahrehneit.setChecked(true);
		else
			mButtonTempCelsius.setChecked(true);
		
		int distanceUnits = PreferencesManager.getDistanceUnits();
		if(distanceUnits != PreferencesManager.DISTANCE_UNITS_KILOMETERS)
			mButtonDistMile.setChecked(true);
		else
			mButtonDistKm.setChecked(true);
		
		int speedUnits = PreferencesManager.getSpeedUnits();
		// An unknown speed code falls to the default branch and checks m/s, so each group ends
		// with a checked button for saveData to read.
		switch(speedUnits){
		case PreferencesManager.SPEED_UNITS_KMH:
			mButtonSpeedKph.setChecked(true);
			break;
		case PreferencesManager.SPEED_UNITS_MPS:
		default:
			mButtonSpeedMps.setChecked(true);
			break;
		}

		int pressureUnits = PreferencesManager.getPressureUnits();
		if(pressureUnits != PreferencesManager.PRESSURE_UNITS_MMHG)
			mButtonPressureKPa.setChecked(true);
		else
			mButtonPressureMmHg.setChecked(true);		
	}
	
	/**
	 * Only the back key saves. The language tag from group 1 is stored first and saveData runs
	 * after it, so the server language refresh inside saveData reads the language just stored.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Language and unit settings are saved on the UI thread before the result is set, so
        	// the caller sees the new ones at once.
        	int langID = (Integer)mButtonGroup1.getSelectedButton().getTag();
        	PreferencesManager.setLanguage(langID);
        	saveData();

        	Intent intent = new Intent();

			// True if any toggle changed after start-up, even if the user switched back: Celsius
			// to Fahrenheit and back to Celsius still reports true.
			intent.putExtra("DATA_CHANGED", mDataChanged);
			setResult(Activity.RESULT_OK, intent);

            finish();
        }
           
        // Every key, back included, is passed on to the superclass and its result returned.
        return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Saves the units of the selected buttons; it also refreshes the server language code from the
	 * saved language.
	 */
	private void saveData() {
    	// Each cast takes the int tag set in setupViews. Groups 2 to 5 map in order to
    	// temperature, distance, speed and pressure.
    	int temperatureUnits = (Integer)mButtonGroup2.getSelectedButton().getTag();
    	int distanceUnits = (Integer)mButtonGroup3.getSelectedButton().getTag();
    	int speedUnits = (Integer)mButtonGroup4.getSelectedButton().getTag();
    	int pressureUnits = (Integer)mButtonGroup5.getSelectedButton().getTag();

    	PreferencesManager.setTemperatureUnits(temperatureUnits);
    	PreferencesManager.setDistanceUnits(distanceUnits);
    	PreferencesManager.setSpeedUnits(speedUnits);
    	PreferencesManager.setPressureUnits(pressureUnits);	
    	
    	// Runs after the unit setters; getLanguageForURL reads the language that onKeyDown stored
    	// just before this call.
    	PrivaraServer.setLanguageCode(PreferencesManager.getLanguageForURL());
    }

	/**
	 * Checked buttons get white text and unchecked ones black. Because this listener sits on every
	 * group, a toggle in any setting marks the data as changed.
	 */
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if(isChecked)
			button.setTextColor(Color.WHITE);
		else
			button.setTextColor(Color.BLACK);
		mDataChanged = true;
	}
}
