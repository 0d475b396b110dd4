/*
 * Creates and opens the SQLite file that holds scan history, with one historydata table whose
 * columns are all TEXT apart from the autoincrement id.
 */
package com.zalderix.wifisniffer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 扫描历史数据库。historydata表中每个任务扫描到的每个mac一行，
 * time按"yyyy-MM-dd HH:mm:ss.SSS"保存，便于按文本比较时间段。
 */
public class DbSqlLiteHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "wifisniffer.db";
    public static final int DB_VERSION = 1;
    public static final String TABLE_HISTORY = "historydata";

    public DbSqlLiteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs only when the database file is first created; because time is TEXT, range filters
     * compare it as a string.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // jtype1:信道 jtype2:加密类型 macTAG:AP/终端 wd:纬度 jd:经度
        db.execSQL("CREATE TABLE " + TABLE_HISTORY + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "taskname TEXT, mac TEXT, wifiName TEXT, jtype1 TEXT, jtype2 TEXT, time TEXT, "
                + "macTAG TEXT, wd TEXT, jd TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 仅有第一版
    }
}
