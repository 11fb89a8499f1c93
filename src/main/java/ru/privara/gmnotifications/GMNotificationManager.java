/*
 * Keeps a list of notifications in an XML file in app-private storage and refreshes it from a
 * server. initializationManager builds the single instance, which loads the stored list;
 * getInstance then hands it out. checkNotification starts a worker thread that downloads the XML,
 * parses it, copies read flags from the stored items, saves the result and posts a status message
 * to a handler. The handler clears the thread marker and, on success, calls every live listener.
 * The query methods filter the current list by today's date and read flag.
 */
package ru.privara.gmnotifications;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IntDef;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.MalformedChunkCodingException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.simpleframework.xml.core.Persister;

import ru.privara.gmlog.GMLog;
import ru.privara.gmnotifications.content.GMNotification;
import ru.privara.gmnotifications.content.GMNotificationsList;

public class GMNotificationManager {

    private final String LOG_TAG = "GMNotificationManager";

    /* Файл для хранения уведомлений. */

    private final String NOTIFICATION_FILE = "notifications.xml";

    /* URL для получения уведомлений. */

    private final String NOTIFICATION_URL =
            "https://notices.example/n/notice/check/android/@osVersion/@appType/@appVersion/@locale";

    /* Параметры. */

    private final String PARAM_OS_VERSION = "@osVersion";
    /**
     * Each placeholder in NOTIFICATION_URL is swapped for a device or app value in
     * generateRequestURL, where these strings are used as regular expressions.
     */
    private final String PARAM_APP_TYPE = "@appType";
    private final String PARAM_APP_VERSION = "@appVersion";
    private final String PARAM_LOCALE = "@locale";

    /**
     * Path segments sent for the two application types.
     */
    private final String TYPE_APP_LITE = "lite";
    private final String TYPE_APP_PRO = "pro";

    /* Константы, идентифицирующие тип приложения. */
    public static final int TYPE_LITE = 1;
    /**
     * Values accepted by ApplicationType; any other int sends an empty app-type segment.
     */
    public static final int TYPE_PRO = 2;

    /* Тип приложения. */
    @ApplicationType
    private int mTypeApp = TYPE_LITE;

    /**
     * CLASS retention keeps the annotation for lint checks of arguments only; nothing checks the
     * value at run time.
     */
    @Retention (RetentionPolicy.CLASS)
    @IntDef ({
            TYPE_LITE,
            TYPE_PRO,
    })
    public @interface ApplicationType {}

    /* Таймаут при обращении к серверу. */

    private final int REQUEST_TIMEOUT = 30;

    /**
     * Used for private file storage and the package lookup; the static instance keeps it reachable
     * for as long as the manager exists.
     */
    private Context mContext;

    /* Список оповещений. */

    private GMNotificationsList mNotifications;

    /* Список слушателей. */

    private ArrayList<WeakReference<OnNotificationUpdateListener>> mListeners;

    /* Класс для взаимодействия с потоком UI. */

    private Handler mHandler;

    /* Поток обращения к серверу. */

    private Thread mThread;

    /* Состояние обновления. */

    private final int UPDATE_STATE_OK = 0;
    /**
     * what codes of the message posted from the worker thread; only UPDATE_STATE_OK notifies
     * listeners.
     */
    private final int UPDATE_STATE_FAIL = 1;

    /* Менеджер для доступа к уведомлениям. */

    private static GMNotificationManager mNotificationManager;

    /* Получение единственного экземпляра менеджера. */

    public static GMNotificationManager getInstance() {
        // Returns null until initializationManager has run.
        return mNotificationManager;
    }

    /* Закрытый конструктор для того, чтобы приложение
     * обращалось к методам синглтона. */

    private GMNotificationManager(Context context, @ApplicationType int typeApp) {
        mContext = context;
        mListeners = new ArrayList<>();
        mTypeApp = typeApp;
        // Loading happens before any request, so the stored list, or an empty one, is in place as
        // soon as the instance exists.
        readNotifications();
        // The handler binds to the Looper of the thread that calls initializationManager, so that
        // thread needs a Looper, and this callback runs there rather than on the worker.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Clearing the marker on both outcomes lets the next checkNotification start a new
                // request.
                mThread = null;
                if (msg.what == UPDATE_STATE_OK) {
                    sendInfoToListener();
                }
                return true;
            }
        });
    }

    /* Метод инициализации. */

    public static void initializationManager(Context context, @ApplicationType int typeApp) {
        // Each call builds a fresh instance and rereads the file; listeners added to an earlier
        // instance are not carried over.
        mNotificationManager = new GMNotificationManager(context, typeApp);
    }

    /* Получение объекта с сообщениями. */

    public GMNotificationsList getNotifications() {
        return mNotifications;
    }

    /* Получение количества сообщений. */

    public int getCountNotifications() {
        // Counts every stored item, whether or not it is valid today or read.
        return mNotifications.getNotificationList().size();
    }

    /* Чтение сообщений из внутренней памяти. */

    private void readNotifications() {
        // Starting from an empty list means a missing or unreadable file leaves an empty list
        // rather than an unset field.
        mNotifications = new GMNotificationsList();
        Persister persister = new Persister();
        InputStream in = null;
        try {
            in = mContext.openFileInput(this.NOTIFICATION_FILE);
            mNotifications = persister.read(GMNotificationsList.class, in);
        } catch (FileNotFoundException e) {
            GMLog.send_e(LOG_TAG, "Не найден файл с уведомлениями.");
        } catch (Exception e) {
            GMLog.send_e(LOG_TAG, "Ошибка десериализации: " + e.getMessage());
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /* Сохранение сообщений в памяти нашего приложения. */

    public void saveNotification() {
        Persister persister = new Persister();
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces the previous file contents, so the file holds exactly the
            // current list.
            fos = mContext.openFileOutput(this.NOTIFICATION_FILE, Context.MODE_PRIVATE);
            persister.write(mNotifications, fos);
        } catch (FileNotFoundException e) {
            GMLog.send_e(LOG_TAG, "Не удалось создать файл с уведомлениями.");
        } catch (Exception e) {
            GMLog.send_e(LOG_TAG, "Ошибка при сохранении уведомлений: " + e.getMessage());
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }




    /* Добавление нового слушателя. */

    public void addOnNotificationUpdateListener(OnNotificationUpdateListener listener) {
        // Listeners are held weakly, so one not referenced elsewhere can be collected and is then
        // skipped; cleared references stay in the list.
        mListeners.add(new WeakReference<>(listener));
    }

    /* Отправка сообщений слушателям. */

    private void sendInfoToListener() {
        for (WeakReference<OnNotificationUpdateListener> listener : mListeners) {
            OnNotificationUpdateListener temp = listener.get();
            if (temp != null) {
                temp.onNotificationUpdated();
            }
        }
    }

    /* Проверка уведомлений с сервера. */

    public void checkNotification() {
        // Only one request runs at a time; a call while mThread is set is ignored, not queued.
        if (mThread != null) return;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadNotificationAndUpdate();
            }
        });
        mThread.start();
    }



    /* Загрузка уведомлений с сервера с сохранением признака прочтения. */

    private void loadNotificationAndUpdate() {
        String xml = requestData();

        // A network failure yields an empty string, which leaves the stored list untouched; the
        // failure message still clears mThread so that a later check can run.
        if (xml == null || xml.equals("")) {
            mHandler.sendEmptyMessage(UPDATE_STATE_FAIL);
            return;
        }

        Persister persister = new Persister();
        try {
            // Parsing happens before the current list is touched, so malformed XML leaves
            // mNotifications and the file unchanged.
            GMNotificationsList list = persister.read(GMNotificationsList.class, xml);
            // Read flags carry over by ID: if the stored list has ID 5 marked read and the server
            // returns IDs 5 and 7, item 5 stays read and 7 keeps the flag from the XML. Stored
            // items the server no longer returns are dropped.
            for (GMNotification item : list.getNotificationList()) {
                GMNotification temp = mNotifications.getNotificationByID(item.getID());
                if (temp != null) {
                    item.setIsRead(temp.isRead());
                }
            }
            // The whole list is swapped in one assignment from the worker thread, then written to
            // disk before listeners are told.
            mNotifications = list;
            saveNotification();
            mHandler.sendEmptyMessage(UPDATE_STATE_OK);
        } catch (Exception e) {
            GMLog.send_e(LOG_TAG, e.getMessage());
            mHandler.sendEmptyMessage(UPDATE_STATE_FAIL);
        }
    }

    /* Запрос данных. */

    private String requestData() {

        /* Устанавливаем тайм-аут. */

        HttpParams httpParameters = new BasicHttpParams();
        // 30 seconds becomes 30000 ms, applied both to connecting and to waiting for data on the
        // socket.
        int timeoutConnection = REQUEST_TIMEOUT * 1000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = REQUEST_TIMEOUT * 1000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        String urlString = generateRequestURL();
        GMLog.send_i(LOG_TAG, urlString);
        HttpGet httpGet = new HttpGet(urlString);

        String xml = "";
        try {
            HttpResponse response = httpClient.execute(httpGet);

            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            
            InputStream instream = response.getEntity().getContent();

            // The body is unzipped only when the Content-Encoding header says gzip, compared
            // without regard to case.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                GMLog.send_d("WeatherServer", "GZIP content");
                instream = new GZIPInputStream(instream);
            }

            Writer writer = new StringWriter();
            int readed = 0;
            // The body is read in 32768-character chunks and decoded as UTF-8 into one string.
            char[] buffer = new char[32 * 1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
                while (true) {
                    readed = reader.read(buffer);
                    if (readed == -1) break;
                    writer.write(buffer, 0, readed);
                }
                // xml is set only after the whole body is read, so a chunk-coding error or any
                // other exception leaves it empty, which loadNotificationAndUpdate treats as a
                // failed request.
                xml = writer.toString();
            } catch (MalformedChunkCodingException e) {
                e.printStackTrace();
            } finally {
                instream.close();
            }
        } catch (Exception e) {
            GMLog.send_e(LOG_TAG, e.getMessage());
        }

        // The full response body, possibly empty, goes to the info log.
        GMLog.send_i(LOG_TAG, xml);

        return xml;
    }

    /* Генерация URL для запроса. */

    private String generateRequestURL() {
        String url = new String(NOTIFICATION_URL);
        String appType = "";
        // A type other than the two constants leaves appType empty.
        switch (mTypeApp) {
            case TYPE_LITE:
                appType = TYPE_APP_LITE;
                break;
            case TYPE_PRO:
                appType = TYPE_APP_PRO;
                break;
        }

        String appVersion = "";

        try {
            PackageInfo pInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            // If the package lookup fails, appVersion stays empty.
            appVersion = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: SDK 21, the pro type, version 1.2 and language ru give a path ending in
        // android/21/pro/1.2/ru. If a replacement throws, later placeholders stay in the URL and
        // it is still returned.
        try {
            url = url.replaceAll(PARAM_OS_VERSION, String.valueOf(Build.VERSION.SDK_INT));
            url = url.replaceAll(PARAM_APP_TYPE, appType);
            url = url.replaceAll(PARAM_APP_VERSION, appVersion);
            url = url.replaceAll(PARAM_LOCALE, Locale.getDefault().getLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /* Получение списка валидных сообщений. */

    public GMNotificationsList getValidNotifications() {
        GMNotificationsList notifications = new GMNotificationsList();
        // now is set to midnight at the start of today in the default time zone.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.MILLISECOND, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.HOUR_OF_DAY, 0);
        for (GMNotification item : mNotifications.getNotificationList()) {
            // Both ends are inclusive and compared with midnight, not the current time: an item
            // posted at 10:00 today is left out until tomorrow, while one expiring at 00:00 today
            // is still included.
            if (now.getTimeInMillis() >= item.getPost().getTimeInMillis()
                    && now.getTimeInMillis() <= item.getExpiration().getTimeInMillis()) {
                notifications.add(item);
            }
        }
        return notifications;
    }

    /* Получение списка валидных непрочитанных сообщений. */

    public GMNotificationsList getValidUnreadedNotifications() {
        GMNotificationsList notifications = new GMNotificationsList();
        Calendar now = Calendar.getInstance();
        now.set(Calendar.MILLISECOND, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.HOUR_OF_DAY, 0);
        for (GMNotification item : mNotifications.getNotificationList()) {
            // Same date test as getValidNotifications, with read items also left out.
            if (now.getTimeInMillis() >= item.getPost().getTimeInMillis()
                && now.getTimeInMillis() <= item.getExpiration().getTimeInMillis()
                    && !item.isRead()) {
                notifications.add(item);
            }
        }
        return notifications;
    }

}
