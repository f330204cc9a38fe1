/*
 * Gives access to the app database Party.db at schema version 11 through one shared helper. On the
 * first open it creates the user, crowd, crowd member and crowd message tables from PartyDB's
 * statements.
 */
package com.melviria.lounger.partymode;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
    public static final int DB_VERSION = 11;
    public static final String DB_NAME = "Party.db";
    private static DBHelper sInstance;

    /**
     * Synchronized so that concurrent first calls build only one instance. It stores the
     * application context, so the static field holds no Activity.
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
        db.execSQL(PartyDB.SQL_CREATE_USER_TABLE);
        db.execSQL(PartyDB.SQL_CREATE_CROWD_TABLE);
        db.execSQL(PartyDB.SQL_CREATE_CROWD_MEMBER_TABLE);
        db.execSQL(PartyDB.SQL_CREATE_CROWD_MESSAGE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(DBHelper.class.getSimpleName(),
                "Upgrading database from version " + oldVersion + " to " + newVersion);
    }
}
