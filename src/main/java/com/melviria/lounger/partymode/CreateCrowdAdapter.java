/*
 * Builds the rows of a crowd-setup list: a title field, a date-and-time picker row, a location
 * field, an invite-friends toggle, section headers and one row per contact with a membership
 * toggle. The constructor settles the draft's title, location, date, time and invite flag, either
 * from the hosting ActivityCreateCrowd when it supplies a crowd id or from the "PartyPrefs"
 * preferences. It writes the result back there, so the preferences are the shared store that every
 * row reads on bind and writes on each edit. getView inflates a fresh view on every call and picks
 * the layout by header flag and then by position 0 to 3, with all later positions as contacts.
 * Contact membership itself lives in the activity, reached through isCrowdMember, addCrowdMember
 * and removeCrowdMember.
 */
package com.melviria.lounger.partymode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Adapter for a list of ContactItem that mixes fixed input rows, headers and contacts; isEnabled
 * keeps header rows from being selectable.
 */
public class CreateCrowdAdapter extends ArrayAdapter<ContactItem> {

    /**
     * The hosting activity, kept for its layout inflater, for date and time formatting, and for
     * the membership calls when it is an ActivityCreateCrowd.
     */
    private final Activity context;
    /**
     * The same list handed to the superclass; getView and isEnabled index into it directly by
     * position.
     */
    private ArrayList<ContactItem> contacts;
    private static final String TAG = "ContactAdapter";

    SharedPreferences sharedpreferences;
    private String sid;
    private String uid;

    /**
     * Crowd id from the activity; null means a new crowd, and the constructor branches on it.
     */
    private String id = null;
    private String title = null;
    private String location = null;
    /**
     * Milliseconds after the local midnight of the chosen day once the constructor is done, for
     * example 73,800,000 for 20:30; the picker rows read and write it.
     */
    private long time = 0;
    /**
     * Local midnight of the chosen day in epoch milliseconds; the preferences keep it in seconds
     * under "crowd_date".
     */
    private long date = 0;
    private boolean inviteFriends = false;

    /**
     * Values for lastFocused, telling which text row should take focus back when getView rebuilds
     * it.
     */
    public final static int FOCUSED_EMPTY = 0;
    public final static int FOCUSED_TITLE = 1;
    public final static int FOCUSED_LOCATION = 2;
    /**
     * Set by the focus listeners of the title and location fields; getView is called again after
     * rows are rebuilt, so this field carries focus across those fresh views.
     */
    private int lastFocused = FOCUSED_EMPTY;

    /**
     * Precondition: context must be able to open the "PartyPrefs" preferences. Only an
     * ActivityCreateCrowd supplies a saved crowd; any other activity always takes the new-crowd
     * path.
     */
    public CreateCrowdAdapter(Activity context, ArrayList<ContactItem> contacts) {
        super(context, R.layout.listview_contact_entry, contacts);

        this.context = context;
        this.contacts = contacts;
        this.sharedpreferences = context.getSharedPreferences("PartyPrefs", Context.MODE_PRIVATE);
        this.sid = this.sharedpreferences.getString("sid", null);
        this.uid = this.sharedpreferences.getString("uid", null);

        if (context instanceof ActivityCreateCrowd) {
            this.id = ((ActivityCreateCrowd) context).getCrowdId();
            this.title = ((ActivityCreateCrowd) context).getCrowdTitle();
            this.location = ((ActivityCreateCrowd) context).getCrowdLocation();
            // The activity reports the start in seconds, so it is scaled to milliseconds; at this
            // point it still holds the full instant, which the saved-crowd branch splits below.
            this.time = ((ActivityCreateCrowd) context).getCrowdTime() * 1000L;
            this.inviteFriends = ((ActivityCreateCrowd) context).getInviteFriends();
        }

        SharedPreferences.Editor editor;

        // NEW Crowd
        if (this.id == null) {
            // The stored flag is read and then written back unchanged, so the key exists in the
            // preferences before the toggle row reads it.
            this.inviteFriends = this.sharedpreferences.getBoolean("crowd_invfriends", false);
            editor = this.sharedpreferences.edit();
            editor.putBoolean("crowd_invfriends", this.inviteFriends);

            // Both keys hold seconds; a missing key gives 0, which makes the sum below lie in the
            // past and forces the defaults.
            this.date = this.sharedpreferences.getLong("crowd_date", 0) * 1000;
            this.time = this.sharedpreferences.getLong("crowd_time", 0) * 1000;

            // A draft whose date plus time has already passed is dropped: the date becomes today's
            // local midnight and the time becomes Globals.DEFAULT_CROWD_TIME, both saved back in
            // seconds.
            if ((this.date + this.time) < Calendar.getInstance().getTimeInMillis()) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.MILLISECOND, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                this.date = cal.getTimeInMillis();

                // Assigned as milliseconds after midnight, the same unit the time rows expect, and
                // divided by 1000 when stored.
                this.time = Globals.DEFAULT_CROWD_TIME;

                editor.putLong("crowd_date", this.date / 1000);
                editor.putLong("crowd_time", this.time / 1000);
            }

            editor.apply();
        // PRELOAD Saved Crowd
        } else {
            // Splits the saved instant into a day and a time of day. For a crowd set for 20:30,
            // the calendar below is cut back to that day's 00:00, date gets that midnight and time
            // becomes 73,800,000 ms, 20.5 hours.
            this.date = this.time;

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(this.date);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);

            this.date = cal.getTimeInMillis();
            this.time = this.time - this.date;

            // Overwrites any draft left in the preferences with the saved crowd, so the rows,
            // which read the preferences, show this crowd.
            editor = this.sharedpreferences.edit();
            editor.putString("crowd_title", this.title);
            editor.putString("crowd_location", this.location);
            editor.putLong("crowd_date", this.date / 1000);
            editor.putLong("crowd_time", this.time / 1000);
            editor.putBoolean("crowd_invfriends", this.inviteFriends);
            editor.apply();
        }

        // Only non-empty values are written, so a null or empty title or location leaves whatever
        // the preferences already hold.
        editor = this.sharedpreferences.edit();
            if (title != null && !(title.equals(""))) {
                editor.putString("crowd_title", title);
            }
            if (location != null && !(location.equals(""))) {
                editor.putString("crowd_location", location);
            }
        editor.apply();
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        View rowView;
        ContactItem tmp;

        tmp = contacts.get(position);

        // A null item is not treated as a header, so it goes on to the position-based rows.
        if (tmp != null && tmp.isHeader()) {
            // Get Header view for position
            LayoutInflater headerInflater = context.getLayoutInflater();
            rowView = headerInflater.inflate(R.layout.listview_header_entry, null, true);

            TextView contactHeader = (TextView) rowView.findViewById(R.id.listview_header_title);
            contactHeader.setText(tmp.getName());

            TextView headerAction = (TextView) rowView.findViewById(R.id.listview_action);
            headerAction.setText(tmp.getAction());

            // Only an action label equal to the "edit" string gets grey text and a click that
            // opens ActivityEditPartypeople; other labels are shown without a listener.
            if (tmp.getAction().equals(getContext().getResources().getString(R.string.edit))) {
                headerAction.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGrey));

                headerAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i;
                        i = new Intent(getContext(), ActivityEditPartypeople.class);
                        getContext().startActivity(i);
                    }
                });
            }
        } else {
            LayoutInflater inflater = context.getLayoutInflater();
            final Random rand = new Random();

            if (position == 0) {
                // Read from the preferences on every bind, so text typed earlier shows again after
                // the list is rebuilt.
                this.title = this.sharedpreferences.getString("crowd_title", null);

                rowView = inflater.inflate(R.layout.listview_input_entry, null, true);
                final EditText txtTitle = (EditText) rowView.findViewById(R.id.editText1);
                txtTitle.setHint(getContext().getResources().getString(R.string.partytitle));

                // A missing or empty title is replaced by one of the five default strings, picked
                // at random by nextInt(5), and saved at once so later binds show the same choice.
                if (title == null || title.equals("")) {
                    String def_titles[] = {
                            getContext().getResources().getString(R.string.def_title1),
                            getContext().getResources().getString(R.string.def_title2),
                            getContext().getResources().getString(R.string.def_title3),
                            getContext().getResources().getString(R.string.def_title4),
                            getContext().getResources().getString(R.string.def_title5)
                    };
                    title = def_titles[rand.nextInt(def_titles.length)];
                    SharedPreferences.Editor editor = this.sharedpreferences.edit();
                    editor.putString("crowd_title", title);
                    editor.apply();
                }
                txtTitle.setText(title);

                // Attached after setText, so filling the field here does not trigger a write; each
                // later change writes the whole text to "crowd_title" with apply.
                txtTitle.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("crowd_title", s.toString());
                        editor.apply();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                });

                txtTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            lastFocused = FOCUSED_TITLE;
                        }
                    }
                });

                // The field was just inflated, so focus has to be asked for again or the user's
                // cursor would be lost when the list rebinds.
                if (lastFocused == FOCUSED_TITLE) {
                    txtTitle.requestFocus();
                }
            } else if (position == 1) {
                rowView = inflater.inflate(R.layout.listview_date_time, null, true);
                TextView txtTime = (TextView) rowView.findViewById(R.id.txt);
                // The clock icon is the view's background, so a single space is set as text and
                // the view is capped at the icon's pixel size.
                txtTime.setBackgroundResource(R.drawable.ico_clock);
                txtTime.setText(" ");

                Bitmap theBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ico_clock, new BitmapFactory.Options());
                txtTime.setMaxWidth(theBitmap.getWidth());
                txtTime.setMaxHeight(theBitmap.getHeight());

                final TextView txtDate = (TextView) rowView.findViewById(R.id.txt1);
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(this.date);
                // DateFormat here is the Android helper that uses the device's short date pattern;
                // the picker is seeded from the same date.
                txtDate.setText(DateFormat.getDateFormat(context).format(date));
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear,
                                          int selectedmonth, int selectedday) {
                        // The logged month is zero-based, as DatePicker and Calendar give it.
                        Log.d(TAG, String.valueOf(selectedday) + "." + String.valueOf(selectedmonth) + "." + String.valueOf(selectedyear));

                        Calendar cal;
                        cal = Calendar.getInstance();

                        SharedPreferences.Editor editor = sharedpreferences.edit();

                        // Stores the chosen day at 00:00:00 local time, the same form the
                        // constructor gives date.
                        cal.set(selectedyear, selectedmonth, selectedday, 0, 0, 0);
                        // The field follows, so a rebound row shows and starts its picker at the
                        // date that is saved.
                        date = cal.getTimeInMillis();
                        editor.putLong("crowd_date", cal.getTimeInMillis() / 1000);

                        editor.apply();

                        txtDate.setText(DateFormat.getDateFormat(context).format(cal.getTimeInMillis()));
                    }
                };

                final DatePickerDialog mDatePicker = new DatePickerDialog(getContext(), onDateSetListener, mYear, mMonth, mDay);
                mDatePicker.setTitle(getContext().getResources().getString(R.string.selectdate));
                // The allowed range runs from one second before now to 260,000,000 ms ahead, about
                // 72.2 hours; the range is fixed when the row is bound, not when the dialog opens.
                mDatePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                mDatePicker.getDatePicker().setMaxDate(System.currentTimeMillis() + 260000000L);

                txtDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDatePicker.show();
                    }
                });

                final TextView txtTime2 = (TextView) rowView.findViewById(R.id.txt2);
                // time is a span after midnight but is formatted as an epoch instant in the local
                // zone, so the zone offset is taken off first. With time 73,800,000 (20:30) in a
                // zone one hour ahead, 70,200,000 is 19:30 UTC, which prints as 20:30.
                txtTime2.setText(DateFormat.getTimeFormat(context).format(time - TimeZone.getDefault().getOffset(this.time)));

                // Splits the span for the picker's start: 73,800,000 ms gives 20 hours and 1,230
                // minus 1,200, so 30 minutes.
                long hour = TimeUnit.MILLISECONDS.toHours(this.time);
                long min = TimeUnit.MILLISECONDS.toMinutes(this.time) - (hour * 60);
                TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker tp, int hourOfDay, int minute) {
                        Log.d(TAG, String.valueOf(hourOfDay) + ":" + String.valueOf(minute));

                        // The field is updated with the label and preferences, so a rebound row
                        // shows and starts its picker at the saved time.
                        time = TimeUnit.HOURS.toMillis(hourOfDay);
                        // The picked clock time becomes milliseconds after midnight, the same unit
                        // the constructor uses, and is then saved in seconds.
                        time += TimeUnit.MINUTES.toMillis(minute);
                        Log.d(TAG, String.valueOf(time));
                        // The same offset shift as the initial label, so the shown value matches
                        // what was picked.
                        txtTime2.setText(DateFormat.getTimeFormat(context).format(time - TimeZone.getDefault().getOffset(time)));

                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putLong("crowd_time", time / 1000);
                        editor.apply();
                    }
                };

                // The last argument makes the dialog use 24-hour view.
                final TimePickerDialog mTimePicker = new TimePickerDialog(getContext(), onTimeSetListener, (int) hour, (int) min, true);
                mTimePicker.setTitle(getContext().getResources().getString(R.string.selecttime));

                txtTime2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTimePicker.show();
                    }
                });

            } else if (position == 2) {
                // Read back on every bind, like the title, so edits survive the list being
                // rebuilt.
                this.location = this.sharedpreferences.getString("crowd_location", null);
                // Unlike the title and date rows, this layout is inflated against the parent
                // without attaching it.
                rowView = inflater.inflate(R.layout.listview_input_entry, parent, false);
                TextView txtLocation = (TextView) rowView.findViewById(R.id.txt);
                txtLocation.setBackgroundResource(R.drawable.ico_location);
                txtLocation.setText(" ");

                Bitmap theBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ico_location, new BitmapFactory.Options());
                txtLocation.setMaxWidth(theBitmap.getWidth());
                txtLocation.setMaxHeight(theBitmap.getHeight());

                final EditText txtLocationText = (EditText) rowView.findViewById(R.id.editText1);
                txtLocationText.setHint(getContext().getResources().getString(R.string.location));

                // A missing or empty location is replaced by the "open" text for display only; the
                // preferences are not written until the user edits the field.
                if (location == null || location.equals("")) {
                    location = getContext().getResources().getString(R.string.location_open);
                }

                txtLocationText.setText(location);
                // Added after setText, so only edits by the user write "crowd_location"; each
                // change writes the whole text.
                txtLocationText.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("crowd_location", s.toString());
                        editor.apply();
                    }
                });

                txtLocationText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            lastFocused = FOCUSED_LOCATION;
                        }
                    }
                });

                // Gives focus back to the location field when it was the last text field focused.
                if (lastFocused == FOCUSED_LOCATION) {
                    txtLocationText.requestFocus();
                }
            } else if (position == 3) {
                rowView = inflater.inflate(R.layout.listview_contact_entry, parent, false);
                CircularImageView circularImage = (CircularImageView) rowView.findViewById(R.id.image);
                // This row reuses the contact layout but hides the picture and shifts the label
                // instead.
                circularImage.setVisibility(View.GONE);

                TextView txtMode = (TextView) rowView.findViewById(R.id.txt);
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) txtMode.getLayoutParams();
                // setMargins takes pixels, so this left margin is 16 px, not density-scaled.
                mlp.setMargins(16, 0, 0, 0);

                txtMode.setText(getContext().getResources().getString(R.string.friendsaddfriends));

                final TextView txtAction = (TextView) rowView.findViewById(R.id.action);
                // Read from preferences on every bind, as the click handler does, so the icon
                // follows a toggle.
                this.inviteFriends = this.sharedpreferences.getBoolean("crowd_invfriends", false);
                if (inviteFriends) {
                    txtAction.setBackgroundResource(R.drawable.ico_partymodeon);
                } else {
                    txtAction.setBackgroundResource(R.drawable.ico_partymodeoff);
                }
                // The hint carries the row item's phone number, as on contact rows; the text is a
                // single space so the background icon shows.
                txtAction.setHint(tmp.getPhone_number());
                txtAction.setText(" ");

                // The off icon's size caps the view whichever icon is shown.
                Bitmap theBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ico_partymodeoff, new BitmapFactory.Options());
                txtAction.setMaxWidth(theBitmap.getWidth());
                txtAction.setMaxHeight(theBitmap.getHeight());

                txtAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnimationDrawable modeAnimation = new AnimationDrawable();

                        // The preferences are the source of truth here: the current flag is read,
                        // its inverse is saved, and the old value picks the animation direction.
                        boolean inviteFriends = sharedpreferences.getBoolean("crowd_invfriends", false);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putBoolean("crowd_invfriends", !inviteFriends);
                        editor.apply();

                        // The animation runs frames 07 down to 01 when turning off and 01 up to 07
                        // when turning on, seven frames of 30 ms each, 210 ms in all.
                        if (inviteFriends) {
                            modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_07), 30);
                            modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_06), 30);
                            modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_05), 30);
                            modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_04), 30);
                            modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_03), 30);
                            modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_02), 30);
                            modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_01), 30);

                        } else {
                            modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_01), 30);
                            modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_02), 30);
                            modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_03), 30);
                            modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_04), 30);
                            modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_05), 30);
                            modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_06), 30);
                            modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_07), 30);
                        }

                        // One-shot stops on the last frame, which stays as the background until
                        // the row is rebound with a static icon.
                        modeAnimation.setOneShot(true);

                        txtAction.setBackground(modeAnimation);
                        modeAnimation.start();
                    }
                });

            } else {
                // Get own row-view
                rowView = inflater.inflate(R.layout.listview_contact_entry, parent, false);
                TextView textView = (TextView) rowView.findViewById(R.id.txt);
                CircularImageView circularImage = (CircularImageView) rowView.findViewById(R.id.image);

                // The border colour follows the contact's party mode: grey for unknown, red for
                // off, green for on; each mode has its own image path, decoded only when non-empty
                // at the small profile size.
                switch (tmp.getPmode()) {
                    case Globals.PARTYMODE_NA:
                        circularImage.setBorderColor(ContextCompat.getColor(context, R.color.colorGrey));
                        String imgPending = tmp.getImgPending();
                        if (imgPending != null && !(imgPending.equals(""))) {
                            circularImage.setImageBitmap(MyImage.decodeSampledBitmapFromPath(imgPending, Globals.PROFILE_IMAGE_SMALL, Globals.PROFILE_IMAGE_SMALL));
                        }
                        break;
                    case Globals.PARTYMODE_OFF:
                        circularImage.setBorderColor(ContextCompat.getColor(context, R.color.colorRed));
                        String imgOff = tmp.getImgOff();
                        if (imgOff != null && !(imgOff.equals(""))) {
                            circularImage.setImageBitmap(MyImage.decodeSampledBitmapFromPath(imgOff, Globals.PROFILE_IMAGE_SMALL, Globals.PROFILE_IMAGE_SMALL));
                        }
                        break;
                    case Globals.PARTYMODE_ON:
                        circularImage.setBorderColor(ContextCompat.getColor(context, R.color.colorGreen));
                        String imgOn = tmp.getImgOn();
                        if (imgOn != null && !(imgOn.equals(""))) {
                            circularImage.setImageBitmap(MyImage.decodeSampledBitmapFromPath(imgOn, Globals.PROFILE_IMAGE_SMALL, Globals.PROFILE_IMAGE_SMALL));
                        }
                        break;
                    // Any other mode leaves the image view as the layout inflated it.
                    default:
                        break;
                }

                textView.setText(tmp.getName());

                final TextView txtAction = (TextView) rowView.findViewById(R.id.action);
                // Members show the "on" icon and removed ones the first frame, as the click
                // animation leaves them.
                if (context instanceof ActivityCreateCrowd && ((ActivityCreateCrowd) context).isCrowdMember(tmp.getPhone_number())) {
                    txtAction.setBackgroundResource(R.drawable.ico_partymodeon);
                } else {
                    txtAction.setBackgroundResource(R.drawable.partypeoplemode_01);
                }
                // The phone number is stored as the action view's hint so the click handler can
                // read it back from the clicked view.
                txtAction.setHint(tmp.getPhone_number());
                txtAction.setText(" ");

                // The first frame's pixel size caps the action view whichever icon is shown.
                Bitmap theBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.partypeoplemode_01, new BitmapFactory.Options());
                txtAction.setMaxWidth(theBitmap.getWidth());
                txtAction.setMaxHeight(theBitmap.getHeight());

                txtAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView v2 = (TextView) v;
                        // Read from the clicked view rather than from tmp, so the handler needs
                        // only the view it is given.
                        String phone_nr = (String) v2.getHint();
                        AnimationDrawable modeAnimation = new AnimationDrawable();

                        // Outside an ActivityCreateCrowd a click does nothing: no member change
                        // and no animation.
                        if (context instanceof ActivityCreateCrowd) {
                            // The activity holds membership; the click flips it and plays the
                            // matching animation, down to partypeoplemode_01 on removal and up to
                            // mode_07 on adding, seven 30 ms frames each.
                            if (((ActivityCreateCrowd) context).isCrowdMember(phone_nr)) {
                                ((ActivityCreateCrowd) context).removeCrowdMember(phone_nr);
                                modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_07), 30);
                                modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_06), 30);
                                modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_05), 30);
                                modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_04), 30);
                                modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.partypeoplemode_03), 30);
                                modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.partypeoplemode_02), 30);
                                modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.partypeoplemode_01), 30);
                            } else {
                                ((ActivityCreateCrowd) context).addCrowdMember(phone_nr);
                                modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.partypeoplemode_01), 30);
                                modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.partypeoplemode_02), 30);
                                modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.partypeoplemode_03), 30);
                                modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_04), 30);
                                modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_05), 30);
                                modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_06), 30);
                                modeAnimation.addFrame(ContextCompat.getDrawable(getContext(), R.drawable.mode_07), 30);
                            }

                            // One-shot leaves the last frame in place, matching the static icon
                            // chosen above for the next bind.
                            modeAnimation.setOneShot(true);

                            txtAction.setBackground(modeAnimation);
                            modeAnimation.start();
                        }
                    }
                });
            }
        }
        return rowView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are disabled so they can't be selected; every other row, inputs included, is
        // enabled.
        return !contacts.get(position).isHeader();
    }
}
