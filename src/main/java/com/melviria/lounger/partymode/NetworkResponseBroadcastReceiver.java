/*
 * Turns a result broadcast from SendDataIntentService into a call on a NetworkResponseHandler. An
 * ERROR_MSG extra is shown as a toast and then passed to handleError; the toast shows a
 * no-connection message instead when no network is connected. A PARAM_OUT_MSG reply whose status
 * field is not the success value shows an auth error, drops the stored SID from PartyPrefs and
 * opens ActivityAuth without calling the handler. Every other intent goes to handleResponse,
 * including a reply that does not parse and an intent with neither extra.
 */
package com.melviria.lounger.partymode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkResponseBroadcastReceiver extends BroadcastReceiver {

    NetworkResponseHandler networkResponseHandler;
    private String TAG = getClass().getName();

    public NetworkResponseBroadcastReceiver(NetworkResponseHandler networkResponseHandler) {
        this.networkResponseHandler = networkResponseHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean has_error = false;
        String text;

        // The error extra is checked first, so an intent carrying both extras takes the error
        // path.
        if ((text = intent.getStringExtra(SendDataIntentService.ERROR_MSG)) != null) {

            if (!checkNetworkConnection(context)) {
                text = context.getResources().getString(R.string.no_internet_connection );
            }

            has_error = true;

            Toast.makeText(context, text, Toast.LENGTH_LONG).show();

        } else if ((text = intent.getStringExtra(SendDataIntentService.PARAM_OUT_MSG)) != null) {

            try {
                JSONObject jsonObject = new JSONObject(text);
                // getString throws JSONException when the status key is missing, which lands in
                // the catch and ends in handleResponse.
                if (!jsonObject.getString(SendDataIntentService.RES_STATUS).equals(SendDataIntentService.RES_STATUS_SUCCESS)) {

                    Toast.makeText(context, R.string.error_not_authenticated,Toast.LENGTH_LONG).show();

                    SharedPreferences settings = context.getSharedPreferences("PartyPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editSid = settings.edit();
                    editSid.remove(SendDataIntentService.SID);
                    editSid.apply();


                    Intent i = new Intent(context, ActivityAuth.class);
                    // Needed so the start works from a receiver context that is not an Activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                    return;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (has_error) {
            networkResponseHandler.handleError(intent);
        } else {
            networkResponseHandler.handleResponse(intent);
        }
    }

    /**
     * True only when an active network exists and reports itself connected; a null NetworkInfo
     * counts as offline.
     */
    private Boolean checkNetworkConnection(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
}
