/*
 * Keeps an in-memory list of cached URLs, filled once from a small SQLite table by init, and
 * answers lookups by URL path. init must run before getCachedUrls, addCachedUrl or
 * removeCachedUrl, because all three lock on the list and it stays null until then. Adds and
 * removes change only the in-memory list; nothing in this class writes them back to the database.
 */
package ru.raltevio.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class RalteVioCacheManager {
    private static final boolean LOCAL_LOGV = false;
    private static final String TAG = "RalteVioCacheManager";
    private static final String WEBVIEW_CACHE = "webviewCache.db";
    /**
     * Shared by all callers and used as its own lock; the lookups and changes below synchronize on
     * it.
     */
    private static List<String> mCacheEntries;

    static class DbOpenHelper extends SQLiteOpenHelper {
        public static final String CREATRE_TABLE_CACHE = "CREATE TABLE raltevio_cache(_id INTEGER PRIMARY KEY AUTOINCREMENT ,url TEXT NOT NULL);";
        private static final int DATABASE_VERSION = 2;
        private static final String TABLE_CACHE = "raltevio_cache";

        public DbOpenHelper(Context context) {
            // A file with an older version triggers onUpgrade.
            super(context, RalteVioCacheManager.WEBVIEW_CACHE, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATRE_TABLE_CACHE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            // Upgrading from any older version discards every stored URL rather than migrating
            // them.
            db.execSQL("DROP TABLE IF EXISTS raltevio_cache");
            onCreate(db);
        }
    }

    private static List<String> loadCacheEntries(Context context) {
        List<String> entries = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase dataBase = null;
        try {
            // Opening for write creates the database file and its table on first use. The helper
            // serves only this one read, and the finally block closes it.
            dataBase = new DbOpenHelper(context).getWritableDatabase();
            cursor = dataBase.query(DbOpenHelper.TABLE_CACHE, new String[]{"url"}, null, null, null, null, null);
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop adds
            // nothing.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                entries.add(cursor.getString(0));
                cursor.moveToNext();
            }
        } catch (Throwable e) {
            // a broken cache database only means an empty cache
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (dataBase != null) {
                dataBase.close();
            }
        }
        // After a failure this holds the rows read before it, possibly none.
        return entries;
    }

    static void init(Context context) {
        mCacheEntries = loadCacheEntries(context);
    }

    static List<String> getCachedUrls(String url) {
        List<String> entries = new ArrayList<>();
        try {
            URL requestedUrl = new URL(url);
            String requestedPath = requestedUrl.getPath();
            synchronized (mCacheEntries) {
                for (String entry : mCacheEntries) {
                    try {
                        URL entryUrl = new URL(entry);
                        String entryPath = entryUrl.getPath();
                        if (requestedPath.equals(entryPath)) {
                            entries.add(entry);
                        }
                    } catch (MalformedURLException e) {
                        Log.d(TAG, "Malformed URL in cache entries.", e);
                    }
                }
            }
            return entries;
        } catch (MalformedURLException e) {
            Log.d(TAG, "Malformed URL passed to getCachedUrls()", e);
            return entries;
        }
    }

    static void addCachedUrl(String url) {
        synchronized (mCacheEntries) {
            // Keeps the list free of duplicates, so the single-occurrence remove in
            // removeCachedUrl clears a URL completely.
            if (!mCacheEntries.contains(url)) {
                mCacheEntries.add(url);
            }
        }
    }

    static void removeCachedUrl(String url) {
        synchronized (mCacheEntries) {
            mCacheEntries.remove(url);
        }
    }
}
