/*
 * Settings screen with a logout entry, a version line and a vibrate on/off toggle kept in the
 * "PartyPrefs" preferences. Logout wipes every key in that file, including the session ids and the
 * feedback-sent flag that ActivityFeedback reads, signs out of Firebase when a user is signed in,
 * and opens ActivityAuth. The toggle reads the stored "vibrate" value on each click, flips it, and
 * plays a seven-frame animation whose last frame matches the image chosen for that state at
 * start-up. The options menu works like the feedback screen's, with the roles of the feedback and
 * settings items swapped.
 */
package com.melviria.lounger.partymode;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Settings page
 */
public class ActivitySettings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Declared final so the click listeners below can read and write the same preferences
        // object.
        final SharedPreferences sharedPreferences = getSharedPreferences("PartyPrefs", MODE_PRIVATE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        /*
            Set up the action bar
         */
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ico_back);
            actionBar.setTitle(R.string.settings);
        }
        /*
                Set the click listener for "Logout" button
         */
        View logoutView = findViewById(R.id.logoff_entry);
        if (logoutView != null) {
            View.OnClickListener logoffClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /*
                        Reset the shared preferences
                     */
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // clear removes every key, not just login data, so the next ActivityFeedback
                    // visit shows the rating form again and requests carry empty ids.
                    editor.clear();
                    editor.apply();
                    FirebaseAuth mAuth = FirebaseAuth.getInstance();
                    // signOut is called only when a Firebase user is present; the preferences are
                    // wiped either way.
                    if(mAuth.getCurrentUser() != null) {
                        mAuth.signOut();
                    }
                    /*
                        Start the authentication activity
                     */
                    Intent intent = new Intent(getBaseContext(),ActivityAuth.class);
                    startActivity(intent);
                    // Finishing keeps Back from returning to settings after logout.
                    finish();
                }
            };
            logoutView.setOnClickListener(logoffClickListener);
        }
        /*
            Set the version of the app
         */
        TextView textViewVersion = findViewById(R.id.version);
        if (textViewVersion != null) {
            // The version text is passed as a format argument to the versioninfo string resource.
            textViewVersion.setText(getResources().getString(R.string.versioninfo,"1.0.6"));
        }
        /*
            Set the mode of the device
         */
        final ImageView vibrateButton = findViewById(R.id.vibrate_button);
        if (vibrateButton != null) {
            // The default true means a fresh install, or one just logged out, shows vibrate as on
            // with mode_07.
            boolean vibrate = sharedPreferences.getBoolean("vibrate",true);
            if (vibrate) {
                vibrateButton.setImageResource(R.drawable.mode_07);
            } else {
                vibrateButton.setImageResource(R.drawable.mode_01);
            }
            /*
             * Set the onClick listener for vibrateButton
             */
            final int DURATION = 30;
            View.OnClickListener vibrateClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time, not captured from start-up, so every click flips
                    // whatever is stored now.
                    boolean vibrate = sharedPreferences.getBoolean("vibrate",true);
                    AnimationDrawable animation = new AnimationDrawable();
                    // Turning off stores false and plays mode_07 down to mode_01; turning on
                    // stores true and plays mode_01 up to mode_07.
                    if (vibrate) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("vibrate",false);
                        editor.apply();
                        animation.addFrame(ContextCompat.getDrawable(getBaseContext(), R.drawable.mode_07), DURATION);
                        animation.addFrame(ContextCompat.getDrawable(getBaseContext(), R.drawable.mode_06), DURATION);
                        animation.addFrame(ContextCompat.getDrawable(getBaseContext(), R.drawable.mode_05), DURATION);
                        animation.addFrame(ContextCompat.getDrawable(getBaseContext(), R.drawable.mode_04), DURATION);
                        animation.addFrame(ContextCompat.getDrawable(getBaseContext(), R.drawable.mode_03), DURATION);
                        animation.addFrame(ContextCompat.getDrawable(getBaseContext(), R.drawable.mode_02), DURATION);
                        animation.addFrame(ContextCompat.getDrawable(getBaseContext(), R.drawable.mode_01), DURATION);
                    } else {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("vibrate",true);
                        editor.apply();
                        animation.addFrame(ContextCompat.getDrawable(getBaseContext(), R.drawable.mode_01), DURATION);
                        animation.addFrame(ContextCompat.getDrawable(getBaseContext(), R.drawable.mode_02), DURATION);
                        animation.addFrame(ContextCompat.getDrawable(getBaseContext(), R.drawable.mode_03), DURATION);
                        animation.addFrame(ContextCompat.getDrawable(getBaseContext(), R.drawable.mode_04), DURATION);
                        animation.addFrame(ContextCompat.getDrawable(getBaseContext(), R.drawable.mode_05), DURATION);
                        animation.addFrame(ContextCompat.getDrawable(getBaseContext(), R.drawable.mode_06), DURATION);
                        animation.addFrame(ContextCompat.getDrawable(getBaseContext(), R.drawable.mode_07), DURATION);
                    }
                    // A one-shot animation stops on its last frame, which is the same image
                    // onCreate would choose for the new state.
                    animation.setOneShot(true);
                    vibrateButton.setImageDrawable(animation);
                    animation.start();
                }
            };
            vibrateButton.setOnClickListener(vibrateClickListener);
        }
    }
    /*
	     * Create and handle the options menu
	     * --------------------------------------------------------------------------------------------
	     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_options, menu);
        // Hide the item "search"
        menu.findItem(R.id.search).setVisible(false);
        return true;
    }
    // Handle options menu item click -----------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        int id = item.getItemId();
        // Only impressum and feedback open another screen and close this one; the settings item
        // does nothing here, and any other id, such as the up arrow, finishes.
        switch (id) {
            case R.id.impressum:
                intent = new Intent(this,ActivityImpressum.class);
                break;
            case R.id.settings:
                break;
            case R.id.feedback:
                intent = new Intent(this,ActivityFeedback.class);
                break;
            default:
                finish();
                break;
        }
        if (intent != null) {
            startActivity(intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
