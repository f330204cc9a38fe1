/*
 * Stores and queries the app's local SQLite data for contacts, crowds, crowd members and crowd
 * messages, and turns cursors into list rows for the UI. Each database method gets its database
 * from DBHelper.getInstance(context) and, where it needs the device's own phone number, reads it
 * from the "PartyPrefs" shared preferences under "phone_nr". Writes mostly update first and insert
 * only when no row matched, keyed on phone number, crowd id or the pair of crowd id and member.
 * Adding users can also start ContactsIntentService to refresh names or fetch images. Times are
 * epoch seconds throughout, and list builders emit a header row followed by data rows for each
 * non-empty section.
 */
package com.melviria.lounger.partymode;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only constants and nested column classes, so one instance behaves like any other; every
 * query method closes its cursors before returning.
 */
public class PartyDB {
    public static final String TAG = "PartyDB";
    /**
     * Table names shared by the CREATE statements and every query; the member and message tables
     * point at a crowd only through their text crowd_id column, and no foreign key is declared.
     */
    public static final String USER_TBL = "contact_list";
    public static final String CROWD_TBL = "crowds";
    public static final String CROWD_MEMBER_TBL = "crowd_members";
    public static final String CROWD_MESSAGE_TBL = "crowd_messages";

    /**
     * id is an INTEGER PRIMARY KEY, so SQLite fills it with the row id on insert; upsertMessage
     * returns that id and the delivery setters find rows by it. img and delivered are kept as
     * integers, with img 1 marking an image message.
     */
    public static final String SQL_CREATE_CROWD_MESSAGE_TABLE =
        "CREATE TABLE " + CROWD_MESSAGE_TBL  + " (" +
                CrowdMessageColumns.COL_ID + " INTEGER PRIMARY KEY NOT NULL, " +
                CrowdMessageColumns.COL_CROWD_ID + " TEXT, " +
                CrowdMessageColumns.COL_TIME + " INTEGER, " +
                CrowdMessageColumns.COL_SENDER + " TEXT, " +
                CrowdMessageColumns.COL_MSG + " TEXT, " +
                CrowdMessageColumns.COL_DELIVERED + " INTEGER, " +
                CrowdMessageColumns.COL_IS_IMG + " INTEGER" + ");";

    /**
     * No key is declared, so one row per crowd and member is kept only because upsertCrowdMember
     * updates before it inserts. Rows are read either by crowd_id alone or by crowd_id together
     * with member.
     */
    public static final String SQL_CREATE_CROWD_MEMBER_TABLE =
            "CREATE TABLE " + CROWD_MEMBER_TBL  + " (" +
                    CrowdMemberColumns.COL_CROWD_ID + " TEXT, " +
                    CrowdMemberColumns.COL_MEMBER + " TEXT, " +
                    CrowdMemberColumns.COL_STATUS + " INTEGER, " +
                    CrowdMemberColumns.COL_STATUS_MSG+ ");";

    /**
     * id is a text key supplied by the caller, not generated. status and cancelled default to 0
     * when an insert leaves them out, and time is compared with epoch-second cut-offs to sort
     * crowds into invitations, upcoming, past and history.
     */
    public static final String SQL_CREATE_CROWD_TABLE =
            "CREATE TABLE " + CROWD_TBL  + " (" +
                    CrowdColumns.COL_ID + " TEXT PRIMARY KEY NOT NULL, " +
                    CrowdColumns.COL_OWNER + " TEXT, " +
                    CrowdColumns.COL_TITLE + " TEXT, " +
                    CrowdColumns.COL_LOCATION+ " TEXT, " +
                    CrowdColumns.COL_COLOR + " INTEGER, " +
                    CrowdColumns.COL_TIME + " INTEGER, " +
                    CrowdColumns.COL_INVITE_FRIENDS + " INTEGER, " +
                    CrowdColumns.COL_CANCELLED + " INTEGER DEFAULT 0," +
                    CrowdColumns.COL_STATUS + " INTEGER DEFAULT 0" + ");";

    /**
     * phone_nr is the key every user read and write matches on. The defaults matter because
     * upsertUsers inserts only the fields present in its JSON, so a new row without user_state
     * gets 1, one without in_addressbook gets 1, and the *_lc columns start at 0.
     */
    public static final String SQL_CREATE_USER_TABLE =
            "CREATE TABLE " + USER_TBL + " (" +
                    UserColumns.COL_INTERACTIONS + " INTEGER DEFAULT 0, " +
                    UserColumns.COL_PARTYMODE + " INTEGER DEFAULT 0, " +
                    UserColumns.COL_USER_STATE + " INTEGER DEFAULT 1, " +
                    UserColumns.COL_PARTYMODE_TIME + " INTEGER DEFAULT 0, " +
                    UserColumns.COL_LAST_PARTIFIED + " INTEGER DEFAULT 0, " +
                    UserColumns.COL_IN_ADDRESSBOOK + " INTEGER DEFAULT 1, " +
                    UserColumns.COL_NAME + " TEXT," +
                    UserColumns.COL_GET_NOTIFICATION + " INTEGER DEFAULT 1, " +
                    UserColumns.COL_IMGOFF + " TEXT, " +
                    UserColumns.COL_IMGOFF_LAST_CHANGED + " INTEGER DEFAULT 0, " +
                    UserColumns.COL_IMGON + " TEXT, " +
                    UserColumns.COL_IMGON_LAST_CHANGED + " INTEGER DEFAULT 0, " +
                    UserColumns.COL_IMGPENDING + " TEXT, " +
                    UserColumns.COL_IMGPENDING_LAST_CHANGED + " INTEGER DEFAULT 0, " +
                    UserColumns.COL_PHONE_NR + " TEXT PRIMARY KEY NOT NULL);";

    /**
     * Removes every crowd whose time is earlier than now minus CROWD_TO_HISTORY, together with its
     * members and messages. The ids are collected and the cursor closed before any delete runs, so
     * deleteCrowd never changes the table while the query over it is still open.
     */
    public void deleteHistoryCrowds(Context context){
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long crowdHistoryTime = getCrowdHistoryTime();

        // The cut-off is bound as text; the time column has integer affinity, so SQLite converts
        // the argument to a number before comparing.
        Cursor cursor = db.query(CROWD_TBL , null,  CrowdColumns.COL_TIME  +"<?",
                new String[] {String.valueOf(crowdHistoryTime)}, null, null, CrowdColumns.COL_TIME);

        ArrayList<String> historyCrowds= new ArrayList<>();
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            historyCrowds.add(cursor.getString(cursor.getColumnIndex(CrowdColumns.COL_ID)));
            cursor.moveToNext();
        }
        cursor.close();

        for (String crowdId : historyCrowds){
            deleteCrowd(context, crowdId);
        }
    }

    /**
     * Deletes the member rows, then the message rows, then the crowd row for one id, as three
     * separate statements. An id with no rows matches nothing and changes nothing.
     */
    public void deleteCrowd(Context context, String crowdId){
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete(CROWD_MEMBER_TBL, CrowdMemberColumns.COL_CROWD_ID + " =?",new String[] {crowdId});

        db.delete(CROWD_MESSAGE_TBL, CrowdMessageColumns.COL_CROWD_ID + " =?", new String[] {crowdId});

        db.delete(CROWD_TBL, CrowdColumns.COL_ID + " =?", new String[] {crowdId});
    }

    /**
     * Always inserts a new message row and returns its generated id; -1 means nothing was stored.
     */
    public long upsertMessage(Context context, String crowdId, String msg, boolean is_img, long time, int delivered, String sender){
        // Rejects a null crowd id and a null or empty message before any database work.
        if (crowdId == null || msg == null || msg.equals(""))
            return -1;

        if (crowdId.equals(""))
            return -1;

        // getCrowd reads the whole crowd row only to test that it exists; for an id with no crowds
        // row the message is dropped with -1, so messages are never stored for crowds unknown
        // locally.
        if (getCrowd(context, crowdId) == null)
            return -1;

        SharedPreferences settings = context.getSharedPreferences("PartyPrefs", Context.MODE_PRIVATE);

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(CrowdMessageColumns.COL_CROWD_ID, crowdId);
        values.put(CrowdMessageColumns.COL_MSG, msg);
        // Stored as 1 or 0; getCrowdMessagesFromDb filters image messages with img = "1" and turns
        // the value back into a boolean by comparing with 1.
        values.put(CrowdMessageColumns.COL_IS_IMG, is_img ? 1 : 0);
        values.put(CrowdMessageColumns.COL_TIME,  time);
        // A null sender means the message comes from this device and is stored under the own phone
        // number, or under an empty string when none was saved.
        if (sender == null)
            values.put(CrowdMessageColumns.COL_SENDER, settings.getString("phone_nr", ""));
        else
            values.put(CrowdMessageColumns.COL_SENDER, sender);
        values.put(CrowdMessageColumns.COL_DELIVERED, delivered);

        // Insert the new row, returning the primary key value of the new row
        long newRowId = -1;
        // db.insert itself returns -1 when the row cannot be inserted, and the catch maps any
        // thrown exception to the same -1, so callers only need to test for -1.
        try {
            newRowId = db.insert(PartyDB.CROWD_MESSAGE_TBL, null, values);
        } catch (Exception ex){
            return -1;
        }

        return newRowId;
    }

    /**
     * Replaces a message's msg value and marks it CROWD_MSG_DELIVERED_SUCCESS in one update keyed
     * on the generated message id; an unknown id changes nothing.
     */
    public void setImageDownloaded(Context context, long msg_id, String msg){
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(CrowdMessageColumns.COL_MSG, msg);
        values.put(CrowdMessageColumns.COL_DELIVERED, Globals.CROWD_MSG_DELIVERED_SUCCESS);

        String whereClause = CrowdMessageColumns.COL_ID  +"=?";

        // The id is bound as text; because the id column has integer affinity, SQLite converts
        // "42" to 42 before comparing, so the row still matches.
        String[] whereArgs = new String[]{String.valueOf(msg_id)};

        db.update(PartyDB.CROWD_MESSAGE_TBL, values, whereClause, whereArgs);

    }

    /**
     * Sets only the delivered code of one message. getCrowdMessagesFromDb also calls it to persist
     * a timed-out message as failed, so a later read sees that code without redoing the timeout
     * check.
     */
    public void setDeliveredMessage(Context context, long msg_id, int delivered){
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(CrowdMessageColumns.COL_DELIVERED, delivered); //0=Not delivered, 1=delivered, 2=Not delivered, no errorhandling

        String whereClause = CrowdMessageColumns.COL_ID  +"=?";

        String[] whereArgs = new String[]{String.valueOf(msg_id)};

        db.update(PartyDB.CROWD_MESSAGE_TBL, values, whereClause, whereArgs);
    }

    /**
     * Overwrites the message time, which orders messages in getCrowdMessagesFromDb and is where
     * the delivery timeout there counts from, so a message still marked not delivered gets
     * CROWD_MSG_TIMEOUT seconds counted from this new time.
     */
    public void setDeliveryTime(Context context, long msg_id, long time){
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(CrowdMessageColumns.COL_TIME, time);

        String whereClause= CrowdMessageColumns.COL_ID  +"=?";

        String[] whereArgs = new String[] { String.valueOf(msg_id)};

        db.update(PartyDB.CROWD_MESSAGE_TBL, values, whereClause, whereArgs);
    }

    /**
     * Builds the member list of one crowd in three sections, accepted first, then pending, then
     * declined, each with a header only when it has rows, and ends with a header-style item
     * carrying the stilldecline text.
     */
    public ArrayList<ContactItem> getCrowdMembersForListView(Context context, String crowdId) {
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        ArrayList<ContactItem> crowdMembers = new ArrayList<>();

        // The LEFT JOIN keeps members that have no contact_list row; for them the user columns
        // come back null and addContacts takes the number from the member column instead. The
        // unqualified status in the WHERE clause resolves to crowd_members, the only joined table
        // with that column.
        String tableName = CROWD_MEMBER_TBL + " c LEFT JOIN " + USER_TBL + " u ON c." + CrowdMemberColumns.COL_MEMBER +  "=" +
                "u." + UserColumns.COL_PHONE_NR;
        String query = "SELECT * FROM " + tableName + " WHERE c." + CrowdMemberColumns.COL_CROWD_ID + "=? and " +
                CrowdMemberColumns.COL_STATUS + "=?;";

        // The same query runs three times with only the status argument changed, so the order of
        // these calls is the order of the sections on screen.
        Cursor cursor = db.rawQuery(query , new String[] {crowdId, String.valueOf(Globals.CROWD_STATUS_ACCEPTED)});
        crowdMembers = addContacts(context, cursor, crowdMembers, R.string.acceptances,R.string.empty);
        cursor.close();
        cursor = db.rawQuery(query, new String[] {crowdId, String.valueOf(Globals.CROWD_STATUS_PENDING)});
        crowdMembers = addContacts(context, cursor, crowdMembers, R.string.noanswer,R.string.empty);
        cursor.close();
        cursor = db.rawQuery(query, new String[] {crowdId, String.valueOf(Globals.CROWD_STATUS_DECLINED)});
        crowdMembers = addContacts(context, cursor, crowdMembers, R.string.declinations, R.string.empty);
        cursor.close();

        // The first argument true marks a header row, the same form addContacts uses for section
        // titles; the null third argument leaves it without an action text.
        crowdMembers.add(new ContactItem(true, context.getResources().getString(R.string.stilldecline), null));

        return crowdMembers;
    }

    /**
     * Returns every member number stored for the crowd, in table order and with any status,
     * including the own number when it is a member; a null id gives an empty list without touching
     * the database.
     */
    public ArrayList<String> getCrowdMemberPhoneNumbers(Context context, String crowdId){
        ArrayList<String> crowdMembers = new ArrayList<>();

        if (crowdId == null)
            return crowdMembers;

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(CROWD_MEMBER_TBL, new String[] {CrowdMemberColumns.COL_MEMBER}, CrowdMemberColumns.COL_CROWD_ID + "=?",
                new String[] {crowdId}, null, null, null);

        // On an empty cursor moveToFirst fails and isAfterLast reports true, so the loop body
        // never runs and the list stays empty.
        cursor.moveToFirst();

        String phoneNr;
        while (!cursor.isAfterLast()) {
            phoneNr  = cursor.getString(cursor.getColumnIndex(CrowdMemberColumns.COL_MEMBER));
            crowdMembers.add(phoneNr);
            cursor.moveToNext();
        }

        cursor.close();

        return crowdMembers;
    }

    /**
     * Stores one member's status in one crowd and then makes sure that member exists as a user.
     */
    public void upsertCrowdMember(Context context, String crowdId, String phone_nr, String msg, int status){
        // A null message becomes empty so the status message column is not written as null.
        if (msg == null)
            msg = "";

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(CrowdMemberColumns.COL_CROWD_ID, crowdId);
        values.put(CrowdMemberColumns.COL_MEMBER, phone_nr);

        // CROWD_STATUS_DO_NO_CHANGE_STATUS leaves status and message out of the update, so an
        // existing row only gets its crowd id and number rewritten with the same values and keeps
        // its status.
        if (status != Globals.CROWD_STATUS_DO_NO_CHANGE_STATUS) {
            values.put(CrowdMemberColumns.COL_STATUS, status);
            values.put(CrowdMemberColumns.COL_STATUS_MSG, msg);
        }

        // SQLite counts every matching row as changed even when the written values are the same,
        // so count is 0 only when this crowd and number have no row yet.
        int count = db.update(
                CROWD_MEMBER_TBL, values,
                CrowdMemberColumns.COL_CROWD_ID + "=? and " + CrowdMemberColumns.COL_MEMBER + "=?",
                new String[] {crowdId, phone_nr});

        if (count == 0) {
            // A member inserted without a status starts as pending with an empty message; with an
            // explicit status the values prepared for the update are inserted as they are.
            // Example: adding number N to crowd C with DO_NO_CHANGE inserts (C, N,
            // CROWD_STATUS_PENDING, "").
            if (status == Globals.CROWD_STATUS_DO_NO_CHANGE_STATUS){
                values.put(CrowdMemberColumns.COL_STATUS, Globals.CROWD_STATUS_PENDING);
                values.put(CrowdMemberColumns.COL_STATUS_MSG, "");
            }
            db.insert(PartyDB.CROWD_MEMBER_TBL, null, values);
        }

        // A number unknown to contact_list is added as a non-contact user; a known one whose state
        // is STATE_CONTACT is raised to STATE_PM_USER with notifications on. existsUser returns
        // true for the own number, which upsertUsers never inserts, so getUserState finds no row
        // for it and its state is left alone.
        if ( ! existsUser(context, phone_nr)){
            upsertNonContactUser(context, phone_nr);
        } else {
            if (getUserState(context, phone_nr) == Globals.STATE_CONTACT){
                setUserState(context, phone_nr, Globals.STATE_PM_USER);
                setGetNotification(context, phone_nr, Globals.NOTIFICATION_TRUE);
            }
        }
    }

    /**
     * Adds a number that is not in the phone's address book by handing a one-entry JSON address
     * book to upsertUsers, with empty name, PARTYMODE_NA, in_addressbook 0, STATE_PM_USER and
     * notifications false, then asks ContactsIntentService to refresh names with force 1.
     */
    private void upsertNonContactUser(Context context, String phone_nr){

        JSONObject user = new JSONObject();
        JSONObject addressBook = new JSONObject();

        try {
            user.put(UserColumns.COL_NAME, "");
            user.put(UserColumns.COL_PARTYMODE, Globals.PARTYMODE_NA);
            user.put(UserColumns.COL_PARTYMODE_TIME, 0);
            user.put(UserColumns.COL_IN_ADDRESSBOOK, 0);
            user.put(UserColumns.COL_USER_STATE, Globals.STATE_PM_USER);
            user.put(UserColumns.COL_GET_NOTIFICATION, false);

            addressBook.put(phone_nr, user);

        } catch (JSONException e) {
            Log.d(TAG, "Catch 1");
            e.printStackTrace();
        }

        // Going through upsertUsers means the own number is skipped and updateContactsPartymodes
        // runs afterwards, as for any other sync.
        upsertUsers(context, addressBook);

        // Refresh name from phone addressbook
        Intent contactsIntent = new Intent(context, ContactsIntentService.class);
        contactsIntent.putExtra("action", "refresh_names");
        contactsIntent.putExtra("force", 1);
        context.startService(contactsIntent);

    }

    /**
     * Returns the member's stored status, or CROWD_STATUS_PENDING when the number has no row for
     * that crowd, so an unknown member reads the same as one who has not answered.
     */
    public int getCrowdUserStatus(Context context, String crowdId, String phone_nr){
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(CROWD_MEMBER_TBL, new String[] {CrowdMemberColumns.COL_STATUS}, CrowdMemberColumns.COL_CROWD_ID + "=? and " +
                        CrowdMemberColumns.COL_MEMBER + "=?",
                new String[] {crowdId, phone_nr}, null, null, null);

        int status = Globals.CROWD_STATUS_PENDING;
        if (cursor.getCount() > 0){
            cursor.moveToFirst();
            status = cursor.getInt(cursor.getColumnIndex(CrowdMemberColumns.COL_STATUS));
        }
        cursor.close();

        return status;
    }

    /**
     * Writes the same state to the crowd row and to the own member row of that crowd, and sets the
     * own status message to the youdeclined string.
     */
    public void decideCrowd(Context context, String crowdId, int state){
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(CrowdColumns.COL_STATUS, state);
        db.update(PartyDB.CROWD_TBL, values, CrowdColumns.COL_ID + "=?", new String[] {crowdId});

        ContentValues membervalues = new ContentValues();
        membervalues.put(CrowdMemberColumns.COL_STATUS, state);
        membervalues.put(CrowdMemberColumns.COL_STATUS_MSG, context.getResources().getString(R.string.youdeclined));

        SharedPreferences settings = context.getSharedPreferences("PartyPrefs", Context.MODE_PRIVATE);
        // An own number that was never saved reads as empty, and the member update then matches
        // only a member stored with an empty number.
        String own_phone_nr = settings.getString("phone_nr", "");

        db.update(PartyDB.CROWD_MEMBER_TBL, membervalues,
                CrowdMemberColumns.COL_MEMBER + "=? and " + CrowdMemberColumns.COL_CROWD_ID + "=?",
                new String[] {own_phone_nr, crowdId});

    }

    /**
     * Ignores a null number; since it only updates, a number with no row changes nothing, and user
     * rows are created only through upsertUsers.
     */
    public void setUserState(Context context, String phone_nr, int newState){
        if (phone_nr == null)
            return;

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

         // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(UserColumns.COL_USER_STATE, newState);
        db.update(PartyDB.USER_TBL, values, UserColumns.COL_PHONE_NR + "=?", new String[] {phone_nr});
    }

    /**
     * Returns -1 for a null number and for a number with no row; upsertCrowdMember compares the
     * result only with STATE_CONTACT.
     */
    private int getUserState(Context context, String phone_nr){
        if (phone_nr == null)
            return -1;

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(PartyDB.USER_TBL, new String[] {UserColumns.COL_USER_STATE}, UserColumns.COL_PHONE_NR + "=?",
                new String[] {phone_nr}, null, null, null);

        cursor.moveToFirst();
        int state = -1;
        if (cursor.getCount() > 0){
            state = cursor.getInt(cursor.getColumnIndex(UserColumns.COL_USER_STATE));
        }
        cursor.close();
        return state;
    }

    /**
     * Like setUserState it only updates, so it has no effect for a number not yet in contact_list,
     * and a null number is ignored.
     */
    public void setGetNotification(Context context, String phone_nr, int newNotification){
        if (phone_nr == null)
            return;

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(UserColumns.COL_GET_NOTIFICATION, newNotification);
        db.update(PartyDB.USER_TBL, values, UserColumns.COL_PHONE_NR + "=?", new String[] {phone_nr});
    }

    /**
     * Stamps partified_time with the current time in whole seconds, for example 12345678 ms
     * becomes 12345; getUser and the list builders pass this value on to ContactItem.
     */
    public void partified(Context context, String phone_nr){
        if (phone_nr == null)
            return;

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        long time = System.currentTimeMillis() / 1000;
        values.put(UserColumns.COL_LAST_PARTIFIED, time);
        db.update(PartyDB.USER_TBL, values, UserColumns.COL_PHONE_NR + "=?", new String[] {phone_nr});
    }

    /**
     * Merges an address book, keyed by phone number with one JSON object of fields per number,
     * into contact_list row by row, then expires party modes and recounts them once for the whole
     * batch.
     */
    public void upsertUsers(Context context, JSONObject addressBook){

        SharedPreferences settings = context.getSharedPreferences("PartyPrefs", Context.MODE_PRIVATE);
        String ownPhoneNr = settings.getString("phone_nr", "");

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Each key of the JSON object is one phone number string, and the loop handles numbers one
        // at a time with their own update or insert.
        Iterator<?> keys = addressBook.keys();
        while (keys.hasNext())
        {
            String phone_nr = (String)keys.next();

            if (ownPhoneNr.equals(phone_nr)) //Do not upsert own user
                continue;

            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put(UserColumns.COL_PHONE_NR, phone_nr);

            // Each field is read in its own try so a missing key only drops that column: on update
            // the stored value stays, on insert the table default applies. Example: {"123":
            // {"name": "A"}} for a new number inserts name A with user_state 1, in_addressbook 1
            // and pmode 0.
            try {
                values.put(UserColumns.COL_USER_STATE,
                        addressBook.getJSONObject(phone_nr).getString(UserColumns.COL_USER_STATE));
            } catch (JSONException e) {}

            try {
                values.put(UserColumns.COL_NAME,
                        addressBook.getJSONObject(phone_nr).getString(UserColumns.COL_NAME));
            } catch (JSONException e) {}

            try {
                values.put(UserColumns.COL_IN_ADDRESSBOOK,
                        addressBook.getJSONObject(phone_nr).getString(UserColumns.COL_IN_ADDRESSBOOK));
            } catch (JSONException e) {}

            try {
                values.put(UserColumns.COL_INTERACTIONS,
                        addressBook.getJSONObject(phone_nr).getString(UserColumns.COL_INTERACTIONS));
            } catch (JSONException e) {}

            try {
                values.put(UserColumns.COL_LAST_PARTIFIED,
                        addressBook.getJSONObject(phone_nr).getString(UserColumns.COL_LAST_PARTIFIED));
            } catch (JSONException e) {}

            try {
                values.put(UserColumns.COL_PARTYMODE,
                        addressBook.getJSONObject(phone_nr).getString(UserColumns.COL_PARTYMODE));
            } catch (JSONException e) {}

            try {
                values.put(UserColumns.COL_PARTYMODE_TIME,
                        addressBook.getJSONObject(phone_nr).getString(UserColumns.COL_PARTYMODE_TIME));
            } catch (JSONException e) {}

            try {
                values.put(UserColumns.COL_GET_NOTIFICATION,
                        addressBook.getJSONObject(phone_nr).getString(UserColumns.COL_GET_NOTIFICATION));
            } catch (JSONException e) {}

            // Check if image changed on server; only then its name is written, for the download

            try {
                // The stored *_lc value is read before this row is written, and upsertUsers never
                // writes it. Only insertImageToDb sets it, once an image is saved, so each sync
                // with a newer server value asks for the image again until then. A phone number
                // with no row yet compares against 0, so any positive value starts a download. A
                // value that is no number leaves the picture as it is, like a missing one.
                long last_changed = Long.parseLong(addressBook.getJSONObject(phone_nr).getString(UserColumns.COL_IMGOFF_LAST_CHANGED));
                // The service request goes out before this row is written below and names the
                // image column the download belongs to; the image name itself is stored with the
                // rest of this row's values.
                if (newImgAvailable(context, phone_nr, last_changed, UserColumns.COL_IMGOFF_LAST_CHANGED)) {
                    values.put(UserColumns.COL_IMGOFF,
                            addressBook.getJSONObject(phone_nr).getString(UserColumns.COL_IMGOFF));
                    getUserImageFromServer(context, phone_nr, UserColumns.COL_IMGOFF);
                }
            } catch (JSONException | NumberFormatException e) {}

            try {
                long last_changed = Long.parseLong(addressBook.getJSONObject(phone_nr).getString(UserColumns.COL_IMGON_LAST_CHANGED));
                // Same check and request for the party-mode-on image, compared against img_on_lc.
                if (newImgAvailable(context, phone_nr, last_changed, UserColumns.COL_IMGON_LAST_CHANGED)) {
                    values.put(UserColumns.COL_IMGON,
                            addressBook.getJSONObject(phone_nr).getString(UserColumns.COL_IMGON));
                    getUserImageFromServer(context, phone_nr, UserColumns.COL_IMGON);
                }
            } catch (JSONException | NumberFormatException e) {}

            try {
                long last_changed = Long.parseLong(addressBook.getJSONObject(phone_nr).getString(UserColumns.COL_IMGPENDING_LAST_CHANGED));
                // Same check and request for the pending image, compared against img_pending_lc.
                if (newImgAvailable(context, phone_nr, last_changed, UserColumns.COL_IMGPENDING_LAST_CHANGED)) {
                    values.put(UserColumns.COL_IMGPENDING,
                            addressBook.getJSONObject(phone_nr).getString(UserColumns.COL_IMGPENDING));
                    getUserImageFromServer(context, phone_nr, UserColumns.COL_IMGPENDING);
                }
            } catch (JSONException | NumberFormatException e) {}

            // Updates by phone number first; count is 0 only for a new number, which is then
            // inserted with the same values. phone_nr is always in values, so even an entry with
            // no readable fields produces a row.
            int count = db.update(
                    PartyDB.USER_TBL,
                    values,
                    UserColumns.COL_PHONE_NR + "=?",
                    new String[] {phone_nr});

            if (count == 0) {
                db.insert(PartyDB.USER_TBL, null, values);
            }
        }

        // Runs once after the loop, so the expiry and the pm_contacts count see the whole batch.
        updateContactsPartymodes(context);
    }

    /**
     * Only sends the request; imagemode carries one of the three image column names, the same
     * values insertImageToDb accepts.
     */
    private void getUserImageFromServer(Context context, String phone_nr, String imageMode){

        Log.d(TAG, "getting user image " + imageMode + " from server for " + phone_nr );
        Intent contactsIntent = new Intent(context, ContactsIntentService.class);
        contactsIntent.putExtra("action", "get_image");
        contactsIntent.putExtra("imagemode", imageMode);
        contactsIntent.putExtra("phone_nr", phone_nr);
        context.startService(contactsIntent);

    }

    /**
     * Compares the server's timestamp with the stored one for the given *_lc column; strictly
     * greater means an equal value is not new: with a stored 500, a server value of 500 gives
     * false and 501 gives true.
     */
    private boolean newImgAvailable(Context context, String phone_nr, long last_changed, String imageMode_last_changed){
         DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(PartyDB.USER_TBL, new String[] {imageMode_last_changed}, UserColumns.COL_PHONE_NR + "=?",
                new String[] {phone_nr}, null, null, null);

        cursor.moveToFirst();
        long last_changed_old= 0;
        if (cursor.getCount() > 0){
           last_changed_old = cursor.getLong(cursor.getColumnIndex(imageMode_last_changed));
        }
        cursor.close();

        return (last_changed > last_changed_old);
    }

    /**
     * Returns true for the own number without a query, so callers treat it as known and never
     * create a row for it; otherwise true only when contact_list has a row with that number.
     */
    private boolean existsUser(Context context, String phone_nr)
    {
        if (phone_nr == null)
            return false;

        SharedPreferences settings = context.getSharedPreferences("PartyPrefs", Context.MODE_PRIVATE);
        String ownPhoneNr = settings.getString("phone_nr", "");
        if (ownPhoneNr.equals(phone_nr)) //Do not upsert own user
            return true;

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(PartyDB.USER_TBL, null, UserColumns.COL_PHONE_NR + "=?",
                new String[] {phone_nr}, null, null, null);

        boolean exists = false;
        if (cursor.getCount() > 0)
            exists = true;

        cursor.close();

        return exists;

    }

    /**
     * Returns the stored img_on value, or null when the number has no row or no image name was
     * ever written.
     */
    public String getUserImageOn(Context context, String phone_nr){

        String img = null;

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(PartyDB.USER_TBL, new String[] {UserColumns.COL_IMGON}, UserColumns.COL_PHONE_NR + "=?",
                new String[] {phone_nr}, null, null, null);

        cursor.moveToFirst();
        if (cursor.getCount() > 0){
            img = cursor.getString(cursor.getColumnIndex(UserColumns.COL_IMGON));
        }
        cursor.close();

        return img;
    }

    /**
     * Falls back to the phone number when there is no row or the stored name is null or empty, so
     * a non-contact user added with name "" shows as its number.
     */
    public String getUserName(Context context, String phone_nr){

        String userName = null;

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(PartyDB.USER_TBL, new String[] { UserColumns.COL_NAME}, UserColumns.COL_PHONE_NR + "=?",
                new String[] {phone_nr}, null, null, null);

        cursor.moveToFirst();
        if (cursor.getCount() > 0){
            userName  = cursor.getString(cursor.getColumnIndex(UserColumns.COL_NAME));
        }
        cursor.close();
        if (userName == null || userName.equals(""))
            userName = phone_nr;

        return userName;
    }

    /**
     * Returns null when no crowd has that id.
     */
    public String getCrowdTitle(Context context, String id){
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(PartyDB.CROWD_TBL, new String[] {CrowdColumns.COL_TITLE}, CrowdColumns.COL_ID + "=?",
                new String[] {id}, null, null, null);

        cursor.moveToFirst();
        String crowdTitle = null;
        if (cursor.getCount() > 0){
            crowdTitle = cursor.getString(cursor.getColumnIndex(CrowdColumns.COL_TITLE));
        }
        cursor.close();
        return crowdTitle;
    }

    /**
     * Returns the earliest time among accepted crowds that lie ahead or started less than
     * CROWD_STILL_CURRENT seconds ago, or 0 when none do; ordering by time with limit "1" leaves
     * just that row. Example: with a window of 3600 and now 10000, a crowd at 7000 is picked but
     * one at 6000 is not.
     */
    public long getNextCrowdTime(Context context){
        long nextTime = 0;

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(PartyDB.CROWD_TBL, null, CrowdColumns.COL_STATUS + "=? and " + CrowdColumns.COL_TIME + " > ?",
                new String[] {String.valueOf(Globals.CROWD_STATUS_ACCEPTED), String.valueOf((System.currentTimeMillis() / 1000) - Globals.CROWD_STILL_CURRENT)}, null, null,
                CrowdColumns.COL_TIME, "1");

        cursor.moveToFirst();

        if (cursor.getCount() > 0){
            nextTime = cursor.getLong(cursor.getColumnIndex(CrowdColumns.COL_TIME));
        }

        cursor.close();

        return nextTime;

    }

    /**
     * phone_nr is the primary key, so at most one row matches and the ordering by name has nothing
     * to sort; returns null for an unknown number, and in_addressbook becomes true only for the
     * stored value 1.
     */
    public ContactItem getUser(Context context, String phone_nr){
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String selection = UserColumns.COL_PHONE_NR  + " = ? ";
        String[] selectionArgs = { phone_nr };
        Cursor cursor = db.query(PartyDB.USER_TBL , null,  selection, selectionArgs, null, null, "name");

        ContactItem contactItem = null;

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            contactItem = new ContactItem(false,
                    cursor.getString(cursor.getColumnIndex(UserColumns.COL_PHONE_NR)),
                    cursor.getString(cursor.getColumnIndex(UserColumns.COL_NAME)),
                    cursor.getInt(cursor.getColumnIndex(UserColumns.COL_PARTYMODE)),
                    cursor.getLong(cursor.getColumnIndex(UserColumns.COL_LAST_PARTIFIED)),
                    cursor.getInt(cursor.getColumnIndex(UserColumns.COL_USER_STATE)),
                    cursor.getInt(cursor.getColumnIndex(UserColumns.COL_GET_NOTIFICATION)),
                    cursor.getString (cursor.getColumnIndex(UserColumns.COL_IMGON)),
                    cursor.getString (cursor.getColumnIndex(UserColumns.COL_IMGOFF)),
                    cursor.getString (cursor.getColumnIndex(UserColumns.COL_IMGPENDING)),
                    cursor.getInt(cursor.getColumnIndex(UserColumns.COL_IN_ADDRESSBOOK)) == 1);
        }

        cursor.close();
        return contactItem;

    }

    /**
     * Returns the crowd's messages oldest first by time, or only those with img 1 when imagesOnly
     * is set, and marks stale undelivered ones as failed while reading.
     */
    public ArrayList<CrowdMessageItem> getCrowdMessagesFromDb(Context context, String crowdId, boolean imagesOnly){
        ArrayList<CrowdMessageItem> crowdMessageItems = new ArrayList<>();

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = null;

        if (imagesOnly)
            cursor = db.query(PartyDB.CROWD_MESSAGE_TBL , null,  CrowdMessageColumns.COL_CROWD_ID + "=? and " +
                            CrowdMessageColumns.COL_IS_IMG + "=?", new String[] {crowdId, "1"},
                    null, null, CrowdMessageColumns.COL_TIME);
        else
            cursor = db.query(PartyDB.CROWD_MESSAGE_TBL , null,  CrowdMessageColumns.COL_CROWD_ID + "=?",
                    new String[] {crowdId}, null, null, CrowdMessageColumns.COL_TIME);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(cursor.getColumnIndex(CrowdMessageColumns.COL_ID));
            long time = cursor.getLong(cursor.getColumnIndex(CrowdMessageColumns.COL_TIME));
            int delivered = cursor.getInt(cursor.getColumnIndex(CrowdMessageColumns.COL_DELIVERED));

            /*
                                  0 - Not delivered
                                  1 - Delivered
                                  2 - Not delivered (auto)
            */

            // Check if transfer timed out and respond accordingly
            if (delivered == Globals.CROWD_MSG_DELIVERED_NOT && (((System.currentTimeMillis() / 1000)) - Globals.CROWD_MSG_TIMEOUT) > time) {
                // Example: with CROWD_MSG_TIMEOUT 60 and now 1000, a not-delivered message at time
                // 900 becomes failed while one at 950 stays as it is; the new code is written back
                // and also used for the returned item.
                delivered = Globals.CROWD_MSG_DELIVERED_FAILED;
                setDeliveredMessage(context, id, delivered);
            }

            crowdMessageItems.add(new CrowdMessageItem(id, cursor.getString(cursor.getColumnIndex(CrowdMessageColumns.COL_SENDER)),
                    cursor.getString(cursor.getColumnIndex(CrowdMessageColumns.COL_MSG)),
                            cursor.getInt(cursor.getColumnIndex(CrowdMessageColumns.COL_IS_IMG)) == 1,
                    time, delivered ));

            cursor.moveToNext();
        }
        cursor.close();

        return crowdMessageItems;
    }

    /**
     * Builds the crowd list in three sections plus an optional history button row, using two
     * cut-offs: current is now minus CROWD_STILL_CURRENT and history is now minus
     * CROWD_TO_HISTORY.
     */
    public ArrayList<CrowdItem> getCrowdsFromDB(Context context){
        ArrayList<CrowdItem> crowdItems = new ArrayList<>();

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Example: now 100000, CROWD_STILL_CURRENT 3600 and CROWD_TO_HISTORY 86400 give current
        // 96400 and history 13600; a crowd at 50000 is past and one at 10000 only counts toward
        // the history button.
        long crowdHistoryTime = getCrowdHistoryTime();
        long crowdCurrentTime = getCrowdCurrentTime();

        Cursor cursor;

        //invitations

        cursor = db.query(CROWD_TBL, null,  CrowdColumns.COL_STATUS  + "=? and " + CrowdColumns.COL_TIME  + " > ?",
                new String[] {String.valueOf(Globals.CROWD_STATUS_PENDING), String.valueOf(crowdCurrentTime)}, null, null, CrowdColumns.COL_TIME);

        // Invitations are pending crowds later than current; addCrowd adds the header only when
        // the cursor has rows and closes the cursor itself.
        crowdItems = addCrowd(context, cursor, crowdItems, R.string.invitations);
        cursor.close();

        //next crowds
       cursor = db.query(CROWD_TBL , null,  "(" + CrowdColumns.COL_STATUS  +  "!=? or "+
               CrowdColumns.COL_OWNER  + " ==\"\"" + ") and " +
               CrowdColumns.COL_TIME  + " > ?", new String[] {String.valueOf(Globals.CROWD_STATUS_PENDING), String.valueOf(crowdCurrentTime)},
                null, null, CrowdColumns.COL_TIME);

        // Next crowds are those later than current that are not pending or have an empty owner;
        // SQLite reads the double-quoted "" as an empty string, so a pending crowd with an empty
        // owner is listed both here and among invitations.
        crowdItems = addCrowd(context, cursor, crowdItems, R.string.nextcrowds);
        cursor.close();

        //past crowds
        cursor = db.query(CROWD_TBL, null,  "(" + CrowdColumns.COL_TIME  + "<? and " + CrowdColumns.COL_TIME  + " >= ?)",
                new String[] {String.valueOf(crowdCurrentTime), String.valueOf(crowdHistoryTime)}, null, null,
                CrowdColumns.COL_TIME);


        // The lower bound is inclusive, so a crowd exactly at the history cut-off is still past
        // and is not part of the history count below.
        crowdItems = addCrowd(context, cursor, crowdItems, R.string.pastcrowds);
        cursor.close();

        //test if there is a history, give option to load it with one item marked as button
        cursor = db.rawQuery("Select count(*) from  "+ CROWD_TBL + " where " + CrowdColumns.COL_TIME
                + " < " + String.valueOf(crowdHistoryTime) , null);

        cursor.moveToFirst();

        // count(*) returns exactly one row, so column 0 can be read right after moveToFirst; the
        // button row is added only when at least one crowd is older than the history cut-off.
        if (cursor.getInt(0) > 0){
            crowdItems.add(new CrowdItem(true, context.getString(R.string.to_partyhistory)));
        }

        cursor.close();

        return  crowdItems;

    }

    /**
     * Returns the crowds older than now minus CROWD_TO_HISTORY, the same rule deleteHistoryCrowds
     * uses, under one pastcrowds header, oldest first.
     */
    public ArrayList<CrowdItem> getHistoryCrowdsFromDB(Context context){
        ArrayList<CrowdItem> crowdItems = new ArrayList<>();

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        long crowdHistoryTime = getCrowdHistoryTime();

        Cursor cursor = null;

        //past crowds
         cursor = db.query(CROWD_TBL, null,  CrowdColumns.COL_TIME  + "<?",
                new String[] {String.valueOf(crowdHistoryTime)}, null, null,
                CrowdColumns.COL_TIME);


        crowdItems = addCrowd(context, cursor, crowdItems, R.string.pastcrowds);
        cursor.close();

        return  crowdItems;
    }

    /**
     * Returns null when no crowd has the id, which upsertMessage relies on to reject messages for
     * unknown crowds; invite_friends becomes true only for the stored value 1.
     */
    public CrowdItem getCrowd(Context context, String crowd_id){

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(CROWD_TBL, null,  CrowdColumns.COL_ID  + "=?",
                new String[] {crowd_id}, null, null, null);

        CrowdItem crowdItem = null;

        if (cursor.getCount() > 0){
            cursor.moveToFirst();
             crowdItem = new CrowdItem(false,
                    cursor.getString(cursor.getColumnIndex(CrowdColumns.COL_ID)),
                    cursor.getString(cursor.getColumnIndex(CrowdColumns.COL_OWNER)),
                    cursor.getString(cursor.getColumnIndex(CrowdColumns.COL_TITLE)),
                    cursor.getString(cursor.getColumnIndex(CrowdColumns.COL_LOCATION)),
                    cursor.getLong(cursor.getColumnIndex(CrowdColumns.COL_TIME)),
                    cursor.getInt(cursor.getColumnIndex(CrowdColumns.COL_COLOR)),
                    cursor.getInt(cursor.getColumnIndex(CrowdColumns.COL_STATUS)),
                     1 == cursor.getInt(cursor.getColumnIndex(CrowdColumns.COL_INVITE_FRIENDS)));
        }

        cursor.close();

        return crowdItem;
    }

    /**
     * Appends a header with the section title, then one CrowdItem per row in cursor order, and
     * adds nothing for an empty cursor. It closes the cursor, so the callers' own close calls find
     * it already closed, and returns the list it was given.
     */
    private ArrayList<CrowdItem> addCrowd(Context context, Cursor cursor, ArrayList<CrowdItem> crowdItems, int sectionTitle){
        if (cursor.getCount() > 0){
            crowdItems.add(new CrowdItem(true, context.getString(sectionTitle)));

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                crowdItems.add(new CrowdItem(false,
                        cursor.getString(cursor.getColumnIndex(CrowdColumns.COL_ID)),
                        cursor.getString(cursor.getColumnIndex(CrowdColumns.COL_OWNER)),
                        cursor.getString(cursor.getColumnIndex(CrowdColumns.COL_TITLE)),
                        cursor.getString(cursor.getColumnIndex(CrowdColumns.COL_LOCATION)),
                        cursor.getLong(cursor.getColumnIndex(CrowdColumns.COL_TIME)),
                        cursor.getInt(cursor.getColumnIndex(CrowdColumns.COL_COLOR)),
                        cursor.getInt(cursor.getColumnIndex(CrowdColumns.COL_STATUS)),
                        1 == cursor.getInt(cursor.getColumnIndex(CrowdColumns.COL_INVITE_FRIENDS))));
                cursor.moveToNext();
            }
        }

        cursor.close();
        return crowdItems;
    }

    /**
     * Builds the list for two screens chosen by listType: party-mode users in the address book,
     * headed visibility and get_notification for editing or partypeople and add_to_crowd for
     * adding to a crowd, plus blocked users when editing. Any other listType runs the first query
     * and returns an empty list.
     */
    public ArrayList<ContactItem> getPartyPeopleFromDB(Context context, String searchQuery, int listType){

        ArrayList<ContactItem> contactsItems = new ArrayList<>();

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String selection;
        if (searchQuery == null)
            searchQuery = "";

        // The text is wrapped in % for a substring LIKE, so a null or empty query matches every
        // non-null name, rows with a NULL name never match, and % or _ typed by the user act as
        // wildcards. Example: "an" becomes "%an%" and matches Anna and Dan, since LIKE ignores
        // ASCII case.
        searchQuery = "%" + searchQuery + "%";
        Cursor cursor;

        selection = UserColumns.COL_NAME  + " like ? and (" + UserColumns.COL_USER_STATE  + " = ? and "
                + UserColumns.COL_IN_ADDRESSBOOK + " = ?)";
        // Sorted by pmode descending, then by name, so users with the highest party-mode value
        // come first.
        cursor = db.query(PartyDB.USER_TBL , null,  selection, new String[] {searchQuery, String.valueOf(Globals.STATE_PM_USER),
                String.valueOf(1)}, null, null, UserColumns.COL_PARTYMODE + " DESC, " + UserColumns.COL_NAME);

        //Family
        if (listType == ContactAdapter.LIST_TYPE_EDIT_PARTYPEOPLE) {
            contactsItems = addContacts(context, cursor, contactsItems, R.string.visibility, R.string.get_notification);
        }
        //Crowd
        else if (listType == ContactAdapter.LIST_TYPE_ADD_TO_CROWD){
            contactsItems = addContacts(context, cursor, contactsItems, R.string.partypeople, R.string.add_to_crowd);
        }
        cursor.close();

        // Only the editing screen shows blocked users, under a blocked header with no action text.
        if (listType == ContactAdapter.LIST_TYPE_EDIT_PARTYPEOPLE) {
            //Blocked

            selection = UserColumns.COL_NAME + " like ? and " + UserColumns.COL_USER_STATE + " = ?";
            cursor = db.query(PartyDB.USER_TBL, null, selection, new String[]{searchQuery, String.valueOf(Globals.STATE_BLOCKED)},
                    null, null, UserColumns.COL_PARTYMODE + " DESC, " + UserColumns.COL_NAME);

            contactsItems = addContacts(context, cursor, contactsItems, R.string.blocked, R.string.empty);
            cursor.close();
        }

        return contactsItems;

    }

    /**
     * Resets stale party modes to PARTYMODE_NA, then stores in the "pm_contacts" preference the
     * count of address-book rows with pmode 2 and a user_state other than 2.
     */
    public void updateContactsPartymodes(Context context){
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //short term pm set to false
        ContentValues values = new ContentValues();
        values.put(UserColumns.COL_PARTYMODE, Globals.PARTYMODE_NA);
        // A PARTYMODE_ON value expires PARTYMODEON_DURATION seconds after pmode_time, and the
        // second update uses the same values with PARTYMODEOFF_DURATION for PARTYMODE_OFF.
        // Example: with a duration of 600 and now 5000, a row with pmode_time 4300 is reset and
        // one with 4500 is kept.
        db.update(PartyDB.USER_TBL, values, UserColumns.COL_PARTYMODE_TIME + "<? and " +
                UserColumns.COL_PARTYMODE + "=?", new String[] {String.valueOf(System.currentTimeMillis()/1000 - Globals.PARTYMODEON_DURATION),
                String.valueOf(Globals.PARTYMODE_ON)});

        //long time pm set to false
        db.update(PartyDB.USER_TBL, values, UserColumns.COL_PARTYMODE_TIME + "<? and " +
                UserColumns.COL_PARTYMODE + "=?", new String[] {String.valueOf(System.currentTimeMillis()/1000 - Globals.PARTYMODEOFF_DURATION),
                String.valueOf(Globals.PARTYMODE_OFF)});

        //get the number of friends in partymode
        Cursor cursor = db.rawQuery("Select count(*) from  "+ USER_TBL +" where " + UserColumns.COL_PARTYMODE  + "=" +
                String.valueOf(2) + " and " +
                UserColumns.COL_IN_ADDRESSBOOK  + "=1 and " + UserColumns.COL_USER_STATE  + "!= 2;", null);

        // count(*) returns exactly one row, so column 0 is always there to read.
        cursor.moveToFirst();

        SharedPreferences settings = context.getSharedPreferences("PartyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // readers in the same process see the new count right away.
        editor.putInt("pm_contacts", cursor.getInt(0));
        editor.apply();

        cursor.close();

    }

    /**
     * Returns every contact_list row in table order under a header built from R.string.empty, or
     * an empty list when the table has no rows.
     */
    public ArrayList<ContactItem> getAllUsersFromDb(Context context){

        ArrayList<ContactItem> contactsItems = new ArrayList<>();

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(PartyDB.USER_TBL , null,  null, null, null, null, null);
        contactsItems = addContacts(context, cursor, contactsItems, R.string.empty, R.string.empty);
        cursor.close();

        return contactsItems;
    }

    /**
     * Expires party modes first so the pmode ordering of the first section reflects current
     * values. Sections are party-mode users in the address book, plain contacts, then blocked
     * users; a STATE_PM_USER row with in_addressbook 0 appears in none of them.
     */
    public ArrayList<ContactItem> getPeopleFromDb(Context context, String searchQuery){

        updateContactsPartymodes(context);

        ArrayList<ContactItem> contactsItems = new ArrayList<>();

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String selection;
        if (searchQuery == null)
            searchQuery = "";

        searchQuery = "%" + searchQuery + "%";
        Cursor cursor;

        //Family
        selection = UserColumns.COL_NAME  + " like ? and " + UserColumns.COL_USER_STATE  + " = ? and " +
                UserColumns.COL_IN_ADDRESSBOOK + "=?";
        cursor = db.query(PartyDB.USER_TBL , null,  selection, new String[] {searchQuery, String.valueOf(Globals.STATE_PM_USER),
                        String.valueOf(1)}, null, null, UserColumns.COL_PARTYMODE + " DESC , " + UserColumns.COL_NAME);

        contactsItems = addContacts(context, cursor, contactsItems, R.string.partypeople, R.string.edit);
        cursor.close();

        //Contacts

        selection = UserColumns.COL_NAME  + " like ? and " + UserColumns.COL_USER_STATE  + " = ?";
        cursor = db.query(PartyDB.USER_TBL , null,  selection, new String[] {searchQuery, String.valueOf(Globals.STATE_CONTACT)},
                null, null, UserColumns.COL_NAME);
        contactsItems = addContacts(context, cursor, contactsItems, R.string.contacts, R.string.empty);
        cursor.close();

        //Blocked

        selection = UserColumns.COL_NAME  + " like ? and " + UserColumns.COL_USER_STATE  + " = ?";
        cursor = db.query(PartyDB.USER_TBL , null,  selection, new String[] {searchQuery, String.valueOf(Globals.STATE_BLOCKED)},
                null, null, UserColumns.COL_NAME);
        contactsItems = addContacts(context, cursor, contactsItems, R.string.blocked, R.string.edit);
        cursor.close();

        return contactsItems;
    }

    /**
     * Turns a contact_list cursor, or the member join from getCrowdMembersForListView, into a
     * header plus one ContactItem per row, adds nothing for an empty cursor, closes the cursor and
     * returns the list it was given.
     */
    private ArrayList<ContactItem> addContacts(Context context, Cursor cursor, ArrayList<ContactItem> contactsItems, int sectionTitle, int actionName){
        if (cursor.getCount() > 0){
            contactsItems.add(new ContactItem(true, context.getString(sectionTitle),
                    context.getString(actionName)));

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String phone_nr = cursor.getString(cursor.getColumnIndex(UserColumns.COL_PHONE_NR ));
                // An empty or null phone_nr means a joined member has no contact_list row, so the
                // number is taken from the member column. A plain contact_list cursor has no
                // member column, getColumnIndex gives -1, getString fails and the row is skipped.
                if (phone_nr == null || phone_nr.equals("")){
                    try {
                        phone_nr = cursor.getString(cursor.getColumnIndex(CrowdMemberColumns.COL_MEMBER));
                    }
                    catch (Exception e)
                    {
                        Log.d(TAG, "Catch 2");
                        cursor.moveToNext();
                        continue;
                    }
                }

                // A row with no number from either column is left out of the list.
                if (phone_nr == null || phone_nr.equals("")) {
                    cursor.moveToNext();
                    continue;
                }

                ContactItem contactItem = new ContactItem(false,
                        phone_nr,
                        cursor.getString(cursor.getColumnIndex(UserColumns.COL_NAME)),
                        cursor.getInt(cursor.getColumnIndex(UserColumns.COL_PARTYMODE)),
                        cursor.getLong(cursor.getColumnIndex(UserColumns.COL_LAST_PARTIFIED)),
                        cursor.getInt(cursor.getColumnIndex(UserColumns.COL_USER_STATE)),
                        cursor.getInt(cursor.getColumnIndex(UserColumns.COL_GET_NOTIFICATION)),
                        cursor.getString (cursor.getColumnIndex(UserColumns.COL_IMGON)),
                        cursor.getString (cursor.getColumnIndex(UserColumns.COL_IMGOFF)),
                        cursor.getString (cursor.getColumnIndex(UserColumns.COL_IMGPENDING)),
                        cursor.getInt(cursor.getColumnIndex(UserColumns.COL_IN_ADDRESSBOOK)) == 1);

                //Field only in crowd member table
                int  columnIndex = cursor.getColumnIndex(CrowdMemberColumns.COL_STATUS);
                // getColumnIndex returns -1 for a plain contact_list cursor, so crowd status and
                // status message are set only for rows of the member join.
                if (columnIndex != -1) {
                    int status = cursor.getInt(columnIndex);
                    contactItem.setCrowdStatus(status);
                }

                //Field only in crowd member table
                columnIndex = cursor.getColumnIndex(CrowdMemberColumns.COL_STATUS_MSG);
                if (columnIndex != -1) {
                    String statusMsg = cursor.getString(columnIndex);
                    contactItem.setCrowdStatusMsg(statusMsg);
                }

                contactsItems.add(contactItem);
                cursor.moveToNext();
            }
        }

        cursor.close();
        return contactsItems;
    }

    /**
     * Creates or updates one crowd; any null argument makes it return without writing.
     */
    public void upsertCrowd(Context context, String id, String title, String location, String owner,
                            boolean invite_friends, int status, int color, long time){
        if (context == null || id == null || title == null || location == null || owner == null)
            return;

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(CrowdColumns.COL_ID, id);
        values.put(CrowdColumns.COL_TITLE, title);
        values.put(CrowdColumns.COL_LOCATION, location);
        values.put(CrowdColumns.COL_INVITE_FRIENDS, invite_friends);
        values.put(CrowdColumns.COL_COLOR, color);
        values.put(CrowdColumns.COL_TIME, time);

        // An existing crowd gets title, location, invite_friends, color and time overwritten but
        // keeps its owner and status, so a decision stored by decideCrowd survives a later upsert
        // of the same crowd.
        int count = db.update(
                PartyDB.CROWD_TBL,
                values,
                CrowdColumns.COL_ID + "=?",
                new String[] {id});

        // Only a new crowd gets owner and status, and the own number is then added as a member
        // with that same status and an empty message.
        if (count == 0) {
            values.put(CrowdColumns.COL_OWNER, owner);
            values.put(CrowdColumns.COL_STATUS, status);

            db.insert(PartyDB.CROWD_TBL, null, values);

            SharedPreferences settings = context.getSharedPreferences("PartyPrefs", Context.MODE_PRIVATE);
            String own_phone_nr = settings.getString("phone_nr", "");
            upsertCrowdMember(context, id, own_phone_nr, "", status);
        }

        // An empty owner skips the lookup. For an owner not yet in contact_list a non-contact user
        // is added, and the calling thread then sleeps four seconds with SystemClock.sleep, so
        // this call blocks for that long.
        if (! owner.equals("") && !existsUser(context, owner)){
            upsertNonContactUser(context, owner);
            SystemClock.sleep(4 * 1000);
        }
    }

    /**
     * Records a saved image: writes the file path into the column for imageMode and stamps the
     * matching *_lc column with now in epoch seconds, which newImgAvailable compares with the
     * server's value on later syncs. An imageMode that is not one of the three image column names
     * changes nothing, and an unknown number matches no row.
     */
    public void insertImageToDb(Context context, String phone_nr, String imageMode, String filePath){
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();

        String modeColumn = null;
        String modeLcColumn = null;

        switch (imageMode){
            case UserColumns.COL_IMGON:
                modeColumn = UserColumns.COL_IMGON;
                modeLcColumn = UserColumns.COL_IMGON_LAST_CHANGED;
                break;
            case UserColumns.COL_IMGOFF:
                modeColumn = UserColumns.COL_IMGOFF;
                modeLcColumn = UserColumns.COL_IMGOFF_LAST_CHANGED;
                break;
            case UserColumns.COL_IMGPENDING:
                modeColumn = UserColumns.COL_IMGPENDING;
                modeLcColumn = UserColumns.COL_IMGPENDING_LAST_CHANGED;
                break;
        }

        if (modeColumn == null)
            return;

        values.put(modeColumn, filePath);
        values.put(modeLcColumn, System.currentTimeMillis() / 1000);

        db.update(
                PartyDB.USER_TBL,
                values,
                UserColumns.COL_PHONE_NR + "=?",
                new String[] {phone_nr});
    }

    /**
     * Returns the numbers of all rows with in_addressbook 0, whatever their user state;
     * upsertNonContactUser creates rows of this kind.
     */
    public ArrayList<String> getNonContactPmUsers(Context context){

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String selection = UserColumns.COL_IN_ADDRESSBOOK + "=?";

        Cursor cursor = db.query(PartyDB.USER_TBL, new String[] {UserColumns.COL_PHONE_NR} , selection,
                new String[] {String.valueOf(0)}, null, null, null);

        ArrayList<String> contacts = new ArrayList<>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            contacts.add(cursor.getString(cursor.getColumnIndex(UserColumns.COL_PHONE_NR)));
            cursor.moveToNext();
        }
        cursor.close();

        return contacts;

    }

    /**
     * Cut-off in epoch seconds below which crowds count as history; for example now 200000 and
     * CROWD_TO_HISTORY 86400 give 113600.
     */
    private long getCrowdHistoryTime(){
        return  (System.currentTimeMillis() / 1000) - Globals.CROWD_TO_HISTORY;
    }

    /**
     * Cut-off CROWD_STILL_CURRENT seconds before now, so a crowd that started within that window
     * is still listed among invitations or next crowds rather than past ones.
     */
    private long getCrowdCurrentTime(){
        return (System.currentTimeMillis() / 1000) - Globals.CROWD_STILL_CURRENT;
    }

    /**
     * Column names of contact_list. Implementing BaseColumns only adds the _ID and _COUNT name
     * constants; the table has no _id column and is keyed on phone_nr.
     */
    public static abstract class UserColumns implements BaseColumns {
        public static final String COL_PHONE_NR = "phone_nr";
        public static final String COL_NAME = "name";
        public static final String COL_IMGON  = "img_on";
        public static final String COL_IMGOFF  = "img_off";
        public static final String COL_IMGPENDING  = "img_pending";
        /**
         * Each *_lc column holds the time its image was last saved locally; upsertUsers compares
         * against it and insertImageToDb writes it.
         */
        public static final String COL_IMGON_LAST_CHANGED  = "img_on_lc";
        public static final String COL_IMGOFF_LAST_CHANGED  = "img_off_lc";
        public static final String COL_IMGPENDING_LAST_CHANGED  = "img_pending_lc";
        public static final String COL_PARTYMODE_TIME  = "pmode_time";
        public static final String COL_LAST_PARTIFIED = "partified_time";
        public static final String COL_IN_ADDRESSBOOK  = "in_addressbook";
        public static final String COL_USER_STATE  = "user_state";
        public static final String COL_PARTYMODE  = "pmode";
        public static final String COL_INTERACTIONS  = "interactions";
        public static final String COL_GET_NOTIFICATION ="get_notification";
    }

    /**
     * id here is the message table's own generated key, separate from the BaseColumns _ID name.
     */
    public static abstract class CrowdMessageColumns implements BaseColumns {
        public static final String COL_CROWD_ID   = "crowd_id";
        public static final String COL_MSG   = "msg"; //also used for filename
        public static final String COL_IS_IMG   = "img";
        public static final String COL_TIME   = "time";
        public static final String COL_SENDER   = "sender";
        public static final String COL_ID   = "id";
        public static final String COL_DELIVERED   = "delivered";
    }

    /**
     * COL_STATUS_MSG shares the name msg with the message table's text column; the two tables are
     * never joined with each other, so the member join with contact_list has no clash.
     */
    public static abstract class CrowdMemberColumns implements BaseColumns {
        public static final String COL_CROWD_ID   = "crowd_id";
        public static final String COL_MEMBER   = "member";
        public static final String COL_STATUS   = "status";
        public static final String COL_STATUS_MSG   = "msg";
    }

    /**
     * status holds the same codes used for members, such as CROWD_STATUS_PENDING and
     * CROWD_STATUS_ACCEPTED in the queries above, and decideCrowd writes one value to both tables.
     */
    public static abstract class CrowdColumns implements BaseColumns {
        public static final String COL_ID   = "id";
        public static final String COL_STATUS   = "status";
        public static final String COL_OWNER   = "owner";
        public static final String COL_TITLE   = "title";
        public static final String COL_LOCATION   = "location";
        public static final String COL_INVITE_FRIENDS   = "invite_friends";
        public static final String COL_COLOR   = "color";
        public static final String COL_TIME   = "time";
        public static final String COL_CANCELLED   = "cancelled";
    }
}
