package com.melviria.lounger.partymode;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Single shared database helper for Party.db.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes existing installs go through onUpgrade. onCreate only runs when the
     * database file does not exist yet.
     */
    public static final int DB_VERSION = 11;
    public static final String DB_NAME = "Party.db";
    private static DBHelper sInstance;

    /**
     * Synchronized so concurrent callers get one instance. The application context is kept so no
     * activity is held by the static field.
     */
    public static synchronized DBHelper getInstance(Context context)
    {
        if (sInstance == null) {
            sInstance = new DBHelper(context.getApplicationContext());
        }

        return sInstance;
    }

    private DBHelper(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE contact_list " +
                "(interactions INTEGER DEFAULT 0, " +
                "pmode INTEGER DEFAULT 0, " +
                "user_state INTEGER DEFAULT 1, " +
                "pmode_time INTEGER DEFAULT 0, " +
                "partified_time INTEGER DEFAULT 0, " +
                "in_addressbook INTEGER DEFAULT 1, " +
                "name TEXT," +
                "get_notification INTEGER DEFAULT 1, " +
                "img_off TEXT, " +
                "img_off_lc INTEGER DEFAULT 0, " +
                "img_on TEXT, " +
                "img_on_lc INTEGER DEFAULT 0, " +
                "img_pending TEXT, " +
                "img_pending_lc INTEGER DEFAULT 0, " +
                "phone_nr TEXT PRIMARY KEY NOT NULL);");
        db.execSQL("CREATE TABLE crowds " +
                "(id TEXT PRIMARY KEY NOT NULL, " +
                "owner TEXT, " +
                "title TEXT, " +
                "location TEXT, " +
                "color INTEGER, " +
                "time INTEGER, " +
                "invite_friends INTEGER, " +
                "cancelled INTEGER DEFAULT 0," +
                "status INTEGER DEFAULT 0" +
                ");");
        // The msg column has no declared type, so SQLite stores values as given.
        db.execSQL("CREATE TABLE crowd_members " +
                "(crowd_id TEXT, " +
                "member TEXT, " +
                "status INTEGER, " +
                "msg);");
        // delivered stores one of the Globals CROWD_MSG_* codes.
        db.execSQL("CREATE TABLE crowd_messages " +
                "(id INTEGER PRIMARY KEY NOT NULL, " +
                "crowd_id TEXT, " +
                "time INTEGER, " +
                "sender TEXT, " +
                "msg TEXT, " +
                "delivered INTEGER, " +
                "img INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(DBHelper.class.getSimpleName(),
                "Upgrading database from version " + oldVersion + " to " + newVersion);
    }
}
