/*
 * Loads the crowd row once, sets up three pager pages and clears the crowd's unread state. Each
 * page sends its requests through SendDataIntentService, and the reply is routed back to that same
 * page. The pictures page pings the chat page after a change so both lists redraw. The members
 * page reloads the crowd row after a decision and writes it back to the activity's crowdItem.
 */
package com.melviria.lounger.partymode;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One crowd: its chat, its pictures and its members, on three pages. Each page's local broadcast
 * action is its class name plus the crowd id.
 */
public class ActivityCrowd extends AppCompatActivity {

    /**
     * Index of friendsFragment in the fragments array; a pending crowd opens on it so the accept
     * and decline buttons are seen first.
     */
    private static final int POSITION_MEMBERS = 2;
    String crowdId;
    CrowdItem crowdItem;
    private Partycrowd_friends friendsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crowd);
        // crowdId must be set before the pages are created, because each page reads it from this
        // activity in its own onCreate.
        crowdId = getIntent().getStringExtra(ActivityCreateCrowd.CROWD_ID);
        // The crowd must exist in PartyDB; the title, status, owner and the fields handed to
        // editing all come from this row.
        crowdItem = new PartyDB().getCrowd(this, crowdId);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ico_back);
            actionBar.setTitle(crowdItem.getTitle());
        }

        friendsFragment = new Partycrowd_friends();
        final Fragment[] fragments = {new Partycrowd_fullChat(), new Partycrowd_pics(), friendsFragment};
        final int[] titles = {R.string.chat, R.string.pictures, R.string.members};
        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        // With three pages, a limit of three keeps every other page alive while swiping.
        viewPager.setOffscreenPageLimit(fragments.length);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // getItem hands out the prebuilt instances, in the same order as titles.
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.sliding_tabs)).setupWithViewPager(viewPager);
        if (crowdItem.getStatus() == Globals.CROWD_STATUS_PENDING) {
            viewPager.setCurrentItem(POSITION_MEMBERS);
        }

        // The crowd's messages count as read now.
        SharedPreferences sharedPreferences = getSharedPreferences(Globals.PREF, MODE_PRIVATE);
        // The unread count is stored per crowd under its prefix plus the crowd id, so removing it
        // resets only this crowd.
        sharedPreferences.edit().remove(Globals.SP_NOTIFICATION_UNREAD_MSG_COUNT + crowdId).apply();
        // -1 means no notification id was stored for this crowd; otherwise the notification's id
        // is the stored value plus the unread-message offset, e.g. a stored 5 cancels 5 plus that
        // offset.
        int notificationId = sharedPreferences.getInt(Globals.SP_NOTIFICATION_CROWD_MSG + crowdId, -1);
        if (notificationId != -1) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .cancel(notificationId + MyFcmListenerService.ID_CROWD_DATA_OFFSET_UNREAD_MESSAGE);
        }
    }

    public Partycrowd_friends getFriendsFragment() {
        return friendsFragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the own crowd (empty owner) can be edited.
        if (crowdItem.getOwner().equals("")) {
            // The single edit item gets Menu.FIRST as its id, which onOptionsItemSelected checks.
            menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.editpartycrowd);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Editing hands every stored crowd field to ActivityCreateCrowd and flags that it was
        // started from a crowd.
        if (item.getItemId() == Menu.FIRST) {
            intent = new Intent(this, ActivityCreateCrowd.class);
            intent.putExtra(ActivityCreateCrowd.CROWD_ID, crowdId);
            intent.putExtra(ActivityCreateCrowd.CROWD_TITLE, crowdItem.getTitle());
            intent.putExtra(ActivityCreateCrowd.CROWD_LOCATION, crowdItem.getLocation());
            intent.putExtra(ActivityCreateCrowd.CROWD_TIME, crowdItem.getTime());
            intent.putExtra(ActivityCreateCrowd.CROWD_COLOR, crowdItem.getColor());
            intent.putExtra(ActivityCreateCrowd.CROWD_INVITE_FRIENDS, crowdItem.getInvite_friends());
            intent.putExtra(ActivityCreateCrowd.ACTIVITY_STARTED_FROM_CROWD, true);
        } else {
            intent = new Intent(this, ActivityMain.class);
            intent.putExtra(ActivityMain.INTENT_POSITION, ActivityMain.POSITION_PARTYCROWD);
        }
        startActivity(intent);
        // Either way this screen is finished, so it leaves the back stack.
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * A page of the crowd: its local broadcast action is its class name plus the crowd id, and its
     * requests' replies come back there.
     */
    abstract static class CrowdPage extends Fragment implements NetworkResponseHandler {
        String crowdId;
        NetworkResponseBroadcastReceiver networkResponseBroadcastReceiver;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The page must sit in an ActivityCrowd whose crowdId is already set.
            crowdId = ((ActivityCrowd) getActivity()).crowdId;
            networkResponseBroadcastReceiver = new NetworkResponseBroadcastReceiver(this);
            // getClass() gives the concrete page, so e.g. the chat page of crowd 42 listens on its
            // own class name followed by 42, apart from the pictures page and from other crowds.
            IntentFilter receiveFilter = new IntentFilter(getClass().getName() + crowdId);
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(networkResponseBroadcastReceiver, receiveFilter);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(networkResponseBroadcastReceiver);
        }

        /**
         * Adds the action, the session and the crowd id to the caller's req_data, so callers put
         * in only their own fields. id travels as an extra outside the JSON and comes back with
         * the reply, so the handler can match the reply to a stored row; it may be null.
         */
        void send(JSONObject req_data, String action, String id) {
            SharedPreferences sharedPreferences = getContext().getSharedPreferences(Globals.PREF, Context.MODE_PRIVATE);
            try {
                req_data.put(SendDataIntentService.ACTION, action);
                req_data.put(SendDataIntentService.SID, sharedPreferences.getString(Globals.SP_SID, ""));
                req_data.put(SendDataIntentService.UID, sharedPreferences.getString(Globals.SP_UID, ""));
                req_data.put(SendDataIntentService.CROWD_ID, crowdId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(getContext(), SendDataIntentService.class);
            // This is the same string as the filter in onCreate, so the reply comes back to this
            // page.
            intent.putExtra(SendDataIntentService.BROADCAST_RECV, getClass().getName() + crowdId);
            intent.putExtra(SendDataIntentService.PARAM_IN_MSG, req_data.toString());
            intent.putExtra(SendDataIntentService.ACTION, action);
            intent.putExtra(SendDataIntentService.ID, id);
            getContext().startService(intent);
        }
    }

    /**
     * The base of the two message pages: lists the crowd's messages and follows their delivery.
     */
    public static class Partycrowd_chat extends CrowdPage {
        /**
         * Built in createView, so it exists only once onCreateView has run; updateLists relies on
         * that.
         */
        CrowdMessageAdapter crowdMessageAdapter;

        View createView(LayoutInflater inflater, ViewGroup container, int layout) {
            View v = inflater.inflate(layout, container, false);
            crowdMessageAdapter = new CrowdMessageAdapter(getActivity(), this, getCrowdMessages(crowdId), crowdId);
            ((ListView) v.findViewById(R.id.msg_list)).setAdapter(crowdMessageAdapter);
            return v;
        }

        public ArrayList<CrowdMessageItem> getCrowdMessages(String crowdId) {
            // The last argument is true only on the pictures page, so the two pages ask for
            // different message sets.
            return new PartyDB().getCrowdMessagesFromDb(getContext(), crowdId, this instanceof Partycrowd_pics);
        }

        /**
         * Stores the message as not delivered yet and sends it with its row id.
         */
        void sendMessage(String msg, boolean isImg, String storedMsg) {
            // The row is written first, with the send time in whole seconds (12345 ms becomes 12),
            // and its row id is kept to match the reply.
            long msgId = new PartyDB().upsertMessage(getContext(), crowdId, storedMsg, isImg,
                    System.currentTimeMillis() / 1000, Globals.CROWD_MSG_DELIVERED_NOT, null);
            JSONObject req_data = new JSONObject();
            // msg is what goes over the network and storedMsg what is kept locally; for text they
            // are equal, for a picture msg is base64 data and storedMsg its file path.
            try {
                req_data.put(SendDataIntentService.CROWD_MSG, msg);
                req_data.put(SendDataIntentService.CROWD_MSG_ISIMG, isImg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The row id goes as a string so handleResponse and handleError can parse it back to
            // the same long.
            send(req_data, SendDataIntentService.ACTION_SEND_MSG, String.valueOf(msgId));
            // Redrawing at once shows the new message before any reply arrives.
            updateLists();
        }

        /**
         * Shows the new list; the pictures page has the chat page show it too, as a pushed picture does.
         */
        void updateLists() {
            crowdMessageAdapter.updateDataset();
            // Only the pictures page pings the chat page; the chat page's own updateLists does not
            // broadcast, so the ping does not bounce back.
            if (this instanceof Partycrowd_pics) {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(Partycrowd_fullChat.class.getName() + crowdId)
                        .putExtra(SendDataIntentService.ACTION, SendDataIntentService.ACTION_RECV_MSG));
            }
        }

        @Override
        public void handleResponse(Intent intent) {
            if (SendDataIntentService.ACTION_SEND_MSG.equals(intent.getStringExtra(SendDataIntentService.ACTION))) {
                // The row id given to send() comes back here.
                long msgId = Long.parseLong(intent.getStringExtra(SendDataIntentService.ID));
                PartyDB partyDB = new PartyDB();
                try {
                    JSONObject ret_data = new JSONObject(intent.getStringExtra(SendDataIntentService.PARAM_OUT_MSG));
                    // The server's message time replaces the local send time.
                    partyDB.setDeliveryTime(getContext(), msgId, ret_data.getLong(SendDataIntentService.CROWD_MSG_TIME));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The message is marked delivered even if its time could not be read from the
                // reply.
                partyDB.setDeliveredMessage(getContext(), msgId, Globals.CROWD_MSG_DELIVERED_SUCCESS);
            }
            // "resv_msg" only asks for the new list.
            updateLists();
        }

        @Override
        public void handleError(Intent intent) {
            // Only a failed send changes a row, marking it failed; other failed actions leave the
            // list as it is.
            if (SendDataIntentService.ACTION_SEND_MSG.equals(intent.getStringExtra(SendDataIntentService.ACTION))) {
                new PartyDB().setDeliveredMessage(getContext(), Long.parseLong(intent.getStringExtra(SendDataIntentService.ID)),
                        Globals.CROWD_MSG_DELIVERED_FAILED);
                updateLists();
            }
        }
    }

    /**
     * Every message, with a text field; unsent text is kept as a draft.
     */
    public static class Partycrowd_fullChat extends Partycrowd_chat {
        private EditText msgInput;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = createView(inflater, container, R.layout.fragment_crowd_chat);
            msgInput = (EditText) v.findViewById(R.id.msg_input);
            // The draft is stored per crowd and is empty if none was saved.
            msgInput.setText(getContext().getSharedPreferences(Globals.PREF, Context.MODE_PRIVATE)
                    .getString(Globals.SP_MSG_DRAFT_PREFIX_ + crowdId, ""));
            v.findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String msg = msgInput.getText().toString();
                    // Input that is only whitespace is not sent; any other text is sent untrimmed.
                    if (!msg.trim().equals("")) {
                        // The field is cleared before sending, so the next onPause saves an empty
                        // draft instead of the sent text.
                        msgInput.setText("");
                        sendMessage(msg, false, msg);
                    }
                }
            });
            return v;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Every pause overwrites the crowd's draft with the field's current text.
            getContext().getSharedPreferences(Globals.PREF, Context.MODE_PRIVATE).edit()
                    .putString(Globals.SP_MSG_DRAFT_PREFIX_ + crowdId, msgInput.getText().toString()).apply();
        }
    }

    /**
     * The picture messages; a picture from the gallery is sent as base64 JPEG.
     */
    public static class Partycrowd_pics extends Partycrowd_chat {
        /**
         * Request code that onActivityResult checks to recognise the gallery result.
         */
        private static final int REQUEST_GALLERY = 1;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = createView(inflater, container, R.layout.fragment_crowd_pics);
            v.findViewById(R.id.add_pic).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any image type is offered through a chooser; the pick comes back to this
                    // fragment's onActivityResult.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.addpic)), REQUEST_GALLERY);
                }
            });
            return v;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Nothing happens for another request, a cancelled pick or a missing result.
            if (requestCode != REQUEST_GALLERY || resultCode != Activity.RESULT_OK || data == null) return;
            // The picture is decoded scaled against the IMAGE_LARGE bound in both directions; if
            // it cannot be read, nothing is sent.
            Bitmap img = MyImage.decodeSampledBitmapFromUri(getContext(), data.getData(), Globals.IMAGE_LARGE, Globals.IMAGE_LARGE);
            if (img == null) return;
            String path = MyImage.getNewAbsoluteInternalImagePath(getContext());
            // The JPEG is written at quality 100 to a fresh internal path and the stream closes on
            // its own; if the write fails, nothing is sent.
            try (FileOutputStream out = new FileOutputStream(path)) {
                img.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // The network gets the base64 form of the decoded picture, while the database keeps
            // the file path.
            sendMessage(MyImage.encodeToBase64(img), true, path);
        }
    }

    /**
     * The members by their answer; an invitation can be accepted or declined here.
     */
    public static class Partycrowd_friends extends CrowdPage {
        /**
         * Kept so showMembers can redraw after a decision reply.
         */
        private View view;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.fragment_crowd_friends, container, false);
            view.findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepting needs no message, so an empty one is sent.
                    decide(Globals.CROWD_STATUS_ACCEPTED, "");
                }
            });
            view.findViewById(R.id.decline).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeclineCrowd declineCrowd = new DeclineCrowd();
                    // The target fragment lets the dialog call decide on this page once the user
                    // confirms.
                    declineCrowd.setTargetFragment(Partycrowd_friends.this, 0);
                    declineCrowd.show(getFragmentManager(), "DeclineCrowd");
                }
            });
            showMembers();
            return view;
        }

        private void showMembers() {
            PartyDB partyDB = new PartyDB();
            // The crowd row is reloaded and also given to the activity, so its crowdItem holds the
            // new status.
            CrowdItem crowdItem = partyDB.getCrowd(getContext(), crowdId);
            ((ActivityCrowd) getActivity()).crowdItem = crowdItem;
            // The accept and decline buttons show only while the crowd is pending, so they
            // disappear after a decision.
            view.findViewById(R.id.decide_layout).setVisibility(
                    crowdItem.getStatus() == Globals.CROWD_STATUS_PENDING ? View.VISIBLE : View.GONE);
            ((ListView) view.findViewById(R.id.member_list)).setAdapter(new CrowdMemberAdapter(getActivity(),
                    partyDB.getCrowdMembersForListView(getContext(), crowdId), crowdItem));
        }

        void decide(int status, String msg) {
            JSONObject req_data = new JSONObject();
            try {
                req_data.put(SendDataIntentService.CROWD_MEMBER_STATUS, status);
                req_data.put(SendDataIntentService.CROWD_MEMBER_MSG, msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A decision needs no row id, so id is null.
            send(req_data, SendDataIntentService.ACTION_DECIDE_CROWD, null);
        }

        @Override
        public void handleResponse(Intent intent) {
            try {
                JSONObject req_data = new JSONObject(intent.getStringExtra(SendDataIntentService.PARAM_IN_MSG));
                // The action extra chooses the case; any action not listed is ignored.
                switch (intent.getStringExtra(SendDataIntentService.ACTION)) {
                    case SendDataIntentService.ACTION_PARTIFY:
                        // A partify request sent to this page's action carries the person's id in
                        // PARTIFY; the name for the toast is looked up locally.
                        String name = new PartyDB().getUserName(getContext(), req_data.getString(SendDataIntentService.PARTIFY));
                        Toast.makeText(getContext(), name + " " + getString(R.string.partify_success), Toast.LENGTH_LONG).show();
                        break;
                    case SendDataIntentService.ACTION_DECIDE_CROWD:
                        // The status comes from the echoed request, not from the reply; the page
                        // is then redrawn from PartyDB.
                        new PartyDB().decideCrowd(getContext(), crowdId, req_data.getInt(SendDataIntentService.CROWD_MEMBER_STATUS));
                        showMembers();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void handleError(Intent intent) {
        }

        /**
         * Asks for a message and declines the crowd with it.
         */
        public static class DeclineCrowd extends DialogFragment {
            @NonNull
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // The text field is built in code and is the whole content of the dialog.
                final EditText msgInput = new EditText(getContext());
                msgInput.setHint(R.string.decline_hint);
                return new AlertDialog.Builder(getContext())
                        .setTitle(R.string.decline)
                        .setView(msgInput)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            // OK declines with the typed text, which may be empty; Cancel only
                            // closes the dialog.
                            public void onClick(DialogInterface dialog, int which) {
                                ((Partycrowd_friends) getTargetFragment()).decide(Globals.CROWD_STATUS_DECLINED, msgInput.getText().toString());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
            }
        }
    }
}
