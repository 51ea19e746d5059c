package ru.fensazo.android.db.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import ru.fensazo.android.db.DatabaseManager;

/**
 * Base of the app's database helpers: subclasses give the schema in onCreate and onUpgrade, and
 * callers work through the SQLiteDb wrapper that getWritableDb returns.
 */
public abstract class AbsSQLiteHelper extends SQLiteOpenHelper {

    public AbsSQLiteHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    /**
     * Helpers of the same database name share the connection DatabaseManager keeps open.
     */
    public SQLiteDb getWritableDb() {
        return DatabaseManager.getInstance().open(this);
    }
}
