package ru.privara.updateapp;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class UpdateAppService extends IntentService {

    private static final String LOG_TAG = "UpdateAppSetvice";
    private static final String ACTION_CHECK_UPDATE = "action_check_update";
    private static final String ACTION_UPDATE_LATER = "action_update_later";
    private static final String ACTION_SKEEP_UPDATE = "action_skeep_update";
    public static final String PARAM_APK_PATH = "apk_path";
    public static final String PARAM_APK_FILE_NAME = "apk_file_name";
    public static final int NOTIFY_ID = 100;
    public static final String PARAM_LAST_MODIFIED_FILE_DATE = "last_modified_file_date";
    public static final String PREF_KEY_LAST_MODIFIED_DATE = "ru.privara.updateapp.key_last_modified_date";
    private static final String PARAM_RELEASE_NOTE_FILE_NAME = "release_note_file_name";
    private static final String ACTION_UPDATE_NOW = "action_update_now";

    public UpdateAppService() {
        super("UpdateAppService");
    }

    /**
     * Запуск проверки версии приложения
     */
    public static void checkUpdate(Context context, String apkPath, String apkFileName, String releaseNoteFileName) {
        Log.i(LOG_TAG, "Запуск проверки новой версии");

        Intent intent = new Intent(context, UpdateAppService.class);
        intent.setAction(ACTION_CHECK_UPDATE);
        intent.putExtra(PARAM_APK_FILE_NAME, apkFileName);
        intent.putExtra(PARAM_APK_PATH, apkPath);
        intent.putExtra(PARAM_RELEASE_NOTE_FILE_NAME, releaseNoteFileName);
        context.startService(intent);
    }

    /**
     * Получение имени файла для установки в систему, в зависимоти от pixel density
     *
     * @param context {@link Context}
     * @return {@link String}
     */
    public static String getApplicationFileName(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        String pixelDensity = "";
        String apkFileName = "PrivaraProTest";

        if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW) {
            pixelDensity = apkFileName + "-ldpi";
        } else if (metrics.densityDpi > DisplayMetrics.DENSITY_LOW && metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            pixelDensity = apkFileName + "-mdpi";
        } else if (metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM && metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            pixelDensity = apkFileName + "-hdpi";
        } else if (metrics.densityDpi > DisplayMetrics.DENSITY_HIGH && metrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
            pixelDensity = apkFileName + "-xhdpi";
        } else if (metrics.densityDpi > DisplayMetrics.DENSITY_XHIGH && metrics.densityDpi <= DisplayMetrics.DENSITY_XXHIGH) {
            pixelDensity = apkFileName + "-xxhdpi";
        } else if (metrics.densityDpi > DisplayMetrics.DENSITY_XXHIGH) {
            pixelDensity = apkFileName + "-xxxhdpi";
        }
        apkFileName = pixelDensity + ".apk";
        return apkFileName;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        Log.i(LOG_TAG, action);

        switch (action) {
            case ACTION_CHECK_UPDATE:
                handleCheckVersion(intent);
                break;
            case ACTION_UPDATE_LATER:
                NotificationManagerCompat.from(this).cancel(NOTIFY_ID);
                break;
            case ACTION_SKEEP_UPDATE:
                long lastModFileDate = intent.getLongExtra(PARAM_LAST_MODIFIED_FILE_DATE, 0);
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .edit().putLong(PREF_KEY_LAST_MODIFIED_DATE, lastModFileDate).apply();
                NotificationManagerCompat.from(this).cancel(NOTIFY_ID);
                break;
        }
    }

    /**
     * Проверка версии
     */
    private void handleCheckVersion(Intent intent) {
        Log.i(LOG_TAG, "handleCheckVersion");
        String apkPath = intent.getStringExtra(PARAM_APK_PATH);
        String apkFileName = intent.getStringExtra(PARAM_APK_FILE_NAME);

        if (apkFileName == null || apkPath == null) {
            Log.e(LOG_TAG, "Пустые параметры файла!");
            return;
        }

        ApkInfo apkInfo = getApkDate(apkPath + apkFileName);

        if (apkInfo.lastModifiedDate.getTime().getTime() == 0 || apkInfo.size == 0) {
            Log.e(LOG_TAG, "Не удалось получить данные о файле!");
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long lastDate = prefs.getLong(PREF_KEY_LAST_MODIFIED_DATE, 0);

        if (lastDate == 0) {
            Log.i(LOG_TAG, "first start");
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit().putLong(PREF_KEY_LAST_MODIFIED_DATE, apkInfo.lastModifiedDate.getTime().getTime()).apply();
            return;
        }

        if (lastDate == apkInfo.lastModifiedDate.getTime().getTime()) {
            // Установочный файл не изменился
            return;
        }

        String info = readReleaseNotes(apkPath + intent.getStringExtra(PARAM_RELEASE_NOTE_FILE_NAME));
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd-MM-yyyy", Locale.getDefault());
        String updateDate = String.format(Locale.getDefault(), "Версия от %s " +
                "(Размер: %.1f МБ)\n", sdf.format(apkInfo.lastModifiedDate.getTime()), apkInfo.size);
        String updateTitle = "Доступна новая версия";
        String msg = updateDate + info;

        Intent updateNowIntent = new Intent(this, InstallAppService.class);
        updateNowIntent.setAction(ACTION_UPDATE_NOW);
        updateNowIntent.putExtra(PARAM_APK_PATH, apkPath);
        updateNowIntent.putExtra(PARAM_APK_FILE_NAME, apkFileName);
        updateNowIntent.putExtra(PARAM_LAST_MODIFIED_FILE_DATE, apkInfo.lastModifiedDate.getTime().getTime());

        Intent skeepIntent = new Intent(this, UpdateAppService.class);
        skeepIntent.setAction(ACTION_SKEEP_UPDATE);
        skeepIntent.putExtra(PARAM_LAST_MODIFIED_FILE_DATE, apkInfo.lastModifiedDate.getTime().getTime());

        Intent laterIntent = new Intent(this, UpdateAppService.class);
        laterIntent.setAction(ACTION_UPDATE_LATER);

        PendingIntent installApkPendingIntent = PendingIntent.getService(this, 0, updateNowIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(getApplicationInfo().icon)
                .setTicker(updateTitle)
                .setAutoCancel(true)
                .setContentTitle(updateTitle)
                .setContentText(updateDate)
                .addAction(0, "Пропустить", PendingIntent.getService(this, 0, skeepIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                .addAction(0, "Позже", PendingIntent.getService(this, 0, laterIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                .addAction(0, "Обновить", installApkPendingIntent);

        builder.setContentIntent(installApkPendingIntent);

        Notification notification = new NotificationCompat.BigTextStyle(builder).bigText(msg).build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(NOTIFY_ID, notification);
    }

    class ApkInfo {
        Calendar lastModifiedDate;
        float size;
    }

    /**
     * Получить размер и дату изменения файла по url
     *
     * @param apkFileUrl - {@link String}
     * @return {@link ApkInfo}
     */
    private ApkInfo getApkDate(String apkFileUrl) {
        ApkInfo result = new ApkInfo();
        result.lastModifiedDate = Calendar.getInstance();
        result.lastModifiedDate.setTime(new Date(0));
        result.size = 0f;

        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            URL url = new URL(apkFileUrl);
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            http.setRequestMethod("HEAD");
            http.connect();

            long lm = http.getLastModified();
            if (lm == 0) {
                lm = http.getHeaderFieldDate("Date", 0);
            }
            result.lastModifiedDate.setTime(new Date(lm));
            result.size = http.getContentLength() / 1048576f;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Ошибка при получении информации по файлу apk.");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Чтение описания изменений с ресурса
     *
     * @return String
     */
    private String readReleaseNotes(String fileUrl) {
        String result = "";
        HttpURLConnection http = null;
        try {
            URL url = new URL(fileUrl);
            http = (HttpURLConnection) url.openConnection();
            http.setRequestMethod("GET");
            http.setDoInput(true);
            http.connect();

            InputStream inStream = http.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int c;
            while ((c = inStream.read()) != -1) {
                baos.write(c);
            }
            result += baos.toString();
            inStream.close();
            baos.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Ошибка при получении описания изменений");
            e.printStackTrace();
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
        return result;
    }
}
