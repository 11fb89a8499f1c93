/*
 * Shows one stored notification's web page. The notification id comes from the intent extra
 * "notifID" and is looked up in GMNotificationManager; the activity closes when the id is absent
 * or unknown. It then sets the title, configures the WebView, loads the notification URL, marks
 * the notification read and saves the notification store.
 */
package com.rennevo.privara.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.privara.client.R;

import ru.privara.gmnotifications.GMNotificationManager;
import ru.privara.gmnotifications.content.GMNotification;

public class ActNotification extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_notification);

        Intent intent = getIntent();
        // -1 is the default for a missing extra and marks a start without an id.
        int notifID = intent.getIntExtra("notifID", -1);
        if (notifID == -1) {
            finish();
            return;
        }

        GMNotification notification = GMNotificationManager.getInstance().getNotifications()
                .getNotificationByID(notifID);
        // An id that is no longer in the store also closes the screen.
        if (notification == null) {
            finish();
            return;
        }

        //set Title
        setTitle(notification.getTitle());
        WebView wvContent = findViewById(R.id.wvNotification);

        WebSettings webSettings = wvContent.getSettings();
        // Cached content is used when present, even if stale; the network is used only when
        // nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);

        webSettings.setAllowFileAccess(true);

        if (android.os.Build.VERSION.SDK_INT >= 9) {
            wvContent.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        if (android.os.Build.VERSION.SDK_INT >= 7) {
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            // From API 19 the WebView manages its database path itself, so the path is set only on
            // older versions.
            if (android.os.Build.VERSION.SDK_INT < 19) {
                String databasePath = this.getCacheDir().getAbsolutePath();
                webSettings.setDatabasePath(databasePath);
            }
        }

        wvContent.loadUrl(notification.getUrl());
        // loadUrl returns before the page finishes, so the notification counts as read as soon as
        // loading starts.
        notification.setIsRead(true);
        GMNotificationManager.getInstance().saveNotification();
    }
}
