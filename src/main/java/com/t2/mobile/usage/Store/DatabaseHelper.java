/*
 * Caches response content in SQLite, one row for each pair of number and period. The unique index
 * on that pair lets insertData overwrite the row for a pair instead of adding a duplicate.
 * getContentData reads that row's content back. Each write calls WidgetProvider.updateWidgets
 * afterwards. Both public methods are synchronized on the helper instance.
 */
package com.t2.mobile.usage.Store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.t2.mobile.usage.Provider.WidgetProvider;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "t2_poraba_content";
    private static final String TABLE_ID = "ID";
    private static final String TABLE_NUMBER = "NUMBER";
    private static final String TABLE_PERIOD = "PERIOD";
    private static final String TABLE_CONTENT = "CONTENT";

    public DatabaseHelper(Context context, String name) {
        // Schema version 1; raising it runs onUpgrade, which drops all cached rows.
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + "(" +
                TABLE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                TABLE_NUMBER + " VARCHAR, " +
                TABLE_PERIOD + " VARCHAR, " +
                TABLE_CONTENT + " TEXT)";
        sqLiteDatabase.execSQL(CREATE_SQL);
        // This index is what makes replace in insertData overwrite an existing number and period
        // pair.
        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX data_idx ON " + TABLE_NAME + "(" + TABLE_NUMBER + ", " + TABLE_PERIOD + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The table only caches content, so it is dropped and rebuilt empty rather than migrated.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    public synchronized boolean insertData(String number, String period, String content, Context context) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put(TABLE_NUMBER, number);
        contentValues.put(TABLE_PERIOD, period);
        contentValues.put(TABLE_CONTENT, content);

        // replace deletes the conflicting row and inserts a new one, so the ID changes; it returns
        // -1 when the insert fails.
        long result = db.replace(TABLE_NAME, null, contentValues);
        db.close();
        WidgetProvider.updateWidgets(context);

        return result != -1;
    }

    public synchronized Cursor getContentData(String number, String period) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT " + TABLE_CONTENT + " FROM " + TABLE_NAME + " WHERE " + TABLE_NUMBER + " = ? AND " + TABLE_PERIOD + " = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(number), String.valueOf(period)});
        // moveToFirst returns false when no row matches, leaving a cursor with a count of 0 that
        // callers must check.
        if (cursor != null) {
            cursor.moveToFirst();
        }
        db.close();
        return cursor;
    }

}
