/*
 * SQLite helper for a per-package database. Its name is the package name with dots turned into
 * underscores plus a fixed suffix. It creates tables for issues and articles, keyed per external
 * ID and user.
 */
package ru.fensazo.android.api.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.fensazo.android.db.persistence.AbsSQLiteHelper;

public class SQLite extends AbsSQLiteHelper {

    public SQLite(Context context, final long f) {

        // For example, package a.b.c yields the name a_b_c_m2_3; the schema version is 1.
        super(context, context.getPackageName().replace(".", "_") + "_m2_3", 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(" CREATE TABLE issues (_id INTEGER AUTO INCREMENT, extId INTEGER, issue TEXT, user_id INTEGER, toc TEXT, offline INTEGER DEFAULT 0); ");
        // The unique index on (extId, user_id) allows one row per issue per user, so a second
        // insert with the same pair fails.
        db.execSQL(" CREATE UNIQUE INDEX seussi ON issues (extId, user_id);");
        db.execSQL(" CREATE TABLE articles (_id INTEGER AUTO INCREMENT,extId INTEGER,user_id INTEGER,article TEXT,issue TEXT,desc TEXT,offline INTEGER DEFAULT 0); ");
        db.execSQL(" CREATE UNIQUE INDEX selcitra ON articles (extId, user_id);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(" ALTER TABLE issues (_id INTEGER AUTO INCREMENT, extId INTEGER, issue TEXT, user_id INTEGER, toc TEXT, offline INTEGER DEFAULT 0); ");
        db.execSQL(" CREATE UNIQUE INDEX seussi ON issues (extId, user_id);");
        db.execSQL(" ALTER TABLE articles (_id INTEGER AUTO INCREMENT,extId INTEGER,user_id INTEGER,article TEXT,issue TEXT,desc TEXT,offline INTEGER DEFAULT 0); ");
        db.execSQL(" CREATE UNIQUE INDEX selcitra ON articles (extId, user_id);");
    }

    /**
     * Empty body: a version downgrade changes nothing in the schema.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


}
