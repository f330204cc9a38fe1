/*
 * Builds the member list of one crowd, where header items and contact items share one backing
 * list. Each member is shown in the layout for their crowd status. Pending members get a single
 * row that may carry a "partify" button. Accepted members are packed three to a row. Declined
 * members get a row with their message. Avatars and names come from shared preferences when the
 * member is the current user, found by matching the stored phone number, and from the contact item
 * otherwise. Tapping partify sends a request through SendDataIntentService, records it through
 * PartyDBIntentService, updates the item's last-partified time and redraws the list.
 */
package com.melviria.lounger.partymode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CrowdMemberAdapter extends ArrayAdapter<ContactItem> {
    SharedPreferences sharedpreferences;
    private final Activity context;
    private ArrayList<ContactItem> contacts;
    private String uid;
    private String sid;
    private static final String TAG = "ContactAdapter";
    /**
     * The crowd whose members are listed. Its start time and status decide whether the decline
     * header is offered, and its id is part of the broadcast key used for partify requests.
     */
    private CrowdItem crowdItem;

    public CrowdMemberAdapter(Activity context, ArrayList<ContactItem> contacts, CrowdItem crowdItem) {
        super(context, R.layout.listview_contact_entry, contacts);
        this.crowdItem = crowdItem;
        this.context = context;
        this.contacts = contacts;
        // These preferences also supply phone_nr, partyname, partymode and the img_* paths, which
        // are read on every row to recognise and style the current user.
        sharedpreferences = this.context.getSharedPreferences("PartyPrefs", Context.MODE_PRIVATE);
        sid = sharedpreferences.getString("sid", null);
        uid = sharedpreferences.getString("uid", null);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Each call inflates a new row. For a header, the action is hidden and the title is shown;
        // the one exception is the still-decline header, which becomes a button or disappears.
        ContactItem contactItem = contacts.get(position);
        View rowView;

        if (contactItem.isHeader()) {
            LayoutInflater headerInflater = context.getLayoutInflater();
            rowView = headerInflater.inflate(R.layout.listview_header_entry, parent, false);

            final TextView listviewHeaderTitle = (TextView) rowView.findViewById(R.id.listview_header_title);
            listviewHeaderTitle.setText(contactItem.getName());
            TextView listviewAction = (TextView) rowView.findViewById(R.id.listview_action);
            listviewAction.setVisibility(View.GONE);

            boolean activeCrowd;
            // The active test matches the crowd list: crowd time in seconds must be later than now
            // minus CROWD_TO_HISTORY.
            if(crowdItem.getTime() > System.currentTimeMillis()/1000L - Globals.CROWD_TO_HISTORY) {
                activeCrowd = true;
            }else{
                activeCrowd = false;
            }
            // The still-decline header is found by comparing its text with the localized string.
            // It is shown as a button only while the crowd is active and the user's status is
            // accepted; otherwise its title is hidden.
            if (contactItem.getName().equals(context.getResources().getString(R.string.stilldecline))) {
                if(!activeCrowd || crowdItem.getStatus()!=Globals.CROWD_STATUS_ACCEPTED){
                    listviewHeaderTitle.setVisibility(View.GONE);
                }else{
                    TableRow tableRow = (TableRow) rowView.findViewById(R.id.tablerow);
                    if (tableRow != null) {
                        tableRow.setGravity(Gravity.CENTER);
                    }

                    listviewAction.setVisibility(View.GONE);
                    listviewHeaderTitle.setBackgroundResource(R.drawable.rectangle);
                    listviewHeaderTitle.setPadding(25, 10, 25, 10);
                    listviewHeaderTitle.setGravity(Gravity.CENTER);
                    listviewHeaderTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGrey));

                    TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) listviewHeaderTitle.getLayoutParams();
                    layoutParams.height = TableRow.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = TableRow.LayoutParams.WRAP_CONTENT;
                    layoutParams.gravity = Gravity.CENTER;
                    layoutParams.weight = 0;
                    layoutParams.bottomMargin = 15;
                    layoutParams.topMargin = 10;
                    layoutParams.leftMargin = 0;
                    layoutParams.rightMargin = 0;
                    listviewHeaderTitle.setLayoutParams(layoutParams);

                    // Clicking opens the DeclineCrowd dialog aimed at the activity's friends
                    // fragment. The dialog is only shown when that fragment exists, because its
                    // fragment manager is needed for show.
                    listviewHeaderTitle.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            ActivityCrowd.Partycrowd_friends.DeclineCrowd fm = new ActivityCrowd.Partycrowd_friends.DeclineCrowd();

                            ActivityCrowd.Partycrowd_friends fragment = ((ActivityCrowd)context).getFriendsFragment();
                            fm.setTargetFragment(fragment,0);
                            if(fragment!=null) {
                                fm.show(fragment.getFragmentManager(), "DeclineCrowd");
                            }
                        }
                    });
                }
            }

        }else {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.listview_crowd_member_accept_entry, parent, false);
            // Items whose status matches none of the three cases keep the accept layout inflated
            // just above, with nothing filled in.
            switch(contactItem.getCrowdStatus()) {
                case Globals.CROWD_STATUS_PENDING: {
                    rowView = inflater.inflate(R.layout.listview_contact_entry, parent, false);
                    // The phone and name tags are what insertContactListener reads back. A long
                    // press to add the contact is only offered for members not already in the
                    // address book.
                    rowView.setTag(R.string.phone_number, contactItem.getPhone_number());
                    rowView.setTag(R.string.name, contactItem.getName());
                    if(!contactItem.getInAddressbook()){
                        rowView.setOnLongClickListener(insertContactListener);
                    }

                    final TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);
                    final CircularImageView circularImageView = (CircularImageView) rowView.findViewById(R.id.image);
                    setImage(circularImageView, contactItem);
                    txtTitle.setText(getMemberName(contactItem));

                    //set partify button
                    if(contactItem.getPmode() == Globals.PARTYMODE_NA){
                        // The partify button appears only for members whose party mode is not
                        // available. Its width comes from a dimension so the label fits.
                        TextView textView = (TextView) rowView.findViewById(R.id.action);
                        textView.setText(R.string.partify);
                        // The hint is used to carry the phone number to partifyClickListener.
                        // Because the text is set, the hint itself is not displayed.
                        textView.setHint(contactItem.getPhone_number());
                        textView.setWidth(getContext().getResources().getDimensionPixelSize(R.dimen.partify_width));
                        // The button is clickable only if more than FREQUENCY_PARTIFY seconds have
                        // passed since the last partify and the member is not the current user.
                        // Otherwise it is drawn green with no listener. For example, with a last
                        // partify at t, it becomes clickable again at t + FREQUENCY_PARTIFY + 1.
                        if((System.currentTimeMillis() / 1000L) - contactItem.getLastPartified() > Globals.FREQUENCY_PARTIFY &&
                                !contactItem.getPhone_number().equals(sharedpreferences.getString("phone_nr", ""))){
                            textView.setOnClickListener(partifyClickListener);
                        }else{
                            textView.setTextColor(ContextCompat.getColor(context, R.color.colorGreen));
                        }
                    }
                    break;
                }
                case Globals.CROWD_STATUS_ACCEPTED:
                    rowView = inflater.inflate(R.layout.listview_crowd_member_accept_entry, parent, false);
                    // Accepted members are grouped in threes by position. With a header at 0 and
                    // accepted members at 1 to 5, the row at 1 shows members 1, 2 and 3, the row
                    // at 4 shows 4 and 5 with the third slot hidden, and the rows at 2, 3 and 5
                    // are hidden.
                    if(position%3==1){
                        TextView textViewName1 = (TextView) rowView.findViewById(R.id.name_member1);
                        textViewName1.setText(getMemberName(contactItem));

                        CircularImageView imageView1 = (CircularImageView)rowView.findViewById(R.id.img_member1);
                        setImage(imageView1, contactItem);
                        imageView1.setTag(R.string.phone_number, contactItem.getPhone_number());
                        imageView1.setTag(R.string.name, contactItem.getName());
                        if(!contactItem.getInAddressbook()){
                            imageView1.setOnLongClickListener(insertContactListener);
                        }

                        // A neighbour fills the second slot only if it exists and is an accepted
                        // contact, not a header. The same rule applies to the third slot below.
                        if(contacts.size() > position+1){
                            ContactItem contactItem2 = contacts.get(position+1);
                            if(contactItem2.isHeader() || contactItem2.getCrowdStatus() != Globals.CROWD_STATUS_ACCEPTED){
                                rowView.findViewById(R.id.layout_member2).setVisibility(View.GONE);
                            }else {
                                TextView textViewName2 = (TextView) rowView.findViewById(R.id.name_member2);
                                textViewName2.setText(getMemberName(contactItem2));

                                CircularImageView imageView2 = (CircularImageView) rowView.findViewById(R.id.img_member2);
                                setImage(imageView2, contactItem2);
                                imageView2.setTag(R.string.phone_number, contactItem2.getPhone_number());
                                imageView2.setTag(R.string.name, contactItem2.getName());
                                if(!contactItem2.getInAddressbook()){
                                    imageView2.setOnLongClickListener(insertContactListener);
                                }
                            }
                        }else{
                            rowView.findViewById(R.id.layout_member2).setVisibility(View.GONE);
                        }

                        if(contacts.size() > position+2){
                            ContactItem contactItem3 = contacts.get(position+2);
                            if(contactItem3.isHeader() || contactItem3.getCrowdStatus() != Globals.CROWD_STATUS_ACCEPTED){
                                rowView.findViewById(R.id.layout_member3).setVisibility(View.GONE);
                            }else {
                                TextView textViewName3 = (TextView) rowView.findViewById(R.id.name_member3);
                                textViewName3.setText(getMemberName(contactItem3));

                                CircularImageView imageView3 = (CircularImageView) rowView.findViewById(R.id.img_member3);
                                setImage(imageView3, contactItem3);
                                imageView3.setTag(R.string.phone_number, contactItem3.getPhone_number());
                                imageView3.setTag(R.string.name, contactItem3.getName());
                                if(!contactItem3.getInAddressbook()){
                                    imageView3.setOnLongClickListener(insertContactListener);
                                }
                            }
                        }else{
                            rowView.findViewById(R.id.layout_member3).setVisibility(View.GONE);
                        }
                    }else{
                        // Accepted items not at a position where position % 3 == 1 are shown
                        // inside an earlier row, so their own row is hidden.
                        rowView.setVisibility(View.GONE);
                    }
                    break;
                case Globals.CROWD_STATUS_DECLINED: {
                    // Declined members get the message layout with the same tags and long-press
                    // behaviour as pending rows.
                    rowView = inflater.inflate(R.layout.listview_contact_entry_msg, parent, false);
                    TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);
                    rowView.setTag(R.string.phone_number, contactItem.getPhone_number());
                    rowView.setTag(R.string.name, contactItem.getName());
                    if(!contactItem.getInAddressbook()){
                        rowView.setOnLongClickListener(insertContactListener);
                    }

                    CircularImageView circularImageView = (CircularImageView) rowView.findViewById(R.id.image);
                    setImage(circularImageView, contactItem);
                    txtTitle.setText(getMemberName(contactItem));

                    TextView txtMsg = (TextView) rowView.findViewById(R.id.msg);
                    String msg = contactItem.getCrowdStatusMsg();
                    // A null status message shows as empty text.
                    if (msg != null) {
                        txtMsg.setText(msg);
                    }else{
                        txtMsg.setText("");
                    }
                    break;
                }
            }


        }

        return rowView;
    }

    /**
     * Sets the avatar border and image from the party mode. For the current user, the mode and
     * image paths come from preferences; for anyone else, they come from the contact item. An
     * unknown mode leaves the path null and the border unchanged. An empty path, or a decode that
     * returns null, keeps the image already in the view.
     */
    private void setImage(CircularImageView circularImageView, ContactItem contactItem){
        if(contactItem == null || circularImageView == null) return;

        int pmode;
        circularImageView.setVisibility(View.VISIBLE);
        String imgPath = null;
        // The member is recognised as the current user by an exact match with the phone_nr
        // preference; an empty default matches only an empty phone number.
        if(contactItem.getPhone_number().equals(sharedpreferences.getString("phone_nr", ""))){
            pmode = sharedpreferences.getInt("partymode", Globals.PARTYMODE_NA);
            switch (pmode){
                case Globals.PARTYMODE_NA:
                    imgPath = sharedpreferences.getString("img_pending", "");
                    break;
                case Globals.PARTYMODE_OFF:
                    imgPath = sharedpreferences.getString("img_off", "");
                    break;
                case Globals.PARTYMODE_ON:
                    imgPath = sharedpreferences.getString("img_on", "");
                    break;
            }
        }else{
            pmode = contactItem.getPmode();
            switch (pmode) {
                case Globals.PARTYMODE_NA:
                    imgPath = contactItem.getImgPending();
                    break;
                case Globals.PARTYMODE_OFF:
                    imgPath = contactItem.getImgOff();
                    break;
                case Globals.PARTYMODE_ON:
                    imgPath = contactItem.getImgOn();
                    break;
            }
        }


        // The border colour follows the mode: grey when not available, red when off, green when
        // on.
        switch (pmode){
            case Globals.PARTYMODE_NA:
                circularImageView.setBorderColor(ContextCompat.getColor(getContext(), R.color.colorGrey));
                break;
            case Globals.PARTYMODE_OFF:
                circularImageView.setBorderColor(ContextCompat.getColor(getContext(), R.color.colorRed));
                break;
            case Globals.PARTYMODE_ON:
                circularImageView.setBorderColor(ContextCompat.getColor(getContext(), R.color.colorGreen));
                break;
        }
        // The image is decoded downsampled to PROFILE_IMAGE_SMALL on both sides before it is
        // shown.
        if (imgPath != null && !imgPath.equals("")) {
            Bitmap bm = MyImage.decodeSampledBitmapFromPath(imgPath, Globals.PROFILE_IMAGE_SMALL, Globals.PROFILE_IMAGE_SMALL);
            if(bm != null){
                circularImageView.setImageBitmap(bm);
            }
        }
    }

    /**
     * Gets the name to display: the contact name, or the phone number when the name is empty. The
     * current user is shown by their party name, or by the localized "me" string if no party name
     * is set.
     */
    public String getMemberName(ContactItem contactItem){
        String name = contactItem.getName();
        if(name.equals("")){
            name = contactItem.getPhone_number();
        }
        if(contactItem.getPhone_number().equals(sharedpreferences.getString("phone_nr", ""))) {
            name = sharedpreferences.getString("partyname", "");
            if (name.equals("")) {
                name = getContext().getResources().getString(R.string.me);
            }
        }
        return name;
    }

    /**
     * The long-press listener opens the system contact-insert screen, prefilled from the view's
     * phone and name tags. A missing name becomes empty, and a missing phone number opens nothing.
     */
    private View.OnLongClickListener insertContactListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            String phone_nr = (String) view.getTag(R.string.phone_number);
            String name = (String) view.getTag(R.string.name);
            if(name == null){
                name = "";
            }
            if(phone_nr != null){
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone_nr);
                context.startActivity(intent);
            }
            // Returning true consumes the long press even when no screen was opened.
            return true;
        }
    };

    /**
     * The partify listener gets the phone number from the button hint, then checks the throttle
     * again against the user record reloaded from PartyDB. This check catches a partify recorded
     * since the row was drawn.
     */
    View.OnClickListener partifyClickListener = new View.OnClickListener() {
        @Override
            public void onClick(View v) {
            PartyDB partyDB = new PartyDB();
            String phone_nr = (String) ((TextView) v).getHint();
            ContactItem contactItem = partyDB.getUser(context, phone_nr);

            if((System.currentTimeMillis()/1000L) - contactItem.getLastPartified() > Globals.FREQUENCY_PARTIFY) {
                JSONObject req_data = new JSONObject();
                try {
                    req_data.put("partify", phone_nr);
                    req_data.put("action", "partify");
                    req_data.put("sid", sid);
                    req_data.put("uid", uid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(getContext(), SendDataIntentService.class);
                // The broadcast key combines the friends-fragment class name with the crowd id, so
                // the reply is aimed at this crowd's screen.
                intent.putExtra("bcr", ActivityCrowd.Partycrowd_friends.class.getName() + crowdItem.getId());
                intent.putExtra("imsg", req_data.toString());
                intent.putExtra("action", "partify");
                getContext().startService(intent);

                // Recording the partify runs after the send request is started, whether or not the
                // send later succeeds.
                postPartify(phone_nr);
            }
        }
    };

    @Override
    public boolean isEnabled(int position)
    {
        // Only the still-decline header is enabled, so every member row and every other header is
        // reported as disabled.
        return contacts.get(position).getName().equals(context.getString(R.string.stilldecline));
    }

    /**
     * A linear scan that returns the first item whose phone number equals the argument. Items
     * without a number are skipped, and null is returned when nothing matches.
     */
    public ContactItem getItemByPhone_Nr(String phone_nr){
        for (ContactItem item: contacts) {
            String item_phone_nr = item.getPhone_number();
            if (item_phone_nr != null && item_phone_nr.equals(phone_nr)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Records the partify through PartyDBIntentService, stamps the in-memory item with the current
     * time in seconds, and redraws the list. On redraw the throttle test in getView fails, so the
     * button turns green and loses its listener.
     */
    private void postPartify(String phone_nr){
        Intent intent = new Intent(context, PartyDBIntentService.class);
        intent.putExtra("method", "partify");
        intent.putExtra("phone_nr", phone_nr);
        context.startService(intent);

        ContactItem contactItem = getItemByPhone_Nr(phone_nr);

        if(contactItem != null) {
            contactItem.setLastPartified(System.currentTimeMillis() / 1000L);
        }
        notifyDataSetChanged();
    }
}
