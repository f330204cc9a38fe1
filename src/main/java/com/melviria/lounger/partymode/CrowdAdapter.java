/*
 * Builds the rows of a crowd list, in which section-header items and crowd entries share one
 * backing list. Header rows show only a title, except the party-history header, which is restyled
 * as a centred button that opens the history screen. Crowd rows show a relative or full date,
 * location, title and an action icon. The icon depends on two things: whether the crowd is still
 * active by its start time, and whether the current user owns it (an empty owner). Tapping a crowd
 * row opens it by the id stored as the row's tag, while the action icon either edits the crowd or
 * starts a new one from it.
 */
package com.melviria.lounger.partymode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The list passed in is both the adapter's backing data and the list read directly by position in
 * getView and isEnabled.
 */
public class CrowdAdapter extends ArrayAdapter<CrowdItem> {
    SharedPreferences sharedpreferences;
    private final Activity context;
    private ArrayList<CrowdItem> crowds;
    private String uid;
    private String sid;
    private static final String TAG = "CrowdAdapter";
    /**
     * One listener is shared by every crowd row. It reads the crowd id from the row tag set in
     * getView, opens that crowd, and then finishes the host activity, so going back does not
     * return to this list.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, ActivityCrowd.class);
            String crowdId = (String)v.getTag();
            intent.putExtra("crowd_id", crowdId);
            context.startActivity(intent);
            ((Activity)getContext()).finish();
        }

    };

    public CrowdAdapter(Activity context, ArrayList<CrowdItem> crowds) {
        super(context, R.layout.listview_contact_entry, crowds);
        this.context = context;
        this.crowds = crowds;
        // The sid and uid values are read once here, so later changes to these preferences are not
        // seen by this adapter.
        sharedpreferences = this.context.getSharedPreferences("PartyPrefs", Context.MODE_PRIVATE);
        sid = sharedpreferences.getString("sid", null);
        uid = sharedpreferences.getString("uid", null);
    }

    @NonNull
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        // Each call inflates a new row for the item at this position and chooses one of three
        // layouts: a plain header, the party-history header, or a crowd entry.
        CrowdItem crowdItem = crowds.get(position);
        View rowView;
        // The action text on a header is always hidden; a header only becomes clickable when its
        // title matches the party-history string.
        if(crowdItem.isHeader()){
            LayoutInflater headerInflater = context.getLayoutInflater();
            rowView = headerInflater.inflate(R.layout.listview_header_entry, parent, false);

            final TextView listviewHeaderTitle = (TextView) rowView.findViewById(R.id.listview_header_title);
            listviewHeaderTitle.setText(crowdItem.getTitle());
            TextView listviewAction = (TextView) rowView.findViewById(R.id.listview_action);
            listviewAction.setVisibility(View.GONE);

            // The party-history header is found by comparing its title with the localized string,
            // so this only works if the header item was built with exactly that text.
            if(crowdItem.getTitle().equals(getContext().getResources().getString(R.string.to_partyhistory))){
                TableRow tableRow =(TableRow)rowView.findViewById(R.id.tablerow);;
                if(tableRow != null){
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

                // The listener is set on the whole row, so the history screen opens even though
                // isEnabled reports headers as disabled.
                rowView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), ActivityPartyhistory.class);
                        getContext().startActivity(intent);
                    }
                });

            }
            return rowView;
        }else {
            boolean activeCrowd;
            // Crowd times are in seconds. A crowd that starts at T stays active while the current
            // time is earlier than T + CROWD_TO_HISTORY, and afterwards it is treated as history.
            if(crowdItem.getTime() > System.currentTimeMillis()/1000L - Globals.CROWD_TO_HISTORY) {
                activeCrowd = true;
            }else{
                activeCrowd = false;
            }

            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.listview_crowd_entry, parent, false);
            final TextView txtTime = (TextView) rowView.findViewById(R.id.time);

            // The time is converted from seconds to milliseconds for Calendar, DateUtils and
            // DateFormat. For example, 1700000000 becomes 1700000000000.
            Long time = crowdItem.getTime()*1000L;
            Calendar calendarTime = Calendar.getInstance();
            calendarTime.setTimeInMillis(time);

            String time_text;
            // Subtracting a day and testing isToday again detects an event that falls tomorrow.
            // Any other day, past or future, gets the locale's short date followed by the time.
            if(DateUtils.isToday(time)){
                time_text = getContext().getResources().getString(R.string.today) + ", " +
                        android.text.format.DateFormat.getTimeFormat(context).format(time);
            }else if(DateUtils.isToday(time - DateUtils.DAY_IN_MILLIS)){
                time_text = getContext().getResources().getString(R.string.tomorrow) + ", " +
                        android.text.format.DateFormat.getTimeFormat(context).format(time);
            }else{
                time_text = android.text.format.DateFormat.getDateFormat(context).format(time) + ", " +
                        android.text.format.DateFormat.getTimeFormat(context).format(time);
            }

            txtTime.setText(time_text);

            final TextView txtLocation = (TextView) rowView.findViewById(R.id.location);
            txtLocation.setText(crowdItem.getLocation());

            final TextView txtTitle = (TextView) rowView.findViewById(R.id.title);
            txtTitle.setText(crowdItem.getTitle());

            final ImageView imageAction = (ImageView) rowView.findViewById(R.id.action);

            final TextView txtOwner = (TextView) rowView.findViewById(R.id.owner);
            String owner = crowdItem.getOwner();
            // An empty owner marks a crowd the current user created; a non-empty owner is looked
            // up in PartyDB, and the raw owner value is shown when no name is stored.
            if(!owner.equals("")) {
                //crowd entry from other user
                String name = new PartyDB().getUserName(getContext(), owner);
                if (name == null || name.equals("")) {
                    name = owner;
                }
                String owner_text = String.format("%s %s", getContext().getResources().getString(R.string.by), name);
                txtOwner.setText(owner_text);

                // For another user's active crowd the icon only reflects its status (pending,
                // accepted, or anything else as off) and has no click listener of its own.
                if(activeCrowd) {
                    switch (crowdItem.getStatus()) {
                        case Globals.CROWD_STATUS_PENDING:
                            imageAction.setImageResource(R.drawable.ico_partymodepending);
                            break;
                        case Globals.CROWD_STATUS_ACCEPTED:
                            imageAction.setImageResource(R.drawable.ico_partymodeon);
                            break;
                        default:
                            imageAction.setImageResource(R.drawable.ico_partymodeoff);
                            break;
                    }
                }else{
                    // Past crowds get a revive action instead of a status icon.
                    imageAction.setImageResource(R.drawable.ico_crowd_revive);
                    imageAction.setOnClickListener(getReviveListener(crowdItem));
                }

            }else {
                // The user's own active crowd opens the create screen with its id, time and
                // current fields, so that screen receives everything needed to edit it.
                if(activeCrowd) {
                    //crowd entries from current user
                    imageAction.setImageResource(R.drawable.ico_edit);
                    imageAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), ActivityCreateCrowd.class);
                            intent.putExtra("crowd_id", crowdItem.getId());
                            intent.putExtra("crowd_title", crowdItem.getTitle());
                            intent.putExtra("crowd_location", crowdItem.getLocation());
                            intent.putExtra("crowd_invite", crowdItem.getInvite_friends());
                            intent.putExtra("crowd_time", crowdItem.getTime());
                            getContext().startActivity(intent);
                        }
                    });
                }else{
                    imageAction.setImageResource(R.drawable.ico_crowd_revive);
                    imageAction.setOnClickListener(getReviveListener(crowdItem));
                }


                // The owner line is hidden for the user's own crowds, because there is no "by"
                // name to show.
                View ownerTableRow = rowView.findViewById(R.id.owner_tablerow);
                if(ownerTableRow != null) {
                    ownerTableRow.setVisibility(View.GONE);
                }

            }
            // The tag must hold the crowd id, because the shared onClickListener reads it back to
            // open the right crowd.
            rowView.setTag(crowdItem.getId());
            rowView.setOnClickListener(onClickListener);

        }

        return rowView;
    }

    /**
     * The revive listener opens the create screen with the old crowd's member phone numbers,
     * location, title, colour and invite flag. Unlike the edit listener, it passes no crowd_id or
     * crowd_time. Member numbers are loaded from PartyDB when the icon is tapped, not when the row
     * is drawn.
     */
    @NonNull
    private View.OnClickListener getReviveListener(final CrowdItem crowdItem) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ActivityCreateCrowd.class);
                PartyDB partyDB = new PartyDB();
                intent.putExtra("crowd_members", partyDB.getCrowdMemberPhoneNumbers(getContext(), crowdItem.getId()));
                intent.putExtra("crowd_location", crowdItem.getLocation());
                intent.putExtra("crowd_title", crowdItem.getTitle());
                intent.putExtra("crowd_color", crowdItem.getColor());
                intent.putExtra("crowd_invite", crowdItem.getInvite_friends());
                getContext().startActivity(intent);
            }
        };
    }


    @Override
    public boolean isEnabled(int position)
    {
        // Headers are reported as disabled so the list does not treat them as selectable items.
        return !crowds.get(position).isHeader();
    }
}
