/*
 * Picks the first screen at launch: a session counts as stored only when both the session id and
 * the user id are in the app's private preferences. The splash then finishes itself, so Back never
 * returns to it.
 */
package com.melviria.lounger.partymode;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher: opens the main screen for a stored session, else the login.
 */
public class ActivitySplash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = getSharedPreferences(Globals.PREF, MODE_PRIVATE);
        boolean authenticated = sharedPreferences.getString(Globals.SP_SID, null) != null
                && sharedPreferences.getString(Globals.SP_UID, null) != null;
        startActivity(new Intent(this, authenticated ? ActivityMain.class : ActivityAuth.class));
        finish();
    }
}
