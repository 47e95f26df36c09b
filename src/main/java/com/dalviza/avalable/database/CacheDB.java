/*
 * Keeps a string key-value cache in one SQLite table, one row per key, stamped with its write time
 * in milliseconds and a lifetime in minutes. setCache combines the two writers: it updates an
 * existing row and inserts only when no row matched. getCache returns null for rows it judges
 * stale. The database handle is opened lazily and shared by all methods, and the schema version
 * comes from a string resource, so raising it drops every cached row.
 */
package com.dalviza.avalable.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalviza.avalable.model.CacheModel;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.Log;

public class CacheDB extends SQLiteOpenHelper {
    public final static String TABLE_NAME = "CacheDB";
    public final static String KEY = "cache_key";
    public final static String VALUE = "cache_value";
    public final static String LATEST_UPDATE = "latest_update";
    public final static String CACHE_TIME = "cache_time";
    private final static String TAG = "CacheDB";
    private SQLiteDatabase DB;
    /**
     * These column positions stay -1 until toCacheModel reads its first row and are then reused,
     * which works because every query selects all columns of this one table.
     */
    private int IDX_KEY = -1;
    private int IDX_VALUE = -1;
    private int IDX_LATEST_UPDATE = -1;
    private int IDX_CACHE_TIME = -1;
    /**
     * Both fields are in milliseconds: cacheTime defaults to 5 * 60000 = 300000, unlike the
     * per-row CACHE_TIME column, which stores minutes.
     */
    private int oneMinute = 1000 * 60;
    private int cacheTime = oneMinute * 5;

    public CacheDB(Context context) {
        super(context, "CacheDB.db", null, Integer.valueOf(context.getString(R.string.database_version)));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(TABLE_NAME).append("(");
        sql.append(KEY).append(" TEXT PRIMARY KEY, ");
        sql.append(VALUE).append(" TEXT, ");
        sql.append(LATEST_UPDATE).append(" NUMBER, ");
        sql.append(CACHE_TIME).append(" INTEGER ");
        sql.append(")");
        db.execSQL(sql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public int getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(int cacheTime) {
        this.cacheTime = cacheTime;
    }

    public void openConnection() {
        if (DB == null || !DB.isOpen()) {
            DB = getWritableDatabase();
        }
    }

    public void closeConnection() {
        try {
            if (DB != null && DB.isOpen()) {
                DB.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the connection on first use, so callers need not call openConnection beforehand.
     */
    private SQLiteDatabase DB() {
        if (DB == null) {
            openConnection();
        }
        return DB;
    }

    public String getCacheValue(String key) {
        return getCacheValue(key, 0);
    }

    public String getCacheValue(String key, int timeout) {
        CacheModel model = getCache(key, timeout);
        return (model == null) ? null : model.getValue();
    }

    public CacheModel getCache(String key) {
        return getCache(key, 0);
    }

    public synchronized CacheModel getCache(String key, int timeout) {
        CacheModel model;
        Cursor cursor = null;
        try {
            StringBuilder sql = new StringBuilder("select * from ");
            sql.append(TABLE_NAME);
            sql.append(" where  ").append(KEY).append(" = ? ");
            cursor = DB().rawQuery(sql.toString(), new String[]{key});
            Log.i(TAG, "listNotification = " + cursor.getCount());
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                return null;
            }
            model = toCacheModel(cursor);
            // A timeout equal to CacheModel.UNLIMIT returns the row whatever its age. Any other
            // non-positive value falls through to the cacheTime field. The row's own CACHE_TIME is
            // not consulted here.
            if (timeout == CacheModel.UNLIMIT) {
                return model;
            }
            // a positive timeout is given in minutes
            if (timeout > 0 && System.currentTimeMillis() - model.getLatestUpdate() < oneMinute * timeout) {
                return model;
            }
            // This line is also reached after a positive timeout has run out, so the longer of the
            // two limits wins: with timeout 2 and a row 3 minutes old, 180000 is not under 120000
            // but is under 300000, so the row is still returned.
            return (System.currentTimeMillis() - model.getLatestUpdate() < cacheTime) ? model : null;
        } catch (Exception e) {
            // Any failure yields null, the same result as a missing key.
            Log.d(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private CacheModel toCacheModel(Cursor cursor) {
        if (IDX_KEY == -1) {
            IDX_KEY = cursor.getColumnIndex(KEY);
            IDX_VALUE = cursor.getColumnIndex(VALUE);
            IDX_LATEST_UPDATE = cursor.getColumnIndex(LATEST_UPDATE);
            IDX_CACHE_TIME = cursor.getColumnIndex(CACHE_TIME);
        }
        CacheModel item = new CacheModel();
        item.setKey(cursor.getString(IDX_KEY));
        item.setValue(cursor.getString(IDX_VALUE));
        item.setLatestUpdate(cursor.getLong(IDX_LATEST_UPDATE));
        item.setCacheTime(cursor.getInt(IDX_CACHE_TIME));
        return item;
    }

    public boolean saveCache(String key, String value) {
        return saveCache(key, value, 0);
    }

    public synchronized boolean saveCache(String key, String value, int cacheTime) {
        try {
            ContentValues values = new ContentValues();

            values.put(KEY, key);
            values.put(VALUE, value);
            values.put(LATEST_UPDATE, System.currentTimeMillis());
            // Zero and any negative value other than UNLIMIT are stored as 5.
            if (cacheTime <= 0 && cacheTime != CacheModel.UNLIMIT) {
                cacheTime = 5;  // default 5 minute
            }
            values.put(CACHE_TIME, cacheTime);
            // The key is the primary key, so inserting an existing key fails, insert returns -1
            // and the method returns false; setCache overwrites instead.
            return DB().insert(TABLE_NAME, null, values) != -1;
        } catch (Exception e) {
            Log.e(TAG, e);
        }
        return false;
    }

    public synchronized boolean setCache(String key, String value) {
        return setCache(key, value, 0);
    }

    public synchronized boolean setCache(String key, String value, int cacheTime) {
        // The insert runs only when the update changed no row, so an existing key is overwritten
        // rather than rejected.
        return updateCache(key, value, cacheTime) || saveCache(key, value, cacheTime);
    }

    public boolean updateCache(String key, String value) {
        return updateCache(key, value, 0);
    }

    public synchronized boolean updateCache(String key, String value, int cacheTime) {
        boolean result = false;

        try {
            ContentValues values = new ContentValues();
            values.put(VALUE, value);
            values.put(LATEST_UPDATE, System.currentTimeMillis());
            if (cacheTime <= 0 && cacheTime != CacheModel.UNLIMIT) {
                cacheTime = 5; // default 5 minute cache
            }
            values.put(CACHE_TIME, cacheTime);

            // describe condition
            String where = KEY + " = ?";
            String[] whereArgs = new String[]{key};

            // True only when a row with this key existed and was changed.
            result = DB().update(TABLE_NAME, values, where, whereArgs) > 0;
        } catch (Exception e) {
            Log.e(TAG, e);
        }
        return result;
    }

    public boolean clearCache(String key) {
        boolean result = false;
        try {
            result = DB().delete(TABLE_NAME, KEY + "= ?", new String[]{key}) > 0;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    public synchronized void clearTimeout() {
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM ").append(TABLE_NAME);
            // The upper-case CACHE_TIME literal still names the cache_time column, because SQLite
            // matches column names without regard to case. Rows whose lifetime is not above
            // UNLIMIT are kept.
            sql.append(" WHERE ").append("CACHE_TIME > ").append(CacheModel.UNLIMIT);
            // A row is deleted when its lifetime in milliseconds is below its age: cache_time 5
            // written 6 minutes ago gives 300000 < 360000, so it goes, while one written 4 minutes
            // ago stays.
            sql.append(" and ").append(CACHE_TIME).append(" * ").append(oneMinute).append(" < ");
            sql.append(" ( ").append(System.currentTimeMillis()).append(" - ").append(LATEST_UPDATE).append(" ) ");
            Log.i(TAG, "ClearTimeout : " + sql);
            DB().execSQL(sql.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public boolean clearAll() {
        try {
            // Success does not depend on how many rows were deleted, so an empty table also
            // returns true.
            int result = DB().delete(TABLE_NAME, null, null);
            Log.i("DB", "cache clearAll= " + result);
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), e);
            return false;
        }
        return true;
    }
}
