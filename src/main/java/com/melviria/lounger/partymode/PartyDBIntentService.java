/*
 * Runs PartyDB work on the IntentService worker thread and picks the operation from the METHOD
 * string extra. An upsert parses the ADDRESSBOOK extra as JSON and hands it to upsertUsers. The
 * partify and get_notification cases pass the PHONE_NR extra, and get_notification also passes an
 * int flag.
 */
package com.melviria.lounger.partymode;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class PartyDBIntentService extends IntentService {

    public static final String METHOD = "method";
    public static final String METHOD_UPSERT = "upsert";
    public static final String METHOD_GET_NOTIFICATION = "get_notification";
    public static final String METHOD_PARTIFY = "partify";
    public static final String METHOD_GET_ALL_USERS = "get_users";
    public static final String METHOD_BLOCK = "block";

    public static final String ADDRESSBOOK = "addressbook";
    public static final String CONTACT_ITEMS = "contact_items";
    public static final String BROADCAST_RECV = "bcr";

    private static final String TAG = "PartyDBIntentService";

    public PartyDBIntentService() {
        super("PartyDBIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {

        String method =  intent.getStringExtra(METHOD);
        intent.getStringExtra(BROADCAST_RECV);

        // A new PartyDB is made for each intent, and IntentService handles intents one at a time.
        PartyDB pdb = new PartyDB();

        // A METHOD value matching no case, such as get_users or block, does nothing here.
        switch (method) {
            case METHOD_UPSERT:
                try {
                    // Invalid JSON is only printed and the upsert is skipped.
                    JSONObject addressbook = new JSONObject(intent.getStringExtra(ADDRESSBOOK));
                    pdb.upsertUsers(this, addressbook);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case METHOD_PARTIFY:
                pdb.partified(this, intent.getStringExtra(SendDataIntentService.PHONE_NR));
                break;
            case METHOD_GET_NOTIFICATION:
                pdb.setGetNotification(this, intent.getStringExtra(SendDataIntentService.PHONE_NR),
                        intent.getIntExtra(METHOD_GET_NOTIFICATION, Globals.NOTIFICATION_TRUE));
                break;
        }

    }
}
