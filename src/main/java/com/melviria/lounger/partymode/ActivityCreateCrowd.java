/*
 * Lets the user create a new crowd or edit an existing one. onCreate reads the crowd fields from
 * the starting intent, fills the list with four blank rows, an optional header and the members
 * found in PartyDB, and registers a local receiver keyed on this class's name. The okay item reads
 * the form values from the "PartyPrefs" preferences, checks them, and passes a create_crowd JSON
 * request to SendDataIntentService. handleResponse stores the crowd and its members in PartyDB,
 * clears the form preferences and opens ActivityCrowd. The receiver registered in onCreate is
 * released in onDestroy.
 */
package com.melviria.lounger.partymode;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCreateCrowd extends AppCompatActivity implements NetworkResponseHandler{

    public static final String TAG = "ActivityCreateCrowd";

    private NetworkResponseBroadcastReceiver networkResponseBroadcastReceiver;

    public static final String CROWD_MEMBERS = "crowd_members";
    public static final String CROWD_ID = "crowd_id";
    public static final String CROWD_TITLE = "crowd_title";
    public static final String CROWD_LOCATION = "crowd_location";
    public static final String CROWD_TIME = "crowd_time";
    public static final String CROWD_COLOR = "crowd_color";
    public static final String CROWD_INVITE_FRIENDS = "crowd_invite";
    public static final String ACTIVITY_STARTED_FROM_CROWD = "start_from_crowd";

    /**
     * Phone numbers of the crowd's members. It stays null when the intent has none, and the okay
     * handler turns null into an empty list before sending.
     */
    private ArrayList<String> crowdMembers = null;

    /**
     * A null id means a new crowd is being created. A non-null id means an edit: the title
     * changes, the past-time check is skipped, and the id is sent and reused after the reply.
     */
    private String crowdId = null;
    private String crowdTitle = null;
    private String crowdLocation = null;
    private long crowdTime = 0;
    /**
     * Computed on okay as stored date plus stored time, then sent and saved. crowdTime only comes
     * from the extras and is exposed through its getter.
     */
    private long crowdDateTime = 0;
    /**
     * Taken from the extras with a default of 0 and sent unchanged in the request.
     */
    private int crowdColor = 0;
    private boolean crowdInviteFriends = false;

    /**
     * When true and editing, leaving through a non-okay item reopens ActivityCrowd for the same
     * crowd.
     */
    private boolean activityStartedFromCrowd = false;

    public String getCrowdId(){
        return crowdId;
    }
    public String getCrowdTitle(){
        return crowdTitle;
    }
    public String getCrowdLocation(){
        return crowdLocation;
    }
    public long getCrowdTime(){
        return crowdTime;
    }
    public boolean getInviteFriends(){
        return crowdInviteFriends;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_crowd);

        Bundle extras = getIntent().getExtras();
        // Without extras every field keeps its default, which means new-crowd mode with no
        // members.
        if (extras != null) {
            crowdMembers = extras.getStringArrayList(CROWD_MEMBERS);
            crowdId = extras.getString(CROWD_ID);
            crowdTitle = extras.getString(CROWD_TITLE);
            crowdLocation = extras.getString(CROWD_LOCATION);
            crowdTime = extras.getLong(CROWD_TIME, 0);
            crowdColor = extras.getInt(CROWD_COLOR, 0);
            crowdInviteFriends = extras.getBoolean(CROWD_INVITE_FRIENDS, false);
            activityStartedFromCrowd = extras.getBoolean(ACTIVITY_STARTED_FROM_CROWD, false);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ico_back);

            if(crowdId != null) {
                actionBar.setTitle(R.string.editpartycrowd);
            }
        }

        PartyDB partyDB = new PartyDB();
        // The four blank items always come first, so the header sits at index 4 and the first
        // member at index 5 when members exist.
        final ArrayList<ContactItem> contactItems = new ArrayList();
        contactItems.add(new ContactItem());
        contactItems.add(new ContactItem());
        contactItems.add(new ContactItem());
        contactItems.add(new ContactItem());

        if (crowdMembers != null) {
            // A non-null but empty member list adds no header row.
            if (crowdMembers.size() > 0) {
                contactItems.add(new ContactItem(true, getResources().getString(R.string.invitedpartypeople), getResources().getString(R.string.empty)));
            }

            for (String phoneNumber : crowdMembers) {
                ContactItem pn_record = partyDB.getUser(this, phoneNumber);
                // Numbers that PartyDB cannot resolve get no row, but they stay in crowdMembers
                // and are still sent.
                if (pn_record != null)
                    contactItems.add(pn_record);
            }
        }

        ListView list = (ListView) findViewById(R.id.listView);
        CreateCrowdAdapter adapter = new CreateCrowdAdapter(ActivityCreateCrowd.this, contactItems);
        if(list != null) {
            list.setAdapter(adapter);
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if(fab!=null){
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), ActivityAddToCrowd.class);
                    intent.putExtra(CROWD_ID, crowdId);
                    // With no list from the intent, the members are looked up in PartyDB by
                    // crowdId, which is null for a new crowd.
                    if(crowdMembers != null)
                        intent.putExtra(CROWD_MEMBERS, crowdMembers);
                    else
                        intent.putExtra(CROWD_MEMBERS, (new PartyDB()).getCrowdMemberPhoneNumbers(view.getContext(), crowdId));
                    ActivityCreateCrowd.this.startActivity(intent);
                }
            });
        }

        networkResponseBroadcastReceiver = new NetworkResponseBroadcastReceiver(this);
        // The filter action is the class name, the same string sent as "bcr", so replies for this
        // activity reach handleResponse or handleError.
        IntentFilter receiveFilter = new IntentFilter(getClass().getName());
        LocalBroadcastManager.getInstance(this).registerReceiver(networkResponseBroadcastReceiver, receiveFilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_okay, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.okay: {
                // The form values come from shared preferences, not from views, so they must be
                // stored there before okay is pressed.
                SharedPreferences sharedPref = getSharedPreferences("PartyPrefs", Context.MODE_PRIVATE);
                String uid = sharedPref.getString("uid", "");
                String sid = sharedPref.getString("sid", "");
                crowdLocation = sharedPref.getString(CROWD_LOCATION, "");
                crowdInviteFriends = sharedPref.getBoolean("crowd_invfriends", false);
                // The date and time are added. For example, date 1700000000 plus time 72000 gives
                // 1700072000, which is compared with currentTimeMillis()/1000, so both are treated
                // as seconds.
                crowdDateTime = sharedPref.getLong("crowd_date", 0) + sharedPref.getLong("crowd_time", 0);
                crowdTitle = sharedPref.getString("crowd_title", "");

                if(crowdTitle.equals("")){
                    // Returning true consumes the item without sending anything, so the user can
                    // fix the title.
                    Toast.makeText(this, getResources().getString(R.string.emptytitle), Toast.LENGTH_LONG).show();
                    return true;
                }

                // Only new crowds are rejected for a past time; an edited crowd may keep its
                // original time.
                if(crowdId == null && crowdDateTime < System.currentTimeMillis() / 1000){
                    Toast.makeText(this, getResources().getString(R.string.timeinpast), Toast.LENGTH_LONG).show();
                    return true;
                }

                JSONObject req_data = new JSONObject();
                try {
                    req_data.put("sid", sid);
                    req_data.put("uid", uid);
                    req_data.put("action", "create_crowd");
                    if(crowdId != null){
                        req_data.put("id", crowdId);
                    }
                    req_data.put("title", crowdTitle);
                    req_data.put("location", crowdLocation);
                    req_data.put("time", crowdDateTime);
                    req_data.put("invite_friends", crowdInviteFriends);
                    req_data.put("color", crowdColor);
                    // "members" is always an array because handleResponse reads it back with
                    // getJSONArray.
                    if (crowdMembers == null) {
                        crowdMembers = new ArrayList<>();
                    }
                    req_data.put("members", new JSONArray(crowdMembers));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent ni = new Intent(this, SendDataIntentService.class);
                ni.putExtra("bcr", this.getClass().getName());
                // The request goes out as "imsg"; handleResponse reads "imsg" and "omsg" back from
                // the reply intent.
                ni.putExtra("imsg", req_data.toString());
                ni.putExtra("action", "create_crowd");

                // The progress bar stays visible until handleResponse or handleError hides it.
                View progressBar = findViewById(R.id.progressbar);
                if(progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
                startService(ni);
            }
            break;

            default:
                // Home/up and any other item land here. ActivityCrowd is reopened only for an edit
                // that started from a crowd screen.
                if(activityStartedFromCrowd && crowdId != null){
                    Intent intent = new Intent(this, ActivityCrowd.class);
                    intent.putExtra(CROWD_ID, crowdId);
                    this.startActivity(intent);
                }
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This pairs with the registration in onCreate, so replies stop arriving once the activity
        // is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkResponseBroadcastReceiver);
    }

    /**
     * These three methods work directly on crowdMembers, so they need it to be non-null first.
     */
    public boolean isCrowdMember(String phone_nr){
        return crowdMembers.contains(phone_nr);
    }

    public void removeCrowdMember(String phone_nr){
        crowdMembers.remove(phone_nr);
    }

    public void addCrowdMember(String phone_nr){
        crowdMembers.add(phone_nr);
    }

    @Override
    public void handleResponse(Intent intent){
        View progressBar = findViewById(R.id.progressbar);
        if(progressBar != null)
            progressBar.setVisibility(View.GONE);

        try {
            JSONObject ret_data = new JSONObject(intent.getStringExtra("omsg"));
            JSONObject req_data = new JSONObject(intent.getStringExtra("imsg"));
            String id;
            // A new crowd takes its id from the reply. A missing key throws and lands in the
            // catch, and the literal string "null" gets the same error toast; either way nothing
            // is stored.
            if(crowdId == null) {
                id = ret_data.getString("id");
                if(id==null || id.equals("null")){
                    Toast.makeText(this, R.string.error_crowd_create, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else {
                id = crowdId;
            }

            // Members come from the request, which includes the empty list created on okay.
            JSONArray members = req_data.getJSONArray("members");

            PartyDB partyDB = new PartyDB();
            // The crowd is saved as accepted with the combined date-time, and every listed member
            // is saved as pending.
            partyDB.upsertCrowd(this, id, crowdTitle, crowdLocation, "", crowdInviteFriends, Globals.CROWD_STATUS_ACCEPTED, crowdColor, crowdDateTime);
            for(int i = 0; i < members.length(); ++i){
                partyDB.upsertCrowdMember(this, id, members.getString(i), null, Globals.CROWD_STATUS_PENDING);
            }

            SharedPreferences sharedPref = getSharedPreferences("PartyPrefs", Context.MODE_PRIVATE);
            String phone_nr = sharedPref.getString("phone_nr", null);
            if(phone_nr != null){
                // The user's own number is stored as accepted, while other members are pending.
                partyDB.upsertCrowdMember(this, id, phone_nr, "", Globals.CROWD_STATUS_ACCEPTED);
            }

            // Location, date, time and title are reset so the next form starts empty; the invite
            // flag is left as it is.
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            sharedPrefEditor.putString(CROWD_LOCATION, "");
            sharedPrefEditor.putLong("crowd_date", 0);
            sharedPrefEditor.putLong("crowd_time", 0);
            sharedPrefEditor.putString(CROWD_TITLE, "");
            sharedPrefEditor.apply();

            // Both a new crowd and an edited one end by showing ActivityCrowd for the resolved id
            // and closing this screen.
            Intent intentActivity = new Intent(this, ActivityCrowd.class);
            intentActivity.putExtra(CROWD_ID, id);
            this.startActivity(intentActivity);
            finish();
        }
        catch (JSONException e){
            e.printStackTrace();
            Toast.makeText(this, R.string.error_crowd_create, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void handleError(Intent intent){
        // Errors only hide the progress bar; the activity stays open so okay can be pressed again.
        View progressBar = findViewById(R.id.progressbar);
        if(progressBar != null)
            progressBar.setVisibility(View.GONE);
    }
}
