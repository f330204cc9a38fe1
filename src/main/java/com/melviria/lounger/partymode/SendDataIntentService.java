/*
 * Posts a JSON request to the backend and reports the outcome as a local broadcast. The caller
 * puts the body in PARAM_IN_MSG, optional extra HTTP headers in HTTP_HEADERS, and the receiver's
 * action in BROADCAST_RECV. The constants are the extra names and JSON keys shared with the other
 * services and the receiver. The broadcast repeats the request body, ID and ACTION and adds either
 * the reply in PARAM_OUT_MSG or a network error text in ERROR_MSG, which is the pair
 * NetworkResponseBroadcastReceiver tells apart. IntentService runs one request at a time on its
 * worker thread.
 */
package com.melviria.lounger.partymode;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class SendDataIntentService extends IntentService {

    /**
     * ACTION values name the request type; callers set the same value in the JSON body and as the
     * ACTION extra.
     */
    public static final String ACTION_GCM_TOKEN = "gcm";
    public static final String ACTION_UPDATE_IMG = "update_img";
    public static final String ACTION_GET_IMG = "get_img";
    public static final String ACTION = "action";

    public static final String ACTION_SEND_CONTACTS = "send_contacts";
    public static final String ACTION_GET_USERNAME = "get_usrname";

    public static final String ACTION_SET_PMODE = "set_pmode";
    public static final String ACTION_PARTIFY = "partify";

    public static final String ACTION_CREATE_CROWD = "create_crowd";
    public static final String ACTION_ADD_TO_CROWD = "add_to_crowd";
    public static final String ACTION_DECIDE_CROWD = "dec_crowd";
    public static final String ACTION_SEND_MSG = "send_msg";
    public static final String ACTION_RECV_MSG = "resv_msg";

    public static final String ACTION_FEEDBACK = "feedback";

    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_CAMPAIGN = "campaign";

    public static final String PARTYMODE = "pmode";
    public static final String PARTYMODE_TIME = "pmode_time";


    public static final String ACTION_SEND_PROFILE = "send_profile";
    public static final String ACTION_SHOW_NOTIFICATION = "show_notification";

    public static final String ACTION_BLOCK = "block";


    public static final String PARAM_OUT_MSG = "omsg";
    public static final String PARAM_IN_MSG = "imsg";
    /**
     * The receiver compares this reply field with RES_STATUS_SUCCESS; any other value sends the
     * user back to authentication.
     */
    public static final String RES_STATUS = "state";
    public static final String RES_STATUS_SUCCESS = "success";
    public static final String HTTP_HEADERS = "headers";
    /**
     * Same key as PartyDBIntentService.BROADCAST_RECV.
     */
    public static final String BROADCAST_RECV = "bcr";
    public static final String ERROR_MSG = "errormsg";

    public static final String ID = "id";         /* passed back with the result to identify the request */

    public static final String CONTACTS = "contacts";
    public static final String PROFILE_FIRSTNAME = "firstname";
    public static final String PROFILE_LASTNAME = "lastname";
    public static final String PROFILE_GENDER = "gender";
    public static final String PROFILE_BIRTHDAY = "birthday";
    public static final String PROFILE_PARTYNAME = "partyname";
    public static final String PROFILE_ADDRESS = "address";
    public static final String PROFILE_EMAIL = "email";
    public static final String PROFILE_IMGPENDING = "img_pending";
    public static final String PROFILE_IMGON = "img_on";
    public static final String PROFILE_IMGOFF = "img_off";
    public static final String PARTIFY = "partify";
    public static final String PARTIFY_TIMESTAMP = "timestamp";


    public static final String UID = "uid";
    public static final String SID = "sid";
    public static final String ID_TOKEN = "id_token";
    public static final String PHONE_NR = "phone_nr";
    public static final String USER_STATE = "user_state";

    public static final String IMAGE = "img";
    public static final String IMAGE_MODE = "imagemode";

    public static final String CROWD_MEMBERS = "members";
    public static final String CROWD_TIME = "time";
    public static final String CROWD_INVITE_FRIENDS = "invite_friends";
    public static final String CROWD_MEMBERS_PENDING = "pending";
    public static final String CROWD_MEMBERS_ACCEPTED = "accepted";
    public static final String CROWD_MEMBERS_DECLINED = "declined";
    public static final String CROWD_OWNER = "owner";
    public static final String CROWD_TITLE = "title";
    public static final String CROWD_LOCATION = "location";
    public static final String CROWD_COLOR = "color";
    /**
     * Shares the "id" string with ID, as CROWD_MEMBER_MSG shares "msg" with CROWD_MSG, so each
     * pair of names cannot be told apart within one JSON object or intent.
     */
    public static final String CROWD_ID = "id";
    public static final String CROWD_MSG = "msg";
    public static final String CROWD_MSG_SENDER = "msgsender";
    public static final String CROWD_MSG_TIME = "msgtime";
    public static final String CROWD_MSG_ISIMG = "isimg";
    public static final String CROWD_TIMESTAMP = "timestamp";

    public static final String ENABLE_CAMPAIGN = "enable";
    public static final String CAMPAIGN_ID = "campaign_id";

    public static final String CROWD_MEMBER_STATUS = "status";
    public static final String CROWD_MEMBER_MSG = "msg";

    public static final String FEEDBACK_TEXT = "feedback";
    public static final String FEEDBACK_STARS = "stars";

    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_BODY = "body";


    private static final String TAG = "SendDataIntent";

    public SendDataIntentService() {
        super(TAG);

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String response = null;

            try {
                String body;
                URL url = new URL("https://app.backend.example:8060");
                // A missing body makes getBytes throw; the catch below then leaves response null
                // and an error is broadcast.
                body = intent.getStringExtra(PARAM_IN_MSG);

                byte[] postData = body.getBytes(Charset.forName("UTF-8"));
                // Content-Length counts UTF-8 bytes, not characters: a body of {"a":"é"} is 9
                // characters but 10 bytes.
                int postDataLength = postData.length;

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                conn.setUseCaches(false);

                Serializable headers_ser = intent.getSerializableExtra(HTTP_HEADERS);

                if (headers_ser != null) {

                    // Headers are applied after the defaults above, so a map entry with the same
                    // name, such as Content-Type, replaces the default.
                    HashMap<String, String> headers = (HashMap<String, String>) headers_ser;

                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        conn.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                // Writing the body sends the request; getInputStream then throws for HTTP status
                // codes of 400 and up, which also ends as an error broadcast.
                conn.getOutputStream().write(postData);

                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuilder sb = new StringBuilder();

                String line;

                // readLine drops line breaks, so a multi-line reply arrives as one joined string;
                // JSON still parses because breaks between tokens are only whitespace.
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }

                response = sb.toString();


            } catch (Exception e) {
                // Any failure, from building the URL to reading the reply, is only logged, and
                // response stays null.
                Log.i("SendDataIntent", e.toString());
            }

            String action = intent.getStringExtra(ACTION);

            // The receiver always gets an ACTION extra, "unknown" when the request had none.
            if (action == null) action = "unknown";

            /* the result is broadcast only if BROADCAST_RECV names a receiver action */
            String bcr = intent.getStringExtra(BROADCAST_RECV);
            if (bcr != null) {

                Intent broadcastIntent = new Intent(bcr);

                // The original body is echoed back so the handler can see what was sent.
                broadcastIntent.putExtra(PARAM_IN_MSG, intent.getStringExtra(PARAM_IN_MSG));

                broadcastIntent.putExtra(ID, intent.getStringExtra(ID));

                broadcastIntent.putExtra(ACTION, action);

                if (response != null) { // or error

                    // A reply of zero lines yields an empty string rather than null, so it is
                    // still sent as a reply, not an error.
                    broadcastIntent.putExtra(PARAM_OUT_MSG, response);

                /* what to do in case of network error */
                } else {

                    broadcastIntent.putExtra(ERROR_MSG, getResources().getString(R.string.network_error));
                }

                // Local broadcasts reach only receivers registered through LocalBroadcastManager
                // in this app's process.
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

            }
        }
    }

}
