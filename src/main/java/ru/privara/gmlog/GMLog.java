/*
 * Wraps android.util.Log with printf-style formatting and null-tolerant messages, and appends
 * timestamped lines to text files on external storage. Each send_ method passes the message
 * through checkMessage and formats it only when arguments are given, then hands it to the Log
 * level that matches its suffix. Both writeLogToFile overloads resolve the folder through
 * getLogFilePath on every call, open the target file in append mode, write one entry and close it.
 * All members are static and keep no state between calls.
 */
package ru.privara.gmlog;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GMLog {

    /* Интерфейс к классу Log.
     * Лог также может выводиться в файл gmlog.txt в папке
     * приложения на SD-карте. */

    private final static String LOG_FILE_NAME = "gmlog.txt";

    /* Вывод логов ошибок. */

    public static void send_e(String tag, String message,
                              Object... arguments) {
        // With no arguments the message is logged as is, so a literal percent sign such as "100%"
        // never reaches String.format; send_e("T", "n=%d", 3) logs "n=3". The same rule holds for
        // the four methods below.
        Log.e(tag, arguments.length > 0 ? String.format(checkMessage(message),
                arguments) : checkMessage(message));
    }

    /* Вывод простых системных логов. */

    public static void send_i(String tag, String message,
                              Object... arguments) {
        Log.i(tag, arguments.length > 0 ? String.format(checkMessage(message),
                arguments) : checkMessage(message));
    }

    /* Вывод дебажных логов. */

    public static void send_d(String tag, String message,
                              Object... arguments) {
        Log.d(tag, arguments.length > 0 ? String.format(checkMessage(message),
                arguments) : checkMessage(message));
    }

    /* Вывод логов отладки. */

    public static void send_v(String tag, String message,
                              Object... arguments) {
        Log.v(tag, arguments.length > 0 ? String.format(checkMessage(message),
                arguments) : checkMessage(message));
    }

    /* Вывод логов важной информации. */

    public static void send_w(String tag, String message,
                              Object... arguments) {
        Log.w(tag, arguments.length > 0 ? String.format(checkMessage(message),
                arguments) : checkMessage(message));
    }

    /* Формирование пути к лог файлу. */

    private static String getLogFilePath() {
        // The folder is the external storage root plus the package name of this class, that is
        // <root>/ru.privara.gmlog, and it is worked out again on each call.
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                GMLog.class.getPackage().getName();
        // Создаем папку приложения на SD-карте.
        File destination = new File(filePath);
        if (!destination.exists()) {
            // If the folder cannot be created, entries go straight into the storage root instead,
            // so the caller still gets a path to write to.
            if (!destination.mkdirs()) {
                filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }
        return filePath;
    }

    /* Вывод логов в файл с постановкой даты/времени. */

    @SuppressLint("SimpleDateFormat")
    public static void writeLogToFile(String message) {
        String filePath        = getLogFilePath();
        BufferedWriter writer  = null;
        // A new formatter per call means concurrent callers never share one; the pattern gives
        // day-month-year, 24-hour time and milliseconds, followed by ": " and the message.
        SimpleDateFormat sdf   = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS",
                                                      Locale.getDefault());
        try {
            File file = new File(filePath, LOG_FILE_NAME);
            // The true flag appends to an existing file and creates it when absent.
            writer    = new BufferedWriter(new FileWriter(file, true));
            String messageToWrite = sdf.format(new Date()) + ": " + message;
            // The line break is written before the entry, so the file begins with an empty line
            // and has no trailing newline after the last entry.
            writer.newLine();
            writer.write(messageToWrite);
        } catch (IOException e) {
            // Write failures are only printed; the caller is never told.
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // no-op
                }
            }
        }
    }

    /* Вывод логов в файл с постановкой даты/времени. */

    @SuppressLint("SimpleDateFormat")
    public static void writeLogToFile(String fileName, String message) {
        String filePath        = getLogFilePath();
        BufferedWriter writer  = null;
        SimpleDateFormat sdf   = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS",
                                                      Locale.getDefault());
        try {
            // fileName is taken relative to the same folder that getLogFilePath gives for the
            // default log file.
            File file = new File(filePath, fileName);
            writer    = new BufferedWriter(new FileWriter(file, true));
            String messageToWrite = sdf.format(new Date()) + ": " + message;
            writer.newLine();
            writer.write(messageToWrite);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // no-op
                }
            }
        }
    }

    /* Проверка на null. */

    private static String checkMessage(String message) {
        // A null message becomes an empty string so that Log and String.format always get non-null
        // text.
        String validMessage = message;
        if (validMessage == null) {
            validMessage = "";
        }
        return validMessage;
    }

}
