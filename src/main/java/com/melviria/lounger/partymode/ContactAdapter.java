/*
 * Adapts a list of ContactItem rows for three screens, chosen by the list type given at
 * construction: party people with partify or invite buttons, an edit screen with block and
 * notification toggles, and crowd building with an add/remove toggle. getView builds or reuses a
 * row, and setContents draws the avatar and border from the contact's party mode. Button clicks
 * read the phone number stored in each button's hint, then start SendDataIntentService or
 * PartyDBIntentService. postPartify and postBlock write results back into the in-memory items and
 * redraw. The update methods reload the items from PartyDB for a search string and remember the
 * last one.
 */
package com.melviria.lounger.partymode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactAdapter extends ArrayAdapter<ContactItem> implements Serializable {

    private static final String TAG = "ContactAdapter";

    public final static int FOCUSED_EMPTY = 0;
    /**
     * Search text of the last update call. Passing null to updateContacts or updatePMContacts
     * reuses it, so a refresh keeps the current filter, and both methods share this one value.
     */
    String lastSearchWords = "";
    private int lastFocused = FOCUSED_EMPTY;

    public final static int LIST_TYPE_PARTYPEOPLE = 0; //list for main_partypeople, contacts can be partified
    public final static int LIST_TYPE_EDIT_PARTYPEOPLE = 1; //list for editing partypeople, contact state can be changed
    public final static int LIST_TYPE_ADD_TO_CROWD = 2; //list for main_createcrowd, contact adds to crowd
    /**
     * The hosting activity, used to inflate rows, read resources and start services. In the crowd
     * list it must be an ActivityAddToCrowd.
     */
    private final Activity context;
    /**
     * Same list object handed to ArrayAdapter in the constructor, so clear and addAll in the
     * update methods change this list too, and getView, isEnabled and getItemByPhone_Nr read the
     * reloaded items.
     */
    private ArrayList<ContactItem> contacts;
    private int listType;
    SharedPreferences sharedpreferences;
    /**
     * Session id and user id, read once from the private PartyPrefs file at construction and null
     * when absent. Both go into every block and partify request, so a later change in the
     * preferences is not seen by this adapter.
     */
    private String sid;
    private String uid;

    public ContactAdapter(Activity context, ArrayList<ContactItem> contact, int listType) {
        super(context, R.layout.listview_contact_entry, contact);
        this.context = context;
        this.contacts = contact;
        this.listType = listType;
        sharedpreferences = context.getSharedPreferences("PartyPrefs", Context.MODE_PRIVATE);
        this.sid = sharedpreferences.getString("sid", null);
        this.uid = sharedpreferences.getString("uid", null);
    }

    /**
     * Builds one row. A recycled view is returned as it is when it already shows the same contact
     * or the same header. Otherwise a new row is inflated for the list type, the phone number is
     * stored as its tag for later reuse, and the buttons keep the number in their hint, where the
     * click listeners read it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        final ContactItem contactItem = contacts.get(position);

        //reuse the recycled row if it already shows this contact
        if (convertView != null) {
            // Only contact rows get a tag, the phone number set when the row is built. Header rows
            // have none, so a null tag skips the fast path.
            final Object phone_nr = convertView.getTag();
            if (phone_nr != null) {
                // Crowd rows never take this path, so their icon and listener are always rebuilt
                // from current membership. On this path only image, border, action state and block
                // icon are refreshed; the name and phone text stay as they are, since the tag
                // already matches. An edit row gets its notification toggle (and its hint) only
                // while not blocked, so a row built for the other side of a block is rebuilt.
                if (!contactItem.isHeader() && listType != LIST_TYPE_ADD_TO_CROWD &&
                        phone_nr.equals(contactItem.getPhone_number()) && (listType != LIST_TYPE_EDIT_PARTYPEOPLE ||
                        (contactItem.getState() != Globals.STATE_BLOCKED) == (((TextView) convertView.findViewById(R.id.action)).getHint() != null))) {
                    TextView actionText = (TextView) convertView.findViewById(R.id.action);
                    CircularImageView circularImageView = (CircularImageView) convertView.findViewById(R.id.image);
                    // If the recycled layout lacks either view, the row is rebuilt below instead.
                    if (circularImageView != null && actionText != null) {
                        // Refreshes the border and avatar and, for the party list, the partify
                        // visibility, listener and colour, so a cooldown that has run out
                        // re-enables the button without inflating a new row.
                        setContents(contactItem, circularImageView, actionText);

                        if (listType == LIST_TYPE_EDIT_PARTYPEOPLE) {

                            TextView textView_block = (TextView) convertView.findViewById(R.id.block);
                            if (textView_block != null) {
                                // Redraws the block icon from the current state, in the same way
                                // as the full build.
                                switch (contactItem.getState()) {
                                    case Globals.STATE_BLOCKED:
                                        textView_block.setBackgroundResource(R.drawable.ico_blocked);
                                        break;
                                    default:
                                        textView_block.setBackgroundResource(R.drawable.ico_visible);
                                        break;
                                }
                            }
                        }
                        return convertView;
                    }
                }
            }

            //special case, same view object could be used for two contacts, one is header
            TextView listviewHeaderTitle = (TextView) convertView.findViewById(R.id.listview_header_title);
            // A header row is reused only when its title already equals this header's name;
            // otherwise a new header is inflated.
            if (listviewHeaderTitle != null && contactItem.isHeader() ) {
                if (listviewHeaderTitle.getText().equals(contactItem.getName())) {
                    return convertView;
                }
            }
        }

        View rowView = null;
        // Header rows take their title from the item's name and their right-hand text from its
        // action. Only when the action equals the localised edit string is that text greyed and
        // made clickable. A click opens ActivityEditPartypeople and finishes the current activity,
        // so it leaves the back stack.
        if(contactItem.isHeader() ){
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.listview_header_entry, parent, false);
            TextView listviewHeaderTitle = (TextView) rowView.findViewById(R.id.listview_header_title);
            listviewHeaderTitle.setText(contactItem.getName());
            TextView listviewAction = (TextView) rowView.findViewById(R.id.listview_action);
            listviewAction.setText(contactItem.getAction());
            if (contactItem.getAction().equals(this.getContext().getResources().getString(R.string.edit))) {
                listviewAction.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGrey));
                // getContext returns the Activity passed to the constructor, so this cast holds.
                final Activity activity = (Activity) this.getContext();
                listviewAction.setOnClickListener(new View.OnClickListener() {

                                 @Override
                                 public void onClick(View v) {
                                     Intent intent = new Intent(ContactAdapter.this.getContext(), ActivityEditPartypeople.class);
                                     activity.startActivity(intent);
                                     activity.finish();
                                 }
                             });
            }
            return rowView;
        }
        else {

            //First handle all list entry cases that represent friend or phone contact
            if(listType == LIST_TYPE_PARTYPEOPLE){


                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(R.layout.listview_contact_entry, parent, false);

                final TextView textView = (TextView) rowView.findViewById(R.id.action);

                // Picks the action button by relationship: app users get a partify button,
                // address-book contacts an invite button, and any other state an empty text.
                switch (contactItem.getState()) {


                    case Globals.STATE_PM_USER:

                        textView.setText(R.string.partify);
                        // The hint holds the phone number, which partifyClickListener reads back
                        // from the view.
                        textView.setHint(contactItem.getPhone_number());
                        textView.setOnClickListener(partifyClickListener);
                        textView.setWidth(getContext().getResources().getDimensionPixelSize(R.dimen.partify_width));

                        // lastPartified is in seconds. Partify is offered only after at least
                        // FREQUENCY_PARTIFY = 900 s, and never for the user's own number. Example:
                        // last 1000, now 1899 gives 899, so the button stays disabled.
                        if (((System.currentTimeMillis() / 1000) - contactItem.getLastPartified()) >= Globals.FREQUENCY_PARTIFY
                                && !contactItem.getPhone_number().equals(sharedpreferences.getString("phone_nr", ""))) {
                            textView.setOnClickListener(partifyClickListener);


                        } else {
                            // Greyed and inert while cooling down or for the user's own number.
                            // setContents below overrides this colour and listener when the party
                            // mode is NA, and hides the button for ON and OFF.
                            textView.setTextColor(ContextCompat.getColor(context, R.color.lightGrey));
                            textView.setOnClickListener(null);
                        }
                        break;
                    case Globals.STATE_CONTACT:

                        textView.setText(R.string.invite);
                        textView.setHint(contactItem.getPhone_number());

                        textView.setBackgroundResource(R.drawable.rectangle);
                        ViewGroup.LayoutParams textViewLayoutParams = textView.getLayoutParams();
                        // 90 dp converted to pixels for the screen density, for example 180 px at
                        // a density of 2.0.
                        textViewLayoutParams.width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, context.getResources().getDisplayMetrics()));
                        textViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        textView.setLayoutParams(textViewLayoutParams);

                        textView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // A plain ACTION_SEND carrying only the invitation text; the
                                // contact's phone number is not put into the intent.
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_TEXT, ContactAdapter.this.getContext().getResources().getString(R.string.sms_invitation));
                                intent.setType("text/plain");
                                ContactAdapter.this.getContext().startActivity(intent);

                            }
                        });

                        break;
                    default:
                        textView.setText(R.string.empty);

                }

                CircularImageView circularImageView = (CircularImageView) rowView.findViewById(R.id.image);

                // Called after the switch, so it sees the partify label and can override its
                // listener, colour and visibility.
                setContents(contactItem, circularImageView, textView);
                TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);
                TextView txtPhone = (TextView) rowView.findViewById(R.id.txt_phone_nr);
                String phone_nr = contactItem.getPhone_number();
                String name = contactItem.getName();

                // When the name is missing or just repeats the number, the number becomes the
                // title and the second line is hidden. For example, name "" and number "+4912"
                // show a single line "+4912".
                if (name == null || name.equals("") || name.equals(phone_nr)) {


                    txtPhone.setVisibility(View.GONE);

                    txtTitle.setText(phone_nr);
                } else {
                    txtTitle.setText(name);
                    txtPhone.setText(phone_nr);
                }
                // The tag lets the recycling check in getView recognise this contact on a later
                // call.
                rowView.setTag(contactItem.getPhone_number());



            } else if (listType == LIST_TYPE_EDIT_PARTYPEOPLE) {

                LayoutInflater inflater = context.getLayoutInflater();
                // Edit rows pass no action text to setContents, so there is no partify handling
                // here; the block and notification buttons are built below.
                rowView = inflater.inflate(R.layout.listview_contact_entry_edit, parent, false);

                CircularImageView circularImageView = (CircularImageView) rowView.findViewById(R.id.image);

                setContents(contactItem, circularImageView, null);
                TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);
                TextView txtPhone = (TextView) rowView.findViewById(R.id.txt_phone_nr);
                String phone_nr = contactItem.getPhone_number();
                String name = contactItem.getName();

                if (name == null || name.equals("") || name.equals(phone_nr)) {
                    txtPhone.setVisibility(View.GONE);

                    txtTitle.setText(phone_nr);
                } else {
                    txtTitle.setText(name);
                    txtPhone.setText(phone_nr);
                }
                rowView.setTag(contactItem.getPhone_number());
                TextView textView_block = (TextView) rowView.findViewById(R.id.block);
                // The text is blank because the icon is the background; the hint carries the phone
                // number for the click listener.
                textView_block.setText("   ");
                textView_block.setHint(contactItem.getPhone_number());

                // The icon is decoded only to read its pixel size, which caps the button's width
                // and height.
                Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ico_visible, new BitmapFactory.Options());
                textView_block.setMaxWidth(bitmap.getWidth());
                textView_block.setMaxHeight(bitmap.getHeight());

                switch (contactItem.getState()) {
                    case Globals.STATE_BLOCKED:
                        textView_block.setBackgroundResource(R.drawable.ico_blocked);
                        break;
                    default:
                        textView_block.setBackgroundResource(R.drawable.ico_visible);
                        break;
                }

                // Sends the opposite state to the server: an app user becomes blocked, and any
                // other state, blocked included, becomes an app user. The item and the icon are
                // not changed here; postBlock updates them.
                textView_block.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        JSONObject req_data = new JSONObject();
                        String phone_nr = (String) ((TextView) v).getHint();
                        try {

                            int new_state;
                            if(contactItem.getState() == Globals.STATE_PM_USER) {
                                new_state = Globals.STATE_BLOCKED;
                            } else {
                                new_state = Globals.STATE_PM_USER;
                            }

                            req_data.put("action", "block");
                            req_data.put("phone_nr", phone_nr);
                            req_data.put("user_state", String.valueOf(new_state));
                            req_data.put("sid", sid);
                            req_data.put("uid", uid);

                        } catch (JSONException e) {
                            // If the request cannot be built, nothing is sent.
                            e.printStackTrace();
                            return;
                        }

                        // make intent to send block request with params to SendDataIntentService
                        Intent intent = new Intent(getContext(), SendDataIntentService.class);
                        intent.putExtra("bcr",
                                ActivityEditPartypeople.class.getName());
                        intent.putExtra("imsg", req_data.toString());
                        intent.putExtra("action", "block");
                        getContext().startService(intent);
                    }
                });

                if (contactItem.getState() != Globals.STATE_BLOCKED) { //only for other than blocked people controls for appuser-specific stuff are loaded


                    // Its hint is set only in this branch. The recycling check uses whether the
                    // hint is present to tell a row built for a blocked contact from one built for
                    // an unblocked contact.
                    TextView textView_notification = (TextView) rowView.findViewById(R.id.action);
                    // NOTIFICATION_FALSE shows the delete icon; every other value shows the add
                    // icon.
                    switch (contactItem.getGetNotification()) {

                        case Globals.NOTIFICATION_FALSE:
                            textView_notification.setBackgroundResource(R.drawable.ico_delete_notification);
                            break;
                        default:
                            textView_notification.setBackgroundResource(R.drawable.ico_add_notification);
                            break;
                    }

                    textView_notification.setHint(contactItem.getPhone_number());
                    textView_notification.setText(" ");
                    Bitmap bitmap2 = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ico_add_notification, new BitmapFactory.Options());
                    textView_notification.setMaxWidth(bitmap2.getWidth());
                    textView_notification.setMaxHeight(bitmap2.getHeight());


                    textView_notification.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            String phone_nr = (String) ((TextView) v).getHint();
                            int newValue;
                            // Flips the flag, updates the icon at once and writes the new value
                            // into the item, then asks PartyDBIntentService to store it. Nothing
                            // is sent to the server here.
                            if (contactItem.getGetNotification() == Globals.NOTIFICATION_FALSE) {
                                newValue = Globals.NOTIFICATION_TRUE;
                                textView_notification.setBackgroundResource(R.drawable.ico_add_notification);
                            } else {
                                newValue = Globals.NOTIFICATION_FALSE;
                                textView_notification.setBackgroundResource(R.drawable.ico_delete_notification);
                            }
                            // The listener holds the item this row was built for, so the next
                            // click toggles from the new value.
                            contactItem.setGetNotification(newValue);

                            //Send to database, update notification column
                            Intent intent_db = new Intent(getContext(), PartyDBIntentService.class);
                            intent_db.putExtra("method", "get_notification");
                            intent_db.putExtra("get_notification", newValue);
                            intent_db.putExtra("phone_nr", phone_nr);
                            getContext().startService(intent_db);



                        }


                    });

                }

            } else if (listType == LIST_TYPE_ADD_TO_CROWD) {

                // Crowd rows call membership methods on the host activity, so any other host gets
                // no row.
                if(!(context instanceof ActivityAddToCrowd)) {
                    return null;
                }

                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(R.layout.listview_contact_entry, parent, false);

                CircularImageView circularImageView = (CircularImageView) rowView.findViewById(R.id.image);

                setContents(contactItem, circularImageView, null);
                TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);
                TextView txtPhone = (TextView) rowView.findViewById(R.id.txt_phone_nr);
                String phone_nr = contactItem.getPhone_number();
                String name = contactItem.getName();

                if (name == null || name.equals("") || name.equals(phone_nr)) {
                    txtPhone.setVisibility(View.GONE);

                    txtTitle.setText(phone_nr);
                } else {
                    txtTitle.setText(name);
                    txtPhone.setText(phone_nr);
                }
                // The tag is set as on the other rows, but the recycling check never reuses crowd
                // rows. Each call rebuilds the row, so membership is read fresh every time.
                rowView.setTag(contactItem.getPhone_number());
                final TextView textView = (TextView) rowView.findViewById(R.id.action);
                textView.setHint(contactItem.getPhone_number());
                textView.setText(" ");
                // The first toggle frame sets the button's maximum size.
                Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.partypeoplemode_01, new BitmapFactory.Options());
                textView.setMaxWidth(bitmap.getWidth());
                textView.setMaxHeight(bitmap.getHeight());

                textView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String phone_nr = (String) ((TextView) v).getHint();


                        // Membership changes before the animation starts. Seven frames of 30 ms
                        // each give a one-shot animation of about 210 ms: removal plays the frames
                        // from mode_07 back to partypeoplemode_01, and adding plays them forward.
                        AnimationDrawable animation = new AnimationDrawable();
                        if (((ActivityAddToCrowd)context).isCrowdMember(phone_nr)) {
                            ((ActivityAddToCrowd)context).removeCrowdMember(phone_nr);
                            animation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_07), 30);
                            animation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_06), 30);
                            animation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_05), 30);
                            animation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_04), 30);
                            animation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.partypeoplemode_03 ), 30);
                            animation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.partypeoplemode_02), 30);
                            animation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.partypeoplemode_01), 30);
                        } else {
                            ((ActivityAddToCrowd)context).addCrowdMember(phone_nr);
                            animation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.partypeoplemode_01), 30);
                            animation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.partypeoplemode_02), 30);
                            animation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.partypeoplemode_03 ), 30);
                            animation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_04), 30);
                            animation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_05), 30);
                            animation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_06), 30);
                            animation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_07), 30);
                        }
                        // One-shot, so the last frame stays as the background: partypeoplemode_01
                        // after removal, mode_07 after adding.
                        animation.setOneShot(true);
                        textView.setBackground(animation);
                        animation.start();




                    }
                });


                // Sets the initial look. Members show the party-mode icon once the crowd is
                // created; before that, a member's button is hidden and has no listener, so the
                // member cannot be removed from here. Non-members show the first toggle frame.
                if (((ActivityAddToCrowd) context).isCrowdMember(contactItem.getPhone_number())) {
                    if (((ActivityAddToCrowd) context).crowdCreated()) {
                        textView.setBackgroundResource(R.drawable.ico_partymodeon);
                    } else {
                        textView.setVisibility(View.GONE);
                        textView.setOnClickListener(null);
                    }
                } else {
                    textView.setBackgroundResource(R.drawable.partypeoplemode_01);
                }
            }
            return rowView;

        }
    }

    /**
     * Draws the avatar from the party mode: NA uses the pending image with a grey border, OFF the
     * off image with red, and ON the on image with green; any other mode changes nothing. An image
     * path that is null, empty or fails to decode leaves the current image in place, so a reused
     * row keeps its previous picture. When actionText carries the partify label, NA shows it and
     * sets its listener and colour, while OFF and ON hide it.
     */
    private void setContents(ContactItem contactItem, CircularImageView circularImageView, TextView actionText) {
        String imgPath;
        switch (contactItem.getPmode()) {


            case Globals.PARTYMODE_NA:
                circularImageView.setBorderColor(ContextCompat.getColor(context, R.color.colorGrey));
                imgPath = contactItem.getImgPending();
                if (imgPath != null && !imgPath.equals("")) {


                    // Decoded with a requested size of PROFILE_IMAGE_SMALL by PROFILE_IMAGE_SMALL.
                    Bitmap bm = MyImage.decodeSampledBitmapFromPath(imgPath, Globals.PROFILE_IMAGE_SMALL, Globals.PROFILE_IMAGE_SMALL);
                    if (bm != null) {
                        circularImageView.setImageBitmap(bm);
                    }

                }
                if (actionText != null) {
                    // Made visible again because a recycled row may have had it hidden while the
                    // contact was ON or OFF.
                    actionText.setVisibility(View.VISIBLE);
                    if (actionText.getText().equals(context.getResources().getString(R.string.partify))) {

                        // If eligible (the cooldown is over and it is not the user's own number),
                        // the listener is attached with grey text; otherwise there is no listener
                        // and the text is green.
                        if (((System.currentTimeMillis() / 1000) - contactItem.getLastPartified()) > Globals.FREQUENCY_PARTIFY
                                && !contactItem.getPhone_number().equals(sharedpreferences.getString("phone_nr", ""))) {
                            actionText.setOnClickListener(partifyClickListener);
                            actionText.setTextColor(ContextCompat.getColor(context, R.color.colorGrey));
                        } else {
                            actionText.setOnClickListener(null);
                            actionText.setTextColor(ContextCompat.getColor(context, R.color.colorGreen));
                        }
                    }
                }

                break;
            case Globals.PARTYMODE_OFF:
                circularImageView.setBorderColor(ContextCompat.getColor(context, R.color.colorRed));
                imgPath = contactItem.getImgOff();
                if (imgPath != null && !imgPath.equals("")) {


                    Bitmap bm = MyImage.decodeSampledBitmapFromPath(imgPath, Globals.PROFILE_IMAGE_SMALL, Globals.PROFILE_IMAGE_SMALL);
                    if (bm != null) {
                        circularImageView.setImageBitmap(bm);
                    }


                }
                if (actionText != null) {

                    if (actionText.getText().equals(context.getResources().getString(R.string.partify))){

                        // Partify is hidden while the party mode is OFF; an invite label is left
                        // alone.
                        actionText.setVisibility(View.GONE);

                    }

                }
                break;
            case Globals.PARTYMODE_ON:
                circularImageView.setBorderColor(ContextCompat.getColor(context, R.color.colorGreen));
                imgPath = contactItem.getImgOn();
                if (imgPath != null && !imgPath.equals("")) {


                    Bitmap bm = MyImage.decodeSampledBitmapFromPath(imgPath, Globals.PROFILE_IMAGE_SMALL, Globals.PROFILE_IMAGE_SMALL);
                    if (bm != null) {
                        circularImageView.setImageBitmap(bm);
                    }

                }
                if (actionText != null) {

                    if (actionText.getText().equals(context.getResources().getString(R.string.partify))){

                        // Partify is hidden while the party mode is ON, as for OFF.
                        actionText.setVisibility(View.GONE);

                    }

                }
                break;


        }
    }

    /**
     * Headers are not selectable; only contact rows respond to list clicks.
     */
    @Override
    public boolean isEnabled(int position) {
        return !contacts.get(position).isHeader() ;
    }


    /**
     * Reloads all people matching words from PartyDB and replaces the items. Null reuses the last
     * search, so callers can refresh without knowing it; an empty string is remembered like any
     * other value.
     */
    public void updateContacts(String words) {

        if (words == null){
            words = lastSearchWords;
        } else {
            lastSearchWords = words;
        }

        clear();
        PartyDB partyDB = new PartyDB();
        addAll(partyDB.getPeopleFromDb(getContext(), words));
        notifyDataSetChanged();
    }

    /**
     * Works like updateContacts but loads only party people, passing the crowd list type to
     * PartyDB.
     */
    public void updatePMContacts(String words) {

        if (words == null){
            words = lastSearchWords;
        } else {
            lastSearchWords = words;
        }

        clear();
        PartyDB partyDB = new PartyDB();
        addAll(partyDB.getPartyPeopleFromDB(getContext(), words, LIST_TYPE_ADD_TO_CROWD));
        notifyDataSetChanged();
    }

    /**
     * Shared by all partify buttons. Reads the phone number from the button's hint and reloads the
     * contact from PartyDB rather than the adapter list. It repeats the cooldown check before
     * sending, so a button that is still clickable cannot send early.
     */
    private View.OnClickListener partifyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            PartyDB partyDB = new PartyDB();
            String phone_nr = (String) ((TextView) v).getHint();
            ContactItem contactItem = partyDB.getUser(getContext(), phone_nr);


                if (((System.currentTimeMillis() / 1000) - contactItem.getLastPartified()) > Globals.FREQUENCY_PARTIFY) {

                    //Sending partify to server
                    JSONObject req_data = new JSONObject();
                    try {
                        req_data.put("partify", phone_nr);
                        req_data.put("action", "partify");
                        req_data.put("sid", sid);
                        req_data.put("uid", uid);
                    } catch (JSONException e) {
                        // A JSON error is only printed; the request is still sent with whatever
                        // fields were already put.
                        e.printStackTrace();
                    }

                    // make intent to send partify request with params to SendDataIntentService
                    Intent intent = new Intent(getContext(), SendDataIntentService.class);
                    intent.putExtra("bcr",
                            ActivityMain.Main_partypeople.class.getName());
                    intent.putExtra("imsg", req_data.toString());
                    intent.putExtra("action", "partify");
                    getContext().startService(intent);

                    //Log partify via intent to partydb
                    postPartify(phone_nr);
                }
            }

    };

    /**
     * Scans the current items in order and returns the first with an equal phone number, or null
     * if there is none. Items with a null number, such as headers built from a name and an action,
     * are skipped.
     */
    public ContactItem getItemByPhone_Nr (String phone_nr) {

        for (ContactItem contactItem : contacts) {
            String item_phone_nr = contactItem.getPhone_number();
            if (item_phone_nr != null && item_phone_nr.equals(phone_nr)) {
                return contactItem;
            }
        }
        return null;
    }

    /**
     * Logs the partify through PartyDBIntentService, stamps the in-memory item with the current
     * time in seconds and redraws, so the button stays inert during the cooldown. For example, an
     * item stamped at 5000 is offered again only once the current time minus 5000 passes
     * FREQUENCY_PARTIFY.
     */
    private void postPartify(String phone_nr) {
        Intent intent = new Intent(context, PartyDBIntentService.class);
        intent.putExtra("method", "partify");
        intent.putExtra("phone_nr", phone_nr);
        context.startService(intent);
        ContactItem contactItem = getItemByPhone_Nr(phone_nr);
        if(contactItem != null) {
            contactItem.setLastPartified(System.currentTimeMillis()/1000);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Writes the new state to PartyDB on the calling thread, then to the matching in-memory item,
     * and redraws. An edit row whose block state no longer matches its notification hint is then
     * rebuilt by getView rather than reused.
     */
    public void postBlock(String phone_nr, int state) {

        PartyDB partyDB = new PartyDB();
        partyDB.setUserState(getContext(), phone_nr, state);

        ContactItem contactItem = getItemByPhone_Nr(phone_nr);
        if(contactItem != null) {
            contactItem.setState(state);
        }
        this.notifyDataSetChanged();
    }
}
