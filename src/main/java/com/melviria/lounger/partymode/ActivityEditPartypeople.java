/*
 * Shows the party people list in edit mode, loaded from PartyDB and displayed through
 * ContactAdapter in the party-people tab colors. A local receiver filtered on this class's name
 * delivers network replies. handleResponse acts only on "block" replies, passing the phone number
 * and user state from the echoed request to contactAdapter.postBlock. Any options item returns to
 * ActivityMain on the party people tab.
 */
package com.melviria.lounger.partymode;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEditPartypeople extends AppCompatActivity implements NetworkResponseHandler{

    private static final String TAG = "ActivityEditPartypeople";
    NetworkResponseBroadcastReceiver networkResponseBroadcastReceiver;
    ListView listView;
    ContactAdapter contactAdapter;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_okay, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the inflated layout uses it.
        setTheme(R.style.PartypeopleTabTheme);

        setContentView(R.layout.activity_edit_partypeople);

        CoordinatorLayout l = (CoordinatorLayout) findViewById(R.id.layout);
        // Each view lookup is null-checked, so a layout without that view is skipped instead of
        // failing.
        if(l != null) l.setStatusBarBackgroundColor(ContextCompat.getColor(this, R.color.colorPartypeopleTabDark));

        RelativeLayout layout = ((RelativeLayout) findViewById(R.id.listLayout));
        if(layout != null) layout.setBackgroundResource(R.drawable.bg_partyfriends);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar!=null) {
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPartypeopleTab));
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ico_back);
        }

        // Get Partymode users from database
        PartyDB partyDB = new PartyDB();
        listView = (ListView) findViewById(R.id.contact_list);
        // A null filter is passed along with the edit list type; the adapter gets the same type,
        // so rows are built for editing.
        ArrayList<ContactItem> partyPeople = partyDB.getPartyPeopleFromDB(this, null, ContactAdapter.LIST_TYPE_EDIT_PARTYPEOPLE);
        // The empty-state view stays visible only when the database returns no people.
        if(!partyPeople.isEmpty()) {
            View emptyState = findViewById(R.id.emptystate);
            if(emptyState!=null) emptyState.setVisibility(View.GONE);
        }

        contactAdapter = new ContactAdapter(this, partyPeople, ContactAdapter.LIST_TYPE_EDIT_PARTYPEOPLE);
        if(listView!=null) listView.setAdapter(contactAdapter);

        networkResponseBroadcastReceiver = new NetworkResponseBroadcastReceiver(this);
        // Replies whose action matches this class name reach handleResponse or handleError; the
        // receiver is released in onDestroy.
        IntentFilter receiveFilter = new IntentFilter(getClass().getName());
        LocalBroadcastManager.getInstance(this).registerReceiver(networkResponseBroadcastReceiver, receiveFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkResponseBroadcastReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any action bar item returns to the main activity
        Intent intent = new Intent(this, ActivityMain.class);
        // "pos" tells ActivityMain which tab to show on return.
        intent.putExtra("pos", ActivityMain.POSITION_PARTYPEOPLE);
        startActivity(intent);
        finish();
        return super.onOptionsItemSelected(item);
    }

    public void handleResponse(Intent intent){
        String action = intent.getStringExtra("action");
        switch(action){
            // Only "block" replies update the list; every other action is ignored.
            case "block":
                try {
                    JSONObject param_in_msg = new JSONObject(intent.getStringExtra("imsg"));
                    // The phone number and state come from the request echoed in "imsg", not from
                    // the reply. A parse failure is only logged, and the row stays unchanged.
                    String phone_nr = param_in_msg.getString("phone_nr");
                    int state = param_in_msg.getInt("user_state");
                    contactAdapter.postBlock(phone_nr, state);
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Errors are ignored here, and no message is shown.
     */
    public void handleError(Intent intent){

    }
}
