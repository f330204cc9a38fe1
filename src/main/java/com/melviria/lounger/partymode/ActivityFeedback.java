/*
 * Shows a five-star rating form with a text box, or a thank-you layout once a stored flag says
 * feedback was already sent, and hands the rating to a background service. onCreate picks the
 * layout from the "PartyPrefs" flag, registers a local broadcast receiver filtered on TAG, and
 * wires the stars and the send button. The send button builds a JSON request from the stored
 * session ids, the star count and the text, and passes TAG to SendDataIntentService as "bcr"
 * alongside that request. handleResponse stores the sent flag and, for ratings above three, offers
 * a web page before closing; lower ratings close at once.
 */
package com.melviria.lounger.partymode;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feedback Activity to send feedback to server
 */
public class ActivityFeedback extends AppCompatActivity implements NetworkResponseHandler {
    /**
     * Receiver registered in onCreate and unregistered in onDestroy; it is built with this
     * activity as its NetworkResponseHandler, which is how handleResponse and handleError are
     * reached.
     */
    NetworkResponseBroadcastReceiver networkResponseBroadcastReceiver;
    /**
     * Runtime class name, used both as the IntentFilter action in onCreate and as the "bcr" extra
     * handed to the service, so the two always carry the same string.
     */
    private final String TAG = this.getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = getSharedPreferences("PartyPrefs", MODE_PRIVATE);
        String feedback = sharedPreferences.getString("feedback","");
        // The flag is the literal "feedback" written by handleResponse; the default "" means the
        // rating form is shown on a first visit.
        if (feedback.equals("feedback")) {
            setContentView(R.layout.activity_feedback_sent);
        } else {
            setContentView(R.layout.activity_feedback);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ico_back);
            actionBar.setTitle(R.string.feedback);
        }
        networkResponseBroadcastReceiver = new NetworkResponseBroadcastReceiver(this);
        IntentFilter receiveFilter = new IntentFilter(TAG);
        LocalBroadcastManager.getInstance(this).registerReceiver(networkResponseBroadcastReceiver, receiveFilter);
        // Must run after setContentView, since it looks up the star, text and button views in
        // whichever layout was chosen above.
        setClickListener();
    }

    /**
     * Set the click listener
     */
    private void setClickListener() {
        /*
            Click listener - star view
         */
        final ImageView[] star_view = { (ImageView)findViewById(R.id.star_1), (ImageView)findViewById(R.id.star_2), (ImageView)findViewById(R.id.star_3), (ImageView)findViewById(R.id.star_4), (ImageView)findViewById(R.id.star_5)};
        // Shared by all five stars; the selection lives only in the image tags, where true marks a
        // filled star and null an empty one, and the send button reads those tags back.
        View.OnClickListener starClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing every star first lets a lower click undo a higher one: clicking star 5
                // then star 2 first empties all five, then cases star_2 and star_1 fill indices 1
                // and 0 only.
                for (ImageView imageView : star_view) {
                    imageView.setImageResource(R.drawable.ico_feedbackstar_normal);
                    imageView.setTag(null);
                }
                // Fall through on purpose: fill every star up to the clicked one
                switch(v.getId()) {
                    case R.id.star_5:
                        star_view[4].setImageResource(R.drawable.ico_feedbackstar_filled);
                        star_view[4].setTag(true);
                    case R.id.star_4:
                        star_view[3].setImageResource(R.drawable.ico_feedbackstar_filled);
                        star_view[3].setTag(true);
                    case R.id.star_3:
                        star_view[2].setImageResource(R.drawable.ico_feedbackstar_filled);
                        star_view[2].setTag(true);
                    case R.id.star_2:
                        star_view[1].setImageResource(R.drawable.ico_feedbackstar_filled);
                        star_view[1].setTag(true);
                    case R.id.star_1:
                        star_view[0].setImageResource(R.drawable.ico_feedbackstar_filled);
                        star_view[0].setTag(true);
                }
            }
        };
        // Without the star views (feedback already sent) there is nothing more to set up
        for (ImageView imageView : star_view) {
            if (imageView != null) {
                imageView.setOnClickListener(starClickListener);
            } else return;
        }
        /*
            Click listener - "Send feedback" button
         */
        Button sendButton = findViewById(R.id.send_button);
        final EditText editText = findViewById(R.id.editText);
        // If either the text box or the button is missing, the send path is simply not wired.
        if (editText != null && sendButton != null) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = getBaseContext();
                    if (context != null) {
                        // Each later check overwrites the earlier one, so the result is the
                        // highest filled index plus one; since filling always runs from index 0
                        // upward, tags on indices 0 to 3 give 4.
                        int stars = 0;
                        if (star_view[0].getTag() != null) stars = 1;
                        if (star_view[1].getTag() != null) stars = 2;
                        if (star_view[2].getTag() != null) stars = 3;
                        if (star_view[3].getTag() != null) stars = 4;
                        if (star_view[4].getTag() != null) stars = 5;
                        String feedback = editText.getText().toString();
                        // With no star chosen the click does nothing, even if text was typed.
                        if (stars != 0) {
                            /*
                                Json object for feedback request
                            */
                            JSONObject req_data = new JSONObject();
                            SharedPreferences sharedPreferences = getSharedPreferences("PartyPrefs", MODE_PRIVATE);
                            try {
                                // Missing ids are sent as empty strings rather than left out of
                                // the request.
                                String sid = sharedPreferences.getString("sid","");
                                String uid = sharedPreferences.getString("uid","");
                                req_data.put("sid",sid);
                                req_data.put("uid",uid);
                                req_data.put("action","feedback");
                                req_data.put("feedback",feedback);
                                req_data.put("stars",stars);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Intent intent = new Intent(getBaseContext(),SendDataIntentService.class);
                            // "bcr" names the broadcast action this activity listens on, "imsg"
                            // carries the JSON text, and "action" repeats the request type outside
                            // the JSON.
                            intent.putExtra("bcr",TAG);
                            intent.putExtra("imsg",req_data.toString());
                            intent.putExtra("action","feedback");
                            /*
                                Show the progress bar
                             */
                            View progressBar = findViewById(R.id.progressbar);
                            // The progress bar is shown before the service starts.
                            if (progressBar != null) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            context.startService(intent);
                        }
                    }
                }
            });
        }
    }
    /*
	 * on destroy - unregister receiver
	 * --------------------------------------------------------------------------------------------
	 */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkResponseBroadcastReceiver);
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
        // Impressum and settings open that screen and close this one; the feedback item does
        // nothing because this is already the feedback screen; any other id, such as the toolbar's
        // up arrow, just finishes the activity.
        switch (id) {
            case R.id.impressum:
                intent = new Intent(this,ActivityImpressum.class);
                break;
            case R.id.settings:
                intent = new Intent(this,ActivitySettings.class);
                break;
            case R.id.feedback:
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
    /*
	 * Handle the server response
	 * -------------------------------------------------------------------------------------------
	 */
    @Override
    public void handleResponse(android.content.Intent intent) {
        // The sent flag is written only once the server has taken the rating; a failed send
        // leaves the form to send again.
        SharedPreferences.Editor editor = getSharedPreferences("PartyPrefs", MODE_PRIVATE).edit();
        editor.putString("feedback","feedback");
        editor.apply();
        // The star count is read back from the "imsg" extra of the response; if that JSON cannot
        // be parsed, stars stays 0 and the activity just finishes.
        int stars = 0;
        try {
            JSONObject imsg = new JSONObject(intent.getStringExtra("imsg"));
            stars = imsg.getInt("stars");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only ratings of 4 or 5 show the dialog; a rating of 3, for example, finishes at once.
        if (stars > 3) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    // set a title
                    .setTitle(R.string.feedback_thank)
                    // set the message
                    .setMessage(R.string.feedback_body)
                    // add the button "yes", opens the feedback page in the browser
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        // Opens the feedback page through ACTION_VIEW, so any app that handles the
                        // URL can take it, then closes this screen.
                        public void onClick(DialogInterface dialog, int which) {
                            String url = "https://www.feedbackhost.example/feedback2";
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                            finish();
                        }

                    // add the button "no" to close the activity
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }

                    // icon
                    })
                    .setIcon(android.R.drawable.ic_dialog_info);
            // The activity stays open behind the dialog until one of its two buttons finishes it.
            builder.show();
        } else finish();
    }
    @Override
    public void handleError(Intent intent) {

    }
}
