/*
 * Registers itself under the contacts authority, so the app's address-book queries read the rows a
 * test gave. Each query returns all those rows in the columns asked for, and writes are ignored.
 */
package com.melviria.lounger.partymode;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The phone's address book for the tests: a contacts provider with the rows a test gives.
 */
public class AddressBook extends ContentProvider {

    /**
     * Static, so the provider instance that Robolectric creates sees the rows; each register call
     * replaces them.
     */
    private static String[][] rows;

    /** Registers the provider with rows of {name, number}. */
    static void register(String[]... contacts) {
        rows = contacts;
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Columns come from the projection, and selection and sort order are ignored. The app asks
        // for the name and then the number, which matches the {name, number} order of each row.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
