/*
 * Sends the device's push token to the backend only when at least FREQUENCY_SEND_GCM seconds have
 * passed since the time stored in PartyPrefs. onHandleIntent compares the current Unix time with
 * the gcm_token_sent value and takes the token from the gcm extra or from FirebaseInstanceId.
 * sendRegistrationToServer then wraps the token with the stored sid and uid in a JSON request and
 * hands it to SendDataIntentService. Failures while getting or sending the token are logged and
 * dropped.
 */
package com.melviria.lounger.partymode;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationIntentServi";

    public RegistrationIntentService() {
        super(TAG);

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences settings = getSharedPreferences("PartyPrefs", MODE_PRIVATE);
        // Defaults to 0 when never stored, so the first run always passes the time check.
        Long gcm_token_last_sent = settings.getLong("gcm_token_sent", 0);

        // FREQUENCY_SEND_GCM is 86400 seconds. For example, a stored 1000 allows the next send
        // once the current time reaches 87400.
        if ((System.currentTimeMillis() / 1000L - gcm_token_last_sent) >= Globals.FREQUENCY_SEND_GCM) {

            try {
                // Without the extra, the token is asked from FCM, which throws while Firebase is
                // not set up.
                String gcm_token = intent.hasExtra("gcm") ? intent.getStringExtra("gcm") : FirebaseInstanceId.getInstance().getToken();
                sendRegistrationToServer(gcm_token);
            } catch (Exception e) {
                Log.d(TAG, "Failed to complete token refresh", e);
            }
        }
    }

    private void sendRegistrationToServer(String gcm_token) {

        JSONObject req_data = new JSONObject();
        SharedPreferences sharedpreferences = getSharedPreferences("PartyPrefs", MODE_PRIVATE);
        // Either value is null if not yet stored; org.json then leaves that key out of the
        // request.
        String sid = sharedpreferences.getString(SendDataIntentService.SID, null);
        String uid = sharedpreferences.getString(SendDataIntentService.UID, null);

        try {
            req_data.put("gcm_token", gcm_token);
            // ACTION goes both in the JSON body for the server and in the intent extra below,
            // which SendDataIntentService echoes in its broadcast.
            req_data.put(SendDataIntentService.ACTION, SendDataIntentService.ACTION_GCM_TOKEN);
            req_data.put(SendDataIntentService.SID, sid);
            req_data.put(SendDataIntentService.UID, uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent sendout_intent = new Intent(this, SendDataIntentService.class);
        // The class name becomes the broadcast action, so only a receiver registered for that
        // action gets the reply.
        sendout_intent.putExtra(SendDataIntentService.BROADCAST_RECV, ActivityMain.Main_partymode.class.getName());
        sendout_intent.putExtra(SendDataIntentService.PARAM_IN_MSG, req_data.toString());
        sendout_intent.putExtra(SendDataIntentService.ACTION, SendDataIntentService.ACTION_GCM_TOKEN);

        startService(sendout_intent);

        return;
    }
}
