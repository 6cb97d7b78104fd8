/*
 * Opens the SDK's SQLite file at schema version 1. The first time the file is created, it makes a
 * key/value table with unique keys and an autoincrement table of typed queued values.
 */
package com.mivaro.statistics.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SDK缓存数据库：key_value 保存键值，remain_data 保存待发送的队列数据
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "cloudytrace_statistics.db";
    private static final int DB_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE makes a second plain insert of the same key fail, so updating a key needs an
        // update or a replace conflict strategy.
        db.execSQL("CREATE TABLE IF NOT EXISTS key_value (key TEXT UNIQUE, value TEXT)");
        // AUTOINCREMENT ids are never reused, so ascending _id follows insertion order.
        db.execSQL("CREATE TABLE IF NOT EXISTS remain_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, dataType TEXT, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
