/*
 * Stores chat messages in a local SQLite table, one row per message keyed by message id. Times are
 * kept as epoch milliseconds and the read flag as 0 or 1. A single writable handle is opened
 * lazily, reused, and reached through DB() by every read and write. saveList inserts rows, and
 * updateList rewrites rows by id, inserting when none matched. Reads turn each cursor row back
 * into a ChatMessageItem through toChatMessageItem. The list and write methods log or swallow
 * failures instead of throwing, so callers get empty lists or false.
 */
package com.dalviza.avalable.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalviza.avalable.model.ChatMessageItem;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatLogDB extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "ChatLogDB";

    public static final String MESSAGE_ID = "MESSAGE_ID";
    public static final String MESSAGE = "MESSAGE";
    public static final String OWNER_ID = "OWNER_ID";
    public static final String READ_FALG = "READ_FALG";
    public static final String SEND_AT = "SEND_AT";
    public static final String READ_AT = "READ_AT";
    public static final String USER_ID = "USER_ID";
    public static final String MESSAGE_TYPE = "MESSAGE_TYPE";

    /**
     * Cursor column positions are cached on the first toChatMessageItem call, and -1 in
     * IDX_MESSAGE_ID means they are not yet resolved. Every query here selects *, so one set of
     * positions fits them all.
     */
    public int IDX_MESSAGE_ID =-1;
    public int IDX_MESSAGE;
    public int IDX_OWNER_ID;
    public int IDX_USER_ID;
    public int IDX_READ_FALG;
    public int IDX_SEND_AT;
    public int IDX_READ_AT;
    public int IDX_MESSAGE_TYPE;

    private static final String TAG = "ChatLogDB";
    private SQLiteDatabase DB = null;
    /**
     * Two days in milliseconds: 2*24*60*60*1000 = 172,800,000, which is within int range.
     */
    int twoDays = 2*24*60*60*1000;

    public ChatLogDB(Context context) {
        // The schema version comes from a string resource parsed with Integer.valueOf, so a
        // non-numeric value throws NumberFormatException here. A value higher than the one on disk
        // triggers onUpgrade.
        super(context, "ChatLogDB.db", null, Integer.valueOf(context.getString(R.string.database_version)));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(TABLE_NAME)
                .append("(");
        // MESSAGE_ID is the primary key, so a second row with the same id is rejected.
        // SQLiteDatabase.insert reports this as -1 instead of throwing.
        sb.append(MESSAGE_ID).append(" TEXT PRIMARY KEY, ");
        sb.append(MESSAGE).append(" TEXT, ");
        sb.append(MESSAGE_TYPE).append(" INTEGER, ");
        sb.append(OWNER_ID).append(" TEXT, ");
        sb.append(USER_ID).append(" TEXT, ");
        sb.append(READ_FALG).append(" INTEGER, ");
        sb.append(READ_AT).append(" INTEGER, ");
        sb.append(SEND_AT).append(" INTEGER ");
        sb.append(")");
        db.execSQL(sb.toString());
        sb.setLength(0);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version increase that reaches here drops the table. All stored chat history is lost,
        // and onCreate rebuilds the table empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void openConnection(){
        // Reopens when the handle was closed, not only when it is missing.
        if(DB==null || !DB.isOpen()) {
            DB = this.getWritableDatabase();
        }
    }

    public void closeConnection(){
        try {
            // If no connection was ever opened, DB is null, and the NullPointerException is
            // swallowed along with any close error.
            DB.close();
        }catch (Exception ex){}
    }

    private SQLiteDatabase DB(){
        // Opens on first use. Once a handle exists, it is returned as stored, without an isOpen
        // check.
        if(DB==null){
            openConnection();
        }
        return DB;
    }

    /**
     * Returns at most 50 messages for userId. On any error it logs and returns the items collected
     * so far, and it never returns null.
     */
    public List<ChatMessageItem> getChatLog(String userId){
        Cursor cursor = null;
        List<ChatMessageItem> items = new ArrayList<>();
        try {
            StringBuilder sb = new StringBuilder("select * from (select * from ");
            sb.append(TABLE_NAME);
            sb.append(" where ").append(USER_ID).append(" = ? ");
            // The inner query takes the user's 50 latest messages; the outer one returns them
            // oldest first.
            sb.append(" order by  ").append(SEND_AT).append(" desc ");
            sb.append(" LIMIT 50 ) order by ").append(SEND_AT);
            Log.i(TAG, "getChatLog = "+sb);
            cursor = DB().rawQuery(sb.toString(), new String[]{userId});
            Log.i(TAG, "getChatLog = "+cursor.getCount());
            // On an empty cursor, moveToFirst fails and isAfterLast is already true, so the loop
            // adds nothing.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                items.add(toChatMessageItem(cursor));
            }
        } catch (Exception e) {
            Log.d(TAG,e);
        }finally {
            if(cursor!=null)
                cursor.close();
        }
        return items;
    }

    /**
     * Returns up to three of the user's messages, newest first, the reverse of getChatLog's order.
     */
    public List<ChatMessageItem> getLatest3(String userId){
        Cursor cursor = null;
        List<ChatMessageItem> items = new ArrayList<>();
        try {
            StringBuilder sb = new StringBuilder("select * from ");
            sb.append(TABLE_NAME);
            sb.append(" where  ").append(USER_ID).append(" = ? ");
            sb.append(" order by  ").append(SEND_AT).append(" desc ");
            sb.append(" LIMIT 3 ");
            cursor = DB().rawQuery(sb.toString(), new String[]{userId});
            Log.i(TAG, "getLatest3 = "+cursor.getCount());
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                items.add(toChatMessageItem(cursor));
            }
        } catch (Exception e) {
            Log.d(TAG,e);
        }finally {
            if(cursor!=null)
                cursor.close();
        }
        return items;
    }
    /**
     * save catches its own errors, so a failed row is skipped and this still returns true. False
     * comes only from an exception outside save, such as a null list failing at lst.size().
     */
    public boolean saveList(List<ChatMessageItem> lst){
        boolean bRet = true;
        try {
            Log.i(TAG,"==== saveList ===:"+lst.size());
            for (ChatMessageItem msg:lst) {
                save(msg);
            }
            Log.i(TAG,"==== ======== ===");
        } catch (Exception e) {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Works as an upsert by message id: each item is first updated in place and inserted only when
     * update matched no row or threw. Example: an item whose id is absent gets cnt 0 from update,
     * so save adds it.
     */
    public boolean updateList(List<ChatMessageItem> lst){
        boolean bRet = true;
        try {
            Log.i(TAG,"==== updateList ===:"+lst.size());
            for (ChatMessageItem msg:lst) {
                if (!update(msg)){
                    save(msg);
                }
            }
            Log.i(TAG,"==== ======== ===");
        } catch (Exception e) {
            bRet = false;
        }
        return bRet;
    }

    /**
     * A null sendAt or readAt is stored as 0. A duplicate MESSAGE_ID makes insert return -1
     * without an exception, so the existing row is kept and nothing is reported.
     */
    private void save(ChatMessageItem msgItem){
        try {
            final ContentValues values = new ContentValues();
            values.put(MESSAGE_ID, msgItem.getMessageId());
            values.put(MESSAGE, msgItem.getMessage());
            values.put(OWNER_ID, msgItem.getOwnerId());
            values.put(READ_FALG, msgItem.isReadFalg()?1:0);
            values.put(SEND_AT, msgItem.getSendAt()==null?0:msgItem.getSendAt().getTime());
            values.put(READ_AT, msgItem.getReadAt()!=null?msgItem.getReadAt().getTime():0);
            values.put(USER_ID, msgItem.getUserId());
            values.put(MESSAGE_TYPE, msgItem.getMessageType());
            Log.i(TAG, "MESSAGE_ID="+msgItem.getMessageId()+":"+msgItem.getMessage());
            DB().insert(TABLE_NAME, null, values);

        } catch (Exception ex){
        }
    }

    /**
     * Rewrites every column except MESSAGE_ID, which stays the match key. Returns false when no
     * row has that id or when the update throws.
     */
    private boolean update(ChatMessageItem msgItem){

        boolean rst = true;

        try {
            final ContentValues values = new ContentValues();
            values.put(MESSAGE, msgItem.getMessage());
            values.put(OWNER_ID, msgItem.getOwnerId());
            values.put(READ_FALG, msgItem.isReadFalg()?1:0);
            values.put(SEND_AT, msgItem.getSendAt()==null?0:msgItem.getSendAt().getTime());
            values.put(READ_AT, msgItem.getReadAt()!=null?msgItem.getReadAt().getTime():0);
            values.put(USER_ID, msgItem.getUserId());
            values.put(MESSAGE_TYPE, msgItem.getMessageType());

            String where = "MESSAGE_ID = ?";
            String [] args = new String[]{msgItem.getMessageId()};
            int cnt = DB().update(TABLE_NAME, values, where, args);
            if(cnt<=0){
                rst = false;
            }
            Log.i(TAG, rst+":"+msgItem.getMessageId()+"="+msgItem.getMessage());

        } catch (Exception ex){
            Log.e(TAG,ex.getMessage());
            rst = false;
        }

        return rst;
    }

    /**
     * Rebuilds a message from the cursor's current row; the caller positions the cursor and closes
     * it. A READ_AT of 0 leaves readAt unset, but SEND_AT is always set, so a message saved
     * without a send time reads back as new Date(0).
     */
    public ChatMessageItem toChatMessageItem(Cursor data){
        if(IDX_MESSAGE_ID==-1) {
            IDX_MESSAGE_ID = data.getColumnIndex(MESSAGE_ID);
            IDX_MESSAGE = data.getColumnIndex(MESSAGE);
            IDX_OWNER_ID = data.getColumnIndex(OWNER_ID);
            IDX_READ_FALG = data.getColumnIndex(READ_FALG);
            IDX_READ_AT = data.getColumnIndex(READ_AT);
            IDX_SEND_AT = data.getColumnIndex(SEND_AT);
            IDX_USER_ID = data.getColumnIndex(USER_ID);
            IDX_MESSAGE_TYPE = data.getColumnIndex(MESSAGE_TYPE);
        }
        ChatMessageItem item = new ChatMessageItem();
        item.setMessageId(data.getString(IDX_MESSAGE_ID));
        item.setMessage(data.getString(IDX_MESSAGE));
        item.setOwnerId(data.getString(IDX_OWNER_ID));
        item.setUserId(data.getString(IDX_USER_ID));
        item.setReadFalg(data.getInt(IDX_READ_FALG)>0);
        item.setMessageType(data.getInt(IDX_MESSAGE_TYPE));
        long readAt = data.getLong(IDX_READ_AT);
        if(readAt>0) item.setReadAt(new Date(readAt));
        item.setSendAt(new Date(data.getLong(IDX_SEND_AT)));
        return item;
    }

    /**
     * Returns true whenever the delete runs, even if the table was already empty.
     */
    public boolean clearAll(){
        boolean rst = false;
        try {
            int deleted = DB().delete(TABLE_NAME, null, null);
            Log.i("DB", "chat clearAll = "+deleted);
            rst = true;
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), e);
        }
        return rst;
    }

    public void clearOld(){
    }
}
