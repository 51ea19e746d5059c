package ru.fensazo.android.db.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * Thin wrapper over an open SQLiteDatabase. Where clauses take their values as ? placeholders
 * bound from whereArgs in order.
 */
public class SQLiteDb {
    private final SQLiteDatabase db;

    public SQLiteDb(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Only the _id column of the matching rows, for existence checks.
     */
    public Cursor queryPkWhere(String table, String where, String[] whereArgs) {
        return db.query(table, new String[]{BaseColumns._ID}, where, whereArgs, null, null, null);
    }

    /**
     * All columns of the matching rows.
     */
    public Cursor queryWhere(String table, String where, String[] whereArgs) {
        return db.query(table, null, where, whereArgs, null, null, null);
    }

    /**
     * The given columns of the matching rows, in the order given.
     */
    public Cursor queryColsWhere(String table, String[] columns, String where, String[] whereArgs) {
        return db.query(table, columns, where, whereArgs, null, null, null);
    }

    public void exec(String sql) {
        db.execSQL(sql);
    }

    public int update(String table, ContentValues values, String where, String[] whereArgs) {
        return db.update(table, values, where, whereArgs);
    }

    public int delete(String table, String where, String[] whereArgs) {
        return db.delete(table, where, whereArgs);
    }

    /**
     * Returns the new row id, or -1 when the row could not be inserted (for example a duplicate
     * of a unique index).
     */
    public long insert(String table, ContentValues values) {
        return db.insert(table, null, values);
    }

    /**
     * Like insert, but a failed insert throws instead of returning -1.
     */
    public long insertThrows(String table, ContentValues values) throws SQLException {
        return db.insertOrThrow(table, null, values);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
