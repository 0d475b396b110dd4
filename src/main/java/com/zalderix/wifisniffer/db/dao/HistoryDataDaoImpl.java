/*
 * Runs read-only SQL over historydata on a database handle the caller supplies, turning cursors
 * into plain lists and maps. Single-column queries go through queryColumn and full-row queries
 * through queryRows, and the mac-keyed variants pass queryRows output to macToRow. Time filters
 * are inclusive text comparisons, so bounds must follow the stored layout.
 */
package com.zalderix.wifisniffer.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalderix.wifisniffer.db.DbSqlLiteHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 历史数据查询，每行数据为以列名为key的Map
 */
public class HistoryDataDaoImpl {
    private static final String TABLE = DbSqlLiteHelper.TABLE_HISTORY;
    private final DbSqlLiteHelper dbHelper;
    private final SQLiteDatabase db;

    public HistoryDataDaoImpl(DbSqlLiteHelper dbHelper, SQLiteDatabase db) {
        this.dbHelper = dbHelper;
        this.db = db;
    }

    /**
     * 全部任务名
     */
    public List<String> getAllTaskname() {
        // Grouping collapses duplicate task names, and ordering by each group's smallest id lists
        // tasks in the order they were first stored.
        return queryColumn("SELECT taskname FROM " + TABLE + " GROUP BY taskname ORDER BY MIN(id)", null);
    }

    /**
     * 任务名对应的mac地址 {taskname}
     */
    public List<String> findTasknameMac(String[] selectionArgs) {
        return queryColumn("SELECT DISTINCT mac FROM " + TABLE + " WHERE taskname = ?", selectionArgs);
    }

    /**
     * 任务名对应的数据，key为mac {taskname}
     */
    public Map<String, Map<String, String>> findTasknameData(String[] selectionArgs) {
        return macToRow(queryRows("SELECT * FROM " + TABLE + " WHERE taskname = ? ORDER BY id", selectionArgs));
    }

    /**
     * 时间段内每条数据的mac {开始时间, 结束时间}
     */
    public List<String> macFindByTime(String[] selectionArgs) {
        // No DISTINCT here, so a mac stored three times in the range appears three times and
        // callers can count it. An end bound of "... 10:45" sorts before "... 10:45:30.000", so
        // that row is excluded unless the bound is padded to seconds and milliseconds.
        return queryColumn("SELECT mac FROM " + TABLE + " WHERE time >= ? AND time <= ?", selectionArgs);
    }

    /**
     * 时间段内的数据，key为mac {开始时间, 结束时间}
     */
    public Map<String, Map<String, String>> findByTime(String[] selectionArgs) {
        return macToRow(queryRows("SELECT * FROM " + TABLE + " WHERE time >= ? AND time <= ? ORDER BY id", selectionArgs));
    }

    /**
     * 按名称模糊查询 {%名称%}
     */
    public List<Map<String, String>> findWifiName(String[] selectionArgs) {
        // The pattern is used as given, so callers add their own % wildcards; SQLite LIKE ignores
        // case for ASCII letters.
        return queryRows("SELECT * FROM " + TABLE + " WHERE wifiName LIKE ? ORDER BY id", selectionArgs);
    }

    /**
     * 时间段内按名称模糊查询 {%名称%, 开始时间, 结束时间}
     */
    public List<Map<String, String>> findWifiName1(String[] selectionArgs) {
        return queryRows("SELECT * FROM " + TABLE + " WHERE wifiName LIKE ? AND time >= ? AND time <= ? ORDER BY id",
                selectionArgs);
    }

    private List<String> queryColumn(String sql, String[] selectionArgs) {
        List<String> result = new ArrayList<>();
        // try-with-resources closes the cursor even if reading throws; no matches yields an empty
        // list.
        try (Cursor cursor = db.rawQuery(sql, selectionArgs)) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        }
        return result;
    }

    private List<Map<String, String>> queryRows(String sql, String[] selectionArgs) {
        List<Map<String, String>> result = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, selectionArgs)) {
            // Column names become map keys and every value, the integer id included, is read with
            // getString, so SQL NULL stays null in the map.
            String[] columns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < columns.length; i++) {
                    row.put(columns[i], cursor.getString(i));
                }
                result.add(row);
            }
        }
        return result;
    }

    // 同一mac多行时保留最后一行
    private Map<String, Map<String, String>> macToRow(List<Map<String, String>> rows) {
        Map<String, Map<String, String>> result = new HashMap<>();
        for (Map<String, String> row : rows) {
            result.put(row.get("mac"), row);
        }
        return result;
    }
}
