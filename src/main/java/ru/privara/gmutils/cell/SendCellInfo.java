package ru.privara.gmutils.cell;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import ru.privara.gmlog.GMLog;

class SendCellInfo implements Runnable {

    private static final String LOG_TAG = "SendCellInfo";
    private static final String LAST_SEND_CELL_FILE = "lastsendcell";
    private static final String CACHE_FILE_NAME = "cell_cache";

    private final GMCellInfo mCellInfo;
    private final String mCacheDir;
    private final String mFileDir;
    private final String mApplicationID;

    public SendCellInfo(GMCellInfo cell, String cacheDir, String fileDir, String applicationID) {
        mCellInfo = cell;
        mCacheDir = cacheDir;
        mFileDir = fileDir;
        mApplicationID = applicationID;
    }

    /**
     * Чтение строки из файла
     *
     * @param file {@link File} файл, из которого происходит чтение
     * @return {@link String} содержимое файла
     */
    private String readFile(File file) {
        String line = "";
        StringBuilder builder = new StringBuilder("");

        try {
            BufferedReader buf = new BufferedReader(new FileReader(file));

            while ((line = buf.readLine()) != null) {
                builder.append(line);
            }
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Сохранение строки в файл
     *
     * @param file {@link File} файл, куда писать
     * @param s    {@link String} записываемая строка
     */
    private void saveStringToFile(File file, String s) {
        try {
            if (s == null) {
                s = "";
            }
            BufferedWriter writer = new BufferedWriter(new FileWriter(file, false));
            writer.newLine();
            writer.write(s);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        if (!needSendCell()) {
            GMLog.send_i(LOG_TAG, "Данные не отправлены, т.к. перед этим отправлена такая же вышка.");
            return;
        }
        GMLog.send_i(LOG_TAG, "Сохранение новой вышки.");
        saveStringToFile(new File(mFileDir, LAST_SEND_CELL_FILE), SerializeObject.objectToString(mCellInfo));

        ArrayList<GMCellInfo> cache = new ArrayList<>();
        File file = new File(mCacheDir, CACHE_FILE_NAME);
        if (file.exists()) {
            String s = readFile(file);
            if (!s.equalsIgnoreCase("")) {
                Object object = SerializeObject.stringToObject(s);
                if (object instanceof ArrayList) {
                    cache = (ArrayList<GMCellInfo>) object;
                }
            }
        }
        GMLog.send_i(LOG_TAG, "Закешировано данных: %s", cache.size());

        cache.add(mCellInfo);

        // Отправка данных из кеша
        ArrayList<GMCellInfo> forCache = new ArrayList<>();
        for (GMCellInfo cellInfo : cache) {
            String url = String.format(
                    "https://api.skycast.example/mdata/?mnc=%s&mcc=%s&lac=%s&cellid=%s&lat=%s&lng=%s&asu=%s&appid=%s",
                    cellInfo.mnc, cellInfo.mcc, cellInfo.lac,
                    cellInfo.cellID, cellInfo.lat, cellInfo.lng,
                    cellInfo.asu, mApplicationID);
            GMLog.send_i(LOG_TAG, url);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setReadTimeout(1000);
                connection.setConnectTimeout(1000);
                connection.setRequestMethod("GET");
                connection.setUseCaches(false);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    GMLog.send_i(LOG_TAG, "Данные отправлены.");
                } else {
                    GMLog.send_i(LOG_TAG, "Ошибка при отправке данных.");
                    forCache.add(cellInfo);
                }
            } catch (Exception e) {
                forCache.add(cellInfo);
                e.printStackTrace();
                GMLog.send_e(LOG_TAG, e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        // Кеширование данных
        saveStringToFile(file, SerializeObject.objectToString(forCache));
    }

    private boolean needSendCell() {
        File file = new File(mFileDir, LAST_SEND_CELL_FILE);
        if (!file.exists()) {
            return true;
        }

        GMCellInfo cell = new GMCellInfo();
        String s = readFile(file);
        if (!s.equalsIgnoreCase("")) {
            Object object = SerializeObject.stringToObject(s);
            if (object instanceof GMCellInfo) {
                cell = (GMCellInfo) object;
            }
        }

        return !mCellInfo.equals(cell);

    }
}
