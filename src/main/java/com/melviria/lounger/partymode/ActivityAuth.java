/*
 * Checks the entered country and phone number, sends a login request through SendDataIntentService
 * and waits for the reply on this class's name. On the reply it stores the session and the own
 * number in the app's shared preferences and opens ActivityMain. A progress bar shows from the
 * send until handleResponse or handleError hides it.
 */
package com.melviria.lounger.partymode;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login with country and phone number. The backend answers with the session (sid, uid).
 */
public class ActivityAuth extends AppCompatActivity implements NetworkResponseHandler {

    NetworkResponseBroadcastReceiver networkResponseBroadcastReceiver;
    private EditText countryText;
    private EditText phoneText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.login);
        }

        countryText = findViewById(R.id.country);
        phoneText = findViewById(R.id.phone_nr);
        // The country field is pre-filled with the SIM's ISO code in upper case; without a
        // telephony service or a SIM code it keeps the layout's text.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getSimCountryIso() != null) {
            countryText.setText(telephonyManager.getSimCountryIso().toUpperCase());
        }

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        networkResponseBroadcastReceiver = new NetworkResponseBroadcastReceiver(this);
        IntentFilter receiveFilter = new IntentFilter(getClass().getName());
        LocalBroadcastManager.getInstance(this).registerReceiver(networkResponseBroadcastReceiver, receiveFilter);
    }

    private void login() {
        // The code is trimmed and upper-cased so input typed in lower case with stray spaces still
        // matches a region code.
        String country_code = countryText.getText().toString().trim().toUpperCase();
        // Null for an empty number or one that is not valid in that country.
        String phone_nr = PhoneNumberUtils.formatNumberToE164(phoneText.getText().toString(), country_code);
        // E.164 form is a plus sign, the country calling code and the national number without its
        // trunk prefix, so the same phone reaches the backend in one spelling.
        if (phone_nr == null) {
            Toast.makeText(this, R.string.invalid_phone_nr, Toast.LENGTH_LONG).show();
            return;
        }

        JSONObject req_data = new JSONObject();
        try {
            req_data.put(SendDataIntentService.ACTION, SendDataIntentService.ACTION_LOGIN);
            req_data.put(SendDataIntentService.PHONE_NR, phone_nr);
            // The country code goes in under its preference key, which lets handleResponse read it
            // back from the request copy.
            req_data.put(Globals.SP_COUNTRY_CODE, country_code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, SendDataIntentService.class);
        intent.putExtra(SendDataIntentService.BROADCAST_RECV, getClass().getName());
        intent.putExtra(SendDataIntentService.PARAM_IN_MSG, req_data.toString());
        intent.putExtra(SendDataIntentService.ACTION, SendDataIntentService.ACTION_LOGIN);
        // The progress bar goes on before the service starts and is hidden on both reply paths.
        findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
        startService(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkResponseBroadcastReceiver);
    }

    @Override
    public void handleResponse(Intent intent) {
        findViewById(R.id.progressbar).setVisibility(View.GONE);
        try {
            // sid and uid come from the reply, while the number and the country come from the
            // echoed request.
            JSONObject ret_data = new JSONObject(intent.getStringExtra(SendDataIntentService.PARAM_OUT_MSG));
            JSONObject req_data = new JSONObject(intent.getStringExtra(SendDataIntentService.PARAM_IN_MSG));
            SharedPreferences.Editor editor = getSharedPreferences(Globals.PREF, MODE_PRIVATE).edit();
            editor.putString(Globals.SP_SID, ret_data.getString(SendDataIntentService.SID));
            editor.putString(Globals.SP_UID, ret_data.getString(SendDataIntentService.UID));
            editor.putString(Globals.SP_OWN_PHONE_NR, req_data.getString(SendDataIntentService.PHONE_NR));
            editor.putString(Globals.SP_COUNTRY_CODE, req_data.getString(Globals.SP_COUNTRY_CODE));
            // apply() is reached only if every field was read; a missing field jumps to the catch
            // first, so no partial session is stored and the login screen stays.
            editor.apply();
            // Finishing keeps the login screen off the back stack.
            startActivity(new Intent(this, ActivityMain.class));
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.unexpected_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The receiver has shown the error; the screen stays for another try.
     */
    @Override
    public void handleError(Intent intent) {
        findViewById(R.id.progressbar).setVisibility(View.GONE);
    }
}
