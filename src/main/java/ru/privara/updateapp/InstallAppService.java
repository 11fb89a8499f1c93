package ru.privara.updateapp;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.io.File;

public class InstallAppService extends Service {

    private static final String LOG_TAG = "InstallAppService";
    private long mID = -1;
    private long lastModDate = 0;
    private BroadcastReceiver downloadReceiver;
    private String apkName;
    private DownloadManager downloadManager;

    public InstallAppService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "Установка приложения.");
        if (intent == null) {
            return START_NOT_STICKY;
        }
        NotificationManagerCompat.from(this).cancel(UpdateAppService.NOTIFY_ID);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return super.onStartCommand(intent, flags, startId);
        }

        if (mID != -1) {
            return super.onStartCommand(intent, flags, startId);
        }

        String apkPath = intent.getStringExtra(UpdateAppService.PARAM_APK_PATH);
        apkName = intent.getStringExtra(UpdateAppService.PARAM_APK_FILE_NAME);
        lastModDate = intent.getLongExtra(UpdateAppService.PARAM_LAST_MODIFIED_FILE_DATE, 0);

        if (apkName == null || apkPath == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        Uri uri = Uri.parse(apkPath + apkName);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDescription("Загрузка новой версии SkyCast");
        request.setTitle("Загрузка обновления");
        request.setMimeType("application/vnd.android.package-archive");
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, apkName);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            mID = downloadManager.enqueue(request);
            stopSelf();
        } else {
            mID = downloadManager.enqueue(request);
            downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (mID == id) {
                        // загрузка завершена; адрес файла есть только у успешной загрузки
                        Uri apkUri = downloadManager.getUriForDownloadedFile(mID);
                        if (apkUri != null) {
                            PreferenceManager.getDefaultSharedPreferences(context)
                                    .edit().putLong(UpdateAppService.PREF_KEY_LAST_MODIFIED_DATE, lastModDate).apply();
                        }
                        unregisterReceiver(downloadReceiver);
                        downloadReceiver = null;

                        if (apkUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                            Intent installIntent = new Intent(Intent.ACTION_VIEW);
                            // с Android 7 адрес file:// за пределы приложения не передаётся
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                installIntent.setDataAndType(
                                        apkUri,
                                        "application/vnd.android.package-archive"
                                );
                            } else {
                                installIntent.setDataAndType(
                                        Uri.fromFile(
                                                new File(
                                                        getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                                                                + "/" + apkName
                                                )
                                        ),
                                        "application/vnd.android.package-archive"
                                );
                            }
                            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(installIntent);
                        }
                        stopSelf();
                    }
                }
            };
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
