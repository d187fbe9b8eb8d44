/*
 * Creates and opens the SQLite file taltefen.db at schema version 1. The first time the file is
 * created, onCreate builds the single keyList table, keyed by lock_id with every column declared
 * varchar.
 */
package com.taltefen.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {
    public static final String SQL_NAME = "taltefen.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases instead of
     * onCreate, so any schema change has to be handled there.
     */
    private static final int VERSION = 1;

    public MySQLiteOpenHelper(Context context) {
        super(context, SQL_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet; later opens skip it.
        db.execSQL(Create_Table_KeyList);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * 钥匙数据
     */
    private static final String Create_Table_KeyList = "create table keyList(lock_id varchar primary key,access_id varchar,user_id varchar,lockName varchar,Rtype varchar,start_at varchar,end_at varchar,mac varchar,direction varchar,MD5Mac varchar,tempKeepTime varchar,foreverKeepTime varchar,lastRequestTime varchar,isRefreshTime varchar,lockColor varchar,lockKey varchar)";

}
