/*
 * Lets the user tick party people from the local database and narrow them with a search box, then
 * sends the picked phone numbers on. A new crowd hands them to ActivityCreateCrowd as an extra; an
 * existing crowd sends them to the backend through SendDataIntentService. The selection lives in
 * crowdMembers: it starts from the intent and changes only through the three member methods. The
 * reply comes back on this class's name to the receiver registered in onCreate. handleResponse
 * then stores the members locally and opens the crowd screen.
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
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the party people of a crowd: a new crowd goes on to ActivityCreateCrowd with them, an
 * existing one (extra crowd_id) gets them through "add_to_crowd".
 */
public class ActivityAddToCrowd extends AppCompatActivity implements NetworkResponseHandler {

    NetworkResponseBroadcastReceiver networkResponseBroadcastReceiver;
    ContactAdapter contactAdapter;
    private ArrayList<String> crowdMembers;
    private String crowdId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_crowd);

        // crowdId is null while a new crowd is being put together; crowdCreated() uses that to
        // choose the path in onOptionsItemSelected.
        crowdId = getIntent().getStringExtra(ActivityCreateCrowd.CROWD_ID);
        crowdMembers = getIntent().getStringArrayListExtra(ActivityCreateCrowd.CROWD_MEMBERS);
        // Without a member list in the intent the selection starts empty, so the member methods
        // never work on a null list.
        if (crowdMembers == null) {
            crowdMembers = new ArrayList<>();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ico_back);
            actionBar.setTitle(R.string.add_to_crowd);
        }

        PartyDB partyDB = new PartyDB();
        contactAdapter = new ContactAdapter(this, partyDB.getPartyPeopleFromDB(this, null, ContactAdapter.LIST_TYPE_ADD_TO_CROWD), ContactAdapter.LIST_TYPE_ADD_TO_CROWD);
        ListView listView = (ListView) findViewById(R.id.contact_list);
        listView.setAdapter(contactAdapter);

        SearchView searchView = (SearchView) findViewById(R.id.search);
        // Every keystroke hands the whole current query to the adapter; submitting adds nothing
        // because the filtering already happened while typing.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                contactAdapter.updatePMContacts(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        });

        networkResponseBroadcastReceiver = new NetworkResponseBroadcastReceiver(this);
        // The action is the full class name, the same string passed as BROADCAST_RECV when
        // sending, which is how the service's reply reaches this receiver; it is unregistered in
        // onDestroy.
        IntentFilter receiveFilter = new IntentFilter(getClass().getName());
        LocalBroadcastManager.getInstance(this).registerReceiver(networkResponseBroadcastReceiver, receiveFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkResponseBroadcastReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_okay, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than okay, the home-up arrow included, just closes the screen without
        // sending anything.
        if (item.getItemId() != R.id.okay) {
            finish();
        } else if (!crowdCreated()) {
            // For a new crowd the picked numbers travel on as an extra, and this screen is
            // finished so back does not return to it.
            Intent intent = new Intent(this, ActivityCreateCrowd.class);
            intent.putExtra(ActivityCreateCrowd.CROWD_MEMBERS, crowdMembers);
            startActivity(intent);
            finish();
        } else {
            SharedPreferences sharedPreferences = getSharedPreferences(Globals.PREF, MODE_PRIVATE);
            JSONObject req_data = new JSONObject();
            try {
                req_data.put(SendDataIntentService.ACTION, SendDataIntentService.ACTION_ADD_TO_CROWD);
                // The session values default to empty strings when nothing is stored.
                req_data.put(SendDataIntentService.SID, sharedPreferences.getString(Globals.SP_SID, ""));
                req_data.put(SendDataIntentService.UID, sharedPreferences.getString(Globals.SP_UID, ""));
                req_data.put(SendDataIntentService.CROWD_ID, crowdId);
                // The members go as a JSON array of phone number strings.
                req_data.put(SendDataIntentService.CROWD_MEMBERS, new JSONArray(crowdMembers));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The ACTION extra repeats the action outside the JSON; the screen stays open until
            // handleResponse finishes it.
            Intent intent = new Intent(this, SendDataIntentService.class);
            intent.putExtra(SendDataIntentService.BROADCAST_RECV, getClass().getName());
            intent.putExtra(SendDataIntentService.PARAM_IN_MSG, req_data.toString());
            intent.putExtra(SendDataIntentService.ACTION, SendDataIntentService.ACTION_ADD_TO_CROWD);
            startService(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The selection is a plain list: add does not check for duplicates, so a number should be
     * checked with isCrowdMember before adding, and remove drops only its first occurrence.
     */
    public boolean isCrowdMember(String phone_nr) {
        return crowdMembers.contains(phone_nr);
    }

    public void addCrowdMember(String phone_nr) {
        crowdMembers.add(phone_nr);
    }

    public void removeCrowdMember(String phone_nr) {
        crowdMembers.remove(phone_nr);
    }

    public boolean crowdCreated() {
        return crowdId != null;
    }

    @Override
    public void handleResponse(Intent intent) {
        try {
            // The member list is read back from the request copy in PARAM_IN_MSG, not from the
            // reply, so the local rows mirror what was sent.
            JSONArray members = new JSONObject(intent.getStringExtra(SendDataIntentService.PARAM_IN_MSG))
                    .getJSONArray(SendDataIntentService.CROWD_MEMBERS);
            PartyDB partyDB = new PartyDB();
            for (int i = 0; i < members.length(); ++i) {
                // New members start pending, known ones keep their answer.
                partyDB.upsertCrowdMember(this, crowdId, members.getString(i), null, Globals.CROWD_STATUS_DO_NO_CHANGE_STATUS);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // On an unreadable request copy the screen stays open and the crowd screen is not
            // opened.
            return;
        }
        // The crowd screen is opened only after every member is stored, for the same crowd id.
        Intent intentActivity = new Intent(this, ActivityCrowd.class);
        intentActivity.putExtra(ActivityCreateCrowd.CROWD_ID, crowdId);
        startActivity(intentActivity);
        finish();
    }

    /**
     * The receiver has shown the error; the screen stays for another try.
     */
    @Override
    public void handleError(Intent intent) {
    }
}
