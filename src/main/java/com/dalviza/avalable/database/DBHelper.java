/*
 * Keeps one process-wide instance holding a ChatLogDB and a CacheDB built from the first Context
 * given. Open, close and clear-all calls are forwarded to both, chat first.
 */
package com.dalviza.avalable.database;

import android.content.Context;

public class DBHelper {
    public static DBHelper dbHelper;

    public static DBHelper getDBHelper(Context context){
        // Later calls ignore their context and return the first instance.
        if(dbHelper==null){
            dbHelper = new DBHelper(context);
        }
        return dbHelper;
    }

    private ChatLogDB chatLogDB;
    private CacheDB cacheDB;

    private DBHelper(Context context){
        chatLogDB = new ChatLogDB(context);
        cacheDB = new CacheDB(context);
    }


    public void openConnection(){
        chatLogDB.openConnection();
        cacheDB.openConnection();
    }


    public void closeConnection(){
        chatLogDB.closeConnection();
        cacheDB.closeConnection();
    }

    public void clearAllDB(){
        chatLogDB.clearAll();
        cacheDB.clearAll();
    }

    public CacheDB cacheDB(){
        return cacheDB;
    }

    public ChatLogDB chatLogDB(){
        return chatLogDB;
    }

}
