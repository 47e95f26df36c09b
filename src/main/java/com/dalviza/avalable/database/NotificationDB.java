/*
 * Stores notifications in a local SQLite table, matched on writes by content id plus notification
 * type. Creation time is kept as epoch milliseconds and the read flag as 0 or 1. One writable
 * handle is opened lazily and reused through DB(), and queries convert rows with
 * toNotificationItem, whose column positions are cached in static fields. saveList updates a
 * matching row or inserts one, listNotification returns the newest 20 with repeats dropped, and
 * clearOld removes rows older than five days. Reads, saves and read-flag changes are synchronized
 * on the instance; clearAll and clearOld are not.
 */
package com.dalviza.avalable.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalviza.avalable.model.NotificationItem;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

public class NotificationDB extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "NotificationDB";

    public static final String MESSAGE_ID = "MESSAGE_ID";
    public static final String CONTENT_ID = "CONTENT_ID";
    public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
    public static final String MESSAGE = "MESSAGE";
    public static final String CREATED_AT = "CREATED_AT";
    public static final String READ_FLAG = "READ_FLAG";
    public static final String NAME = "NAME";
    public static final String USER_IMG = "USER_IMG";

    /**
     * These positions are static, so positions resolved from the first cursor of any instance are
     * reused by all instances. -1 in IDX_MESSAGE_ID means they are not yet resolved.
     */
    private static int IDX_MESSAGE_ID =-1;
    private static int IDX_CONTENT_ID;
    private static int IDX_NOTIFICATION_TYPE;

    private static int IDX_MESSAGE;
    private static int IDX_CREATED_AT;
    private static int IDX_READ_FLAG;
    private static int IDX_NAME;
    private static int IDX_USER_IMG;

    private static final String TAG = "NotificationDB";
    private SQLiteDatabase DB;
    /**
     * Five days in milliseconds: 5*24*60*60*1000 = 432,000,000, still within int range; clearOld
     * uses it.
     */
    int fiveDays = 5*24*60*60*1000;

    public NotificationDB(Context context) {
        // Shares the version resource with ChatLogDB, and a non-numeric value throws
        // NumberFormatException.
        super(context, "NotificationDB.db", null, Integer.valueOf(context.getString(R.string.database_version)));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(TABLE_NAME)
                .append("(");
        // MESSAGE_ID has no key constraint, so several rows may share an id.
        sb.append(MESSAGE_ID).append(" TEXT , ");
        sb.append(CONTENT_ID).append(" TEXT, ");
        sb.append(NOTIFICATION_TYPE).append(" INTEGER, ");
        sb.append(NAME).append(" TEXT, ");
        sb.append(MESSAGE).append(" TEXT, ");
        sb.append(USER_IMG).append(" TEXT, ");
        sb.append(READ_FLAG).append(" INTEGER, ");
        sb.append(CREATED_AT).append(" INTEGER ");
        sb.append(")");
        db.execSQL(sb.toString());
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version increase drops all stored notifications before the table is recreated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void openConnection(){
        if(DB==null || !DB.isOpen()) {
            DB = this.getWritableDatabase();
        }
    }

    public void closeConnection(){
        try {
            DB.close();
        }catch (Exception ex){}
    }

    private SQLiteDatabase DB(){
        // Opens on first use. An existing handle is returned as stored, without an isOpen check.
        if(DB==null){
            openConnection();
        }
        return DB;
    }

    /**
     * Takes the 20 newest rows before removing repeats, so fewer than 20 can come back. On error
     * it returns what was collected so far.
     */
    public synchronized List<NotificationItem> listNotification(){
        Cursor cursor = null;
        List<NotificationItem> items = new ArrayList<>();
        try {
            StringBuilder sb = new StringBuilder("select * from ");
            sb.append(TABLE_NAME);

            sb.append(" order by  ").append(CREATED_AT).append(" desc limit 20 ");
            cursor = DB().rawQuery(sb.toString(), null);
            Log.i(TAG, "listNotification = "+cursor.getCount());
            cursor.moveToFirst();
            Map<String, Integer> uniq_chk = new HashMap<>();
            int idx = 0;
            while (!cursor.isAfterLast()) {
                NotificationItem item = toNotificationItem(cursor);
                // The key is built from the creation time, type, content id and the message's hash
                // code (0 for a null message). A row whose key was already seen is skipped, so the
                // first copy read is kept.
                String uniq_id = cursor.getLong(IDX_CREATED_AT)+item.getNotificationType()+item.getContentId()+Objects.hashCode(item.getMessage());
                if(!uniq_chk.containsKey(uniq_id)) {
                    items.add(item);
                    uniq_chk.put(uniq_id, idx);
                    idx++;
                }
                cursor.moveToNext();
            }
            uniq_chk.clear();
        } catch (Exception e) {
            Log.d(TAG,e);
        }finally {
            if(cursor!=null)
                cursor.close();
        }
        return items;
    }

    /**
     * Works as an upsert on content id and type: a matching update rewrites every column including
     * MESSAGE_ID, and a new row is inserted only when nothing matched. Nothing here opens a
     * transaction, so when one item throws, earlier items stay written, later ones are skipped,
     * and false is returned. Example: two items sharing content id and type leave one row holding
     * the second item's values.
     */
    public synchronized boolean saveList(List<NotificationItem> lst){
        boolean bRet = true;
        try {
            for (NotificationItem msg:lst) {
                final ContentValues values = new ContentValues();
                values.put(MESSAGE_ID, msg.getId());
                values.put(CONTENT_ID, msg.getContentId());
                values.put(CREATED_AT, msg.getCreatedAt()==null?0:msg.getCreatedAt().getTime());
                values.put(MESSAGE, msg.getMessage());
                values.put(READ_FLAG, msg.isReadFlag()?1:0);
                values.put(NOTIFICATION_TYPE, msg.getNotificationType());
                values.put(USER_IMG, msg.getUserImg());
                values.put(NAME, msg.getName());
                // The type is bound as text, and the INTEGER column's affinity makes SQLite
                // compare it as a number.
                int cnt = DB().update(TABLE_NAME, values, CONTENT_ID +" = ? and "+NOTIFICATION_TYPE+" = ? ", new String[]{msg.getContentId(), msg.getNotificationType()+""});
                Log.i(TAG, "saveList Update = id="+msg.getId()+", "+cnt+", time="+values.get(CREATED_AT));
                if(cnt==0) {
                    values.put(MESSAGE_ID, msg.getId());
                    // insert returns the new row id, or -1 on failure. The value is used only in
                    // the log line.
                    cnt = (int) DB().insert(TABLE_NAME, null, values);
                    Log.i(TAG, "saveList Insert = id="+msg.getId()+", "+cnt+", time="+values.get(CREATED_AT));
                }
            }
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), e);
            bRet = false;
        }
        return bRet;
    }

    /**
     * Returns the row with the largest CREATED_AT, or null when the table is empty or the query
     * fails. The loop with break runs at most once.
     */
    public synchronized NotificationItem getLatest(){
        Cursor cursor = null;
        NotificationItem item = null;
        try {
            StringBuilder sb = new StringBuilder("select * from ");
            sb.append(TABLE_NAME).append(" order by  ").append(CREATED_AT).append(" desc LIMIT 1");
            cursor = DB().rawQuery(sb.toString(), null);
            Log.i(TAG, "listMapAllMessage = "+cursor.getCount());
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                item = toNotificationItem(cursor);
                break;
            }
        } catch (Exception e) {
            Log.d(TAG,e);
        }finally {
            if(cursor!=null)
                cursor.close();
        }
        return item;
    }

    /**
     * Works like getLatest but ascending, so rows stored with CREATED_AT 0 come first.
     */
    public synchronized NotificationItem getOld(){
        Cursor cursor = null;
        NotificationItem item = null;
        try {
            StringBuilder sb = new StringBuilder("select * from ");
            sb.append(TABLE_NAME).append(" order by  ").append(CREATED_AT).append(" asc LIMIT 1");
            cursor = DB().rawQuery(sb.toString(), null);
            Log.i(TAG, "listMapAllMessage = "+cursor.getCount());
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                item = toNotificationItem(cursor);
                break;
            }
        } catch (Exception e) {
            Log.d(TAG,e);
        }finally {
            if(cursor!=null)
                cursor.close();
        }
        return item;
    }

    /**
     * Marks every row with this MESSAGE_ID as read, since ids are not unique. Returns false when
     * none matched or the update threw.
     */
    public synchronized boolean updateReadFlag(String id){
        boolean bRet = true;
        try {
            final ContentValues values = new ContentValues();
            values.put(READ_FLAG, 1);
            int cnt = DB().update(TABLE_NAME, values, MESSAGE_ID +" = ? ", new String[]{id});
            if(cnt<=0){
                bRet = false;
            }
        } catch (Exception e) {
            Log.d(TAG, e);
            bRet = false;
        }
        return bRet;
    }

    /**
     * count(*) always yields one row, so getInt(0) is the unread total. 0 is returned when the
     * query fails.
     */
    public synchronized int countUnRead(){
        Cursor cursor = null;
        int cnt = 0;
        try {
            StringBuilder sb = new StringBuilder("select count(*) from ");
            sb.append(TABLE_NAME).append(" where ").append(READ_FLAG).append(" = 0 ");
            cursor = DB().rawQuery(sb.toString(), null);
            Log.i(TAG, "listMapAllMessage = "+cursor.getCount());
            cursor.moveToFirst();
            cnt = cursor.getInt(0);
        } catch (Exception e) {
            Log.d(TAG,e);
        }finally {
            if(cursor!=null)
                cursor.close();
        }
        return cnt;
    }

    /**
     * A CREATED_AT of 0 leaves createdAt unset, so a notification saved without a time reads back
     * with none. The caller positions and closes the cursor.
     */
    public NotificationItem toNotificationItem(Cursor data) throws JSONException {
        if(IDX_MESSAGE_ID==-1) {
            IDX_MESSAGE_ID = data.getColumnIndex(MESSAGE_ID);
            IDX_CONTENT_ID = data.getColumnIndex(CONTENT_ID);
            IDX_CREATED_AT = data.getColumnIndex(CREATED_AT);
            IDX_MESSAGE = data.getColumnIndex(MESSAGE);
            IDX_NOTIFICATION_TYPE = data.getColumnIndex(NOTIFICATION_TYPE);
            IDX_USER_IMG = data.getColumnIndex(USER_IMG);
            IDX_NAME = data.getColumnIndex(NAME);
            IDX_READ_FLAG = data.getColumnIndex(READ_FLAG);
        }
        NotificationItem item = new NotificationItem();
        item.setId(data.getString(IDX_MESSAGE_ID));
        item.setContentId(data.getString(IDX_CONTENT_ID));
        long createdAt = data.getLong(IDX_CREATED_AT);
        if(createdAt>0) item.setCreatedAt(new Date(createdAt));
        item.setReadFlag(data.getInt(IDX_READ_FLAG)>0);
        item.setMessage(data.getString(IDX_MESSAGE));
        item.setNotificationType(data.getInt(IDX_NOTIFICATION_TYPE));
        item.setUserImg(data.getString(IDX_USER_IMG));
        item.setName(data.getString(IDX_NAME));
        return item;
    }

    /**
     * Returns true only when at least one row was deleted, so clearing an empty table reports
     * false.
     */
    public boolean clearAll(){
        boolean bRet = false;
        try {
            int resNum = DB().delete(TABLE_NAME, null, null);
            if(resNum>0) bRet = true;
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), e);
        }
        return bRet;
    }

    public void clearOld(){
        try {
            // Deletes rows created more than fiveDays before now, with the cutoff written into the
            // SQL as a number. Example: at now = 1,000,000,000,000 the cutoff is 999,568,000,000.
            // Rows stored with CREATED_AT 0 always fall below it.
            int i = DB().delete(TABLE_NAME, CREATED_AT+" < "+(System.currentTimeMillis()-fiveDays), null);
            Log.i("DB", "noti clearAll = "+i);
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), e);
        }
    }
}
