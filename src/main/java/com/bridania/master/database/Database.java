/*
 * Wraps SQLiteOpenHelper around one file, whose tables come from a list of CREATE statements that
 * the caller passes in. The statements run only when the file is first created. The version is
 * fixed at 1, so changing the schema array does not alter a file that already exists.
 */
package com.bridania.master.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One SQLite database file, created with its schema on first open.
 */
public class Database extends SQLiteOpenHelper {

    private final String[] mSchema;

    /**
     * Package-private, so instances come from DatabaseFactory. A null cursor factory means the
     * default cursors are used.
     */
    Database(Context context, String name, String[] schema) {
        super(context, name, null, 1);
        mSchema = schema;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Statements run in array order, so a table must be created before any statement that
        // refers to it.
        for (String statement : mSchema) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor rawQuery(String sql) {
        // No selection arguments are passed, so the SQL must be complete as given.
        return getReadableDatabase().rawQuery(sql, null);
    }

    public long insertWithOnConflict(String table, ContentValues values, int conflictAlgorithm) {
        return getWritableDatabase().insertWithOnConflict(table, null, values, conflictAlgorithm);
    }
}
