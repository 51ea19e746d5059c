package ru.fensazo.android.db;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import ru.fensazo.android.db.persistence.AbsSQLiteHelper;
import ru.fensazo.android.db.persistence.SQLiteDb;

/**
 * Process-wide keeper of the open databases. Helpers open their database through it, so every
 * helper for the same database name shares one connection, and release() closes them all.
 */
public class DatabaseManager {
    private static final DatabaseManager instance = new DatabaseManager();

    private final Map<String, SQLiteDb> databases = new HashMap<>();
    private Context context;

    private DatabaseManager() {
    }

    public static DatabaseManager getInstance() {
        return instance;
    }

    /**
     * Called from the application's onCreate. Only the application context is kept.
     */
    public synchronized void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns the open database of this helper's name, opening it (and creating or upgrading its
     * schema) on first use or after release().
     */
    public synchronized SQLiteDb open(AbsSQLiteHelper helper) {
        String name = helper.getDatabaseName();
        SQLiteDb db = databases.get(name);
        if (db == null || !db.isOpen()) {
            db = new SQLiteDb(helper.getWritableDatabase());
            databases.put(name, db);
        }
        return db;
    }

    /**
     * Closes every database opened through the manager. A later open() opens them again.
     */
    public synchronized void release() {
        for (SQLiteDb db : databases.values()) {
            db.close();
        }
        databases.clear();
        context = null;
    }
}
