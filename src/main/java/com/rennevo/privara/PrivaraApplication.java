/*
 * Sets up app-wide state when the process starts: preferences first, then notifications, the saved
 * language and analytics. It also sends one analytics event per new app version. On configuration
 * changes it reapplies the saved language and calls the inform service's widget update.
 */
package com.rennevo.privara;

import android.app.Application;
import android.content.res.Configuration;

import com.rennevo.privara.service.PrivaraInformService;
import com.rennevo.privara.utils.GMGoogleAnalytics;
import com.rennevo.privara.utils.PreferencesManager;
import com.privara.client.R;

import ru.privara.gmlog.GMLog;
import ru.privara.gmnotifications.GMNotificationManager;

public class PrivaraApplication extends Application {
    private final String LOG_TAG = "PrivaraApplication";

    @Override
    public void onCreate() 
    {
    	// Runs first because every later step here reads or writes preferences through it.
    	PreferencesManager.initialize(this);
        GMNotificationManager.initializationManager(this, 1);
        PreferencesManager.loadLanguage();// init locale

        PreferencesManager.setContextLanguage(this);
        GMGoogleAnalytics.getInstance().initializeTracker("UA-00000000-0", this);

        final String preAppVersion = PreferencesManager.getPrevLaunchAppVersion();
        final String newAppVer = "1.1.6";
        // Example: a stored "1.1.5" sends the label "From_1.1.5", a blank stored value sends
        // "New", and a stored "1.1.6" sends nothing.
        if (newAppVer.equals(preAppVersion)==false)
        {
            // update
            GMGoogleAnalytics.getInstance().sendGAUserAction(getResources().getString(R.string.Category_AppVersion), newAppVer,
                    preAppVersion.trim().equals("")?"New":"From_"+preAppVersion);
        	// Saving the version after sending means the event fires only on the first launch of
        	// each new version.
        	PreferencesManager.writePrevLaunchAppVersion(newAppVer);
        }

        super.onCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        GMLog.send_i(LOG_TAG, "onConfigurationChanged");
    	PreferencesManager.setContextLanguage(this);
    	PrivaraInformService.updateAllWidget(this);
    }

}
