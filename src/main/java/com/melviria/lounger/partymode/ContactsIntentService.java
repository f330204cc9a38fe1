/*
 * Runs each request on the IntentService worker thread and dispatches on the action extra. The
 * contact upload and the name refresh both read the address book into E.164 numbers mapped to
 * names. Each builds a JSON object of user rows keyed by number and hands it to
 * PartyDBIntentService to upsert, so this service never writes those rows itself. The upload also
 * starts SendDataIntentService with the request and names Main_partymode as the receiver of the
 * reply. The picture path reads the user from PartyDB, downloads from the API, writes a JPEG to
 * internal storage and records its path in PartyDB.
 */
package com.melviria.lounger.partymode;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works with the phone's address book and the contacts' pictures, chosen by the "action" extra:
 * "send_contacts", "refresh_names" (extra "force" 1 skips the wait) and "get_image" (extras
 * "phone_nr" and "imagemode", the picture column).
 */
public class ContactsIntentService extends IntentService {

    private static final String TAG = "ContactsIntentService";

    public ContactsIntentService() {
        // The name passed to IntentService names its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getStringExtra(SendDataIntentService.ACTION);
        // An intent without an action does nothing, and an unknown action matches no case and is
        // ignored.
        if (action == null) return;
        switch (action) {
            case SendDataIntentService.ACTION_SEND_CONTACTS:
                sendContacts();
                break;
            case "refresh_names":
                // A missing "force" extra or any value other than 1 keeps the rate limit.
                refreshNames(intent.getIntExtra("force", 0) == 1);
                break;
            case "get_image":
                getImage(intent.getStringExtra(SendDataIntentService.PHONE_NR), intent.getStringExtra(SendDataIntentService.IMAGE_MODE));
                break;
        }
    }

    /**
     * Stores every address-book contact as a user and sends the numbers; Main_partymode stores
     * what the reply says of the app users among them.
     */
    private void sendContacts() {
        SharedPreferences sharedpreferences = getSharedPreferences(Globals.PREF, MODE_PRIVATE);
        // Times are seconds since the epoch, and a missing timestamp reads as 0, so the first
        // upload goes ahead; a later one is skipped until FREQUENCY_SEND_CONTACTS seconds have
        // passed since the stored time.
        if (System.currentTimeMillis() / 1000 - sharedpreferences.getLong(Globals.SP_CONTACTS_LAST_SENT, 0) < Globals.FREQUENCY_SEND_CONTACTS) return;
        Map<String, String> addressBook = readAddressBook();
        // Null means the contacts permission is missing, so nothing is stored or sent.
        if (addressBook == null) return;

        JSONObject users = new JSONObject();
        JSONArray numbers = new JSONArray();
        JSONObject req_data = new JSONObject();
        try {
            // Each address-book number becomes both a user row marked as in the address book and
            // an entry in the list sent.
            for (Map.Entry<String, String> entry : addressBook.entrySet()) {
                users.put(entry.getKey(), addressBookUser(entry.getValue()));
                numbers.put(entry.getKey());
            }
            // Stored users outside the address book are added only to the numbers sent, with no
            // user row from here, so the reply also covers them.
            for (String phone_nr : new PartyDB().getNonContactPmUsers(this)) {
                numbers.put(phone_nr);
            }
            req_data.put(SendDataIntentService.ACTION, SendDataIntentService.ACTION_SEND_CONTACTS);
            req_data.put(SendDataIntentService.SID, sharedpreferences.getString(Globals.SP_SID, null));
            req_data.put(SendDataIntentService.UID, sharedpreferences.getString(Globals.SP_UID, null));
            req_data.put(SendDataIntentService.CONTACTS, numbers);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The rows are queued for storage before the request goes out.
        storeUsers(users);

        Intent sendout_intent = new Intent(this, SendDataIntentService.class);
        // The receiver's class name tells SendDataIntentService where to broadcast the reply.
        sendout_intent.putExtra(SendDataIntentService.BROADCAST_RECV, ActivityMain.Main_partymode.class.getName());
        sendout_intent.putExtra(SendDataIntentService.PARAM_IN_MSG, req_data.toString());
        sendout_intent.putExtra(SendDataIntentService.ACTION, SendDataIntentService.ACTION_SEND_CONTACTS);
        startService(sendout_intent);
    }

    /**
     * Stored users whose number the address book holds take the name from there.
     */
    private void refreshNames(boolean force) {
        SharedPreferences sharedpreferences = getSharedPreferences(Globals.PREF, MODE_PRIVATE);
        long now = System.currentTimeMillis() / 1000;
        // Without force, a refresh within FREQUENCY_REFRESH_NAMES seconds of the last one is
        // skipped. The time is written only after the address book was read, so a run without the
        // permission does not delay the next one.
        if (!force && now - sharedpreferences.getLong(Globals.SP_NAMES_LAST_REFRESHED, 0) < Globals.FREQUENCY_REFRESH_NAMES) return;
        Map<String, String> addressBook = readAddressBook();
        if (addressBook == null) return;

        JSONObject users = new JSONObject();
        try {
            for (ContactItem user : new PartyDB().getAllUsersFromDb(this)) {
                // Header items are skipped, and users whose number the address book lacks get no
                // row, so their stored name stays as it is.
                String name = user.isHeader() ? null : addressBook.get(user.getPhone_number());
                if (name != null) {
                    users.put(user.getPhone_number(), addressBookUser(name));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        storeUsers(users);
        // The time is the one taken before reading the address book, and apply writes it in the
        // background.
        sharedpreferences.edit().putLong(Globals.SP_NAMES_LAST_REFRESHED, now).apply();
    }

    /**
     * Both address-book paths set exactly these two columns: the name and the in-address-book flag
     * 1.
     */
    private JSONObject addressBookUser(String name) throws JSONException {
        JSONObject user = new JSONObject();
        user.put(PartyDB.UserColumns.COL_NAME, name);
        user.put(PartyDB.UserColumns.COL_IN_ADDRESSBOOK, 1);
        return user;
    }

    /**
     * The upsert runs in PartyDBIntentService. An empty object is still handed over when no user
     * matched.
     */
    private void storeUsers(JSONObject users) {
        Intent intent = new Intent(this, PartyDBIntentService.class);
        intent.putExtra(PartyDBIntentService.METHOD, PartyDBIntentService.METHOD_UPSERT);
        intent.putExtra(PartyDBIntentService.ADDRESSBOOK, users.toString());
        startService(intent);
    }

    /**
     * Numbers in E.164 with the own country, mapped to their names; null without the permission.
     */
    private Map<String, String> readAddressBook() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // The stored country code lets local numbers be put into E.164: with the code the tests
        // log in with, "0664 1111111" becomes "+436641111111".
        String country_code = getSharedPreferences(Globals.PREF, MODE_PRIVATE).getString(Globals.SP_COUNTRY_CODE, "");
        Map<String, String> addressBook = new HashMap<>();
        // Asks for every phone row with the display name first and the number second, which
        // matches the indexes 0 and 1 read below.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        // A null cursor gives an empty map, not null, so callers still go on with no address-book
        // entries.
        if (cursor == null) return addressBook;
        while (cursor.moveToNext()) {
            // Numbers that can't be put into E.164 give null and are dropped.
            String phone_nr = PhoneNumberUtils.formatNumberToE164(cursor.getString(1), country_code);
            if (phone_nr != null) {
                // Different spellings of one number share a key, and the name of the row read last
                // wins.
                addressBook.put(phone_nr, cursor.getString(0));
            }
        }
        cursor.close();
        return addressBook;
    }

    /**
     * Downloads the picture that the user's column for this mode names and records the file, saved
     * under the picture's name in the profile-pic folder.
     */
    private void getImage(String phone_nr, String imageMode) {
        PartyDB partyDB = new PartyDB();
        ContactItem user = partyDB.getUser(this, phone_nr);
        // An unknown number or a missing mode ends the request.
        if (user == null || imageMode == null) return;
        String name;
        // The mode is matched against the column names, and any value other than the on or off
        // column takes the pending picture.
        switch (imageMode) {
            case PartyDB.UserColumns.COL_IMGON:
                name = user.getImgOn();
                break;
            case PartyDB.UserColumns.COL_IMGOFF:
                name = user.getImgOff();
                break;
            default:
                name = user.getImgPending();
        }
        if (name == null) return;
        // After a download the column holds the saved file, which is named as the picture.
        name = new File(name).getName();
        Bitmap bitmap = MyImage.getBitmapFromURL(Globals.API_LINK + Globals.API_IMAGES + name);
        // A failed download or a body that isn't a picture leaves the row unchanged.
        if (bitmap == null) return;

        File dir = new File(getFilesDir(), Globals.INTERNAL_PROFILE_PIC_DIR);
        // The result of mkdirs is ignored; if the folder can't be made, opening the file below
        // fails with an IOException.
        dir.mkdirs();
        String path = new File(dir, name).getAbsolutePath();
        // A file of the same name is overwritten. The decoded bitmap is re-encoded as JPEG at
        // quality 100, whatever format was downloaded.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.i(TAG, e.toString());
            // After a write failure the path is not recorded.
            return;
        }
        // Stores the absolute path for this user under the same mode that chose the picture.
        partyDB.insertImageToDb(this, phone_nr, imageMode, path);
    }
}
