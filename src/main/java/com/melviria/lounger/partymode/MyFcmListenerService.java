/*
 * Receives Firebase Cloud Messaging data messages and turns each one into database updates through
 * PartyDB, counters in the "PartyPrefs" preferences, local broadcasts to open crowd screens and
 * system notifications. The message's "action" field picks what happens, and its "phone_nr" field
 * names the sender. onMessageReceived drops messages that lack either field or come from a blocked
 * user, then dispatches on the action. Every branch that shows something goes through notify,
 * which handles vibration, the large icon and the tap intent. Crowd notifications take ids from
 * getFreeCrowdNotificationId, which hands out blocks of ten starting at 1000, and
 * setUnreadMessages keeps one lasting id and an unread count per crowd.
 */
package com.melviria.lounger.partymode;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyFcmListenerService";

    /**
     * Fixed ids for single-purpose notifications. They lie below 1000, where crowd ids start, so
     * they never collide with a crowd block, and a newer notification of the same kind replaces
     * the older one.
     */
    private static final int ID_PARTIFY = 1;
    private static final int ID_SET_PMODE = 2;
    private static final int ID_INDIVIDUAL_NOTIFICATION = 3;

    /**
     * Base of the crowd id range: getFreeCrowdNotificationId returns 1000, 1010, 1020 and so on,
     * and one of the offsets below (0 to 5) is added, so one block can hold six separate
     * notifications side by side. For example, block 1010 shows a title change as 1012 and unread
     * messages as 1015.
     */
    private static final int ID_CROWD_DATA = 1000;
    private static final int ID_CROWD_DATA_OFFSET_LOCATION = 0;
    private static final int ID_CROWD_DATA_OFFSET_TIME = 1;
    private static final int ID_CROWD_DATA_OFFSET_TITLE = 2;
    private static final int ID_CROWD_DATA_OFFSET_INVITED = 3;
    private static final int ID_CROWD_DATA_OFFSET_DECIDED = 4;
    public static final int ID_CROWD_DATA_OFFSET_UNREAD_MESSAGE = 5;

    /**
     * Called when message is received.
     *
     * @param message Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        message.getFrom();

        // here phone_nr is the sender of action

        Map<String,String> dataIntent = message.getData();
        // Shared with notify, setUnreadMessages and getFreeCrowdNotificationId; here it supplies
        // this device's own number under "phone_nr" and the per-crowd unread counters stored under
        // "crowd_msg" plus the crowd id.
        SharedPreferences prefs = getSharedPreferences("PartyPrefs",MODE_PRIVATE);

        // Both fields are required for every action: a message missing either one is dropped
        // before any database access.
        String action = dataIntent.get("action");
        if (action == null) {
            return;
        }
        String phone_nr = dataIntent.get("phone_nr");
        if (phone_nr == null) {
            return;
        }
        PartyDB partydb = new PartyDB();
        ContactItem user = partydb.getUser(this,phone_nr);
        // An unknown sender (null user) still gets past this check, because create_crowd,
        // send_msg, show_notification, campaign and update_img do not need a stored user.
        if (user != null && user.getState() == Globals.STATE_BLOCKED) {
            // user is on students blacklist, don't accept any action
            return;
        }

        switch (action) {
            // handle message for partify: if partifyer is on students contact list
            case "partify":
                if (user != null) {
                    // if user becomes active again after inactivity, restore his state & image
                    if (user.getState() == Globals.STATE_CONTACT) {
                        // A sender stored as a plain contact becomes a party-mode user again and
                        // has notifications switched back on.
                        partydb.setUserState(this, user.getPhone_number(), Globals.STATE_PM_USER);
                        // activate notification if user is reappearing
                        partydb.setGetNotification(this, user.getPhone_number(), Globals.NOTIFICATION_TRUE);
                    }
                    // The timestamp is in seconds. A missing value falls back to 0, and an
                    // unparsable one leaves partify_time at 0, so the age check below treats the
                    // message as sent at the epoch.
                    String partify_time_s = dataIntent.get("timestamp");
                    if (partify_time_s == null) {
                        // in case we didn't receive a time, set time way in the past
                        partify_time_s = "0";
                    }
                    long partify_time = 0;
                    try {
                        partify_time = Long.parseLong(partify_time_s);
                    } catch (NumberFormatException err) {
                        Log.i(TAG, "Number format exception");
                    }
                    // Seconds plus the timeout are converted to milliseconds before comparing with
                    // the clock. Example: sent at 1,000,000 s with, say, a 100 s timeout gives
                    // 1,000,100,000 ms; the notification shows while the current time is at or
                    // below that and the sender's setting is NOTIFICATION_TRUE.
                    if (!(((partify_time + Globals.PARTIFY_TIMEOUT) * 1000) < System.currentTimeMillis())
                            && user.getGetNotification() == Globals.NOTIFICATION_TRUE) {
                        // if utc time from server is no longer than 3hours in the past and user wants notification
                        // make notification
                        String title = user.getName()+" "+getResources().getString(R.string.notification_title_partify);
                        // The sender's stored "on" image is decoded at the small profile size;
                        // notify falls back to a default icon if the decode yields null.
                        notify(title, getResources().getString(R.string.notification_body_partify),
                                ID_PARTIFY, MyImage.decodeSampledBitmapFromPath(partydb.getUserImageOn(this,
                                        phone_nr), Globals.PROFILE_IMAGE_SMALL, Globals.PROFILE_IMAGE_SMALL), null);
                    }
                }
                return;

            // handle message for set_pmode: if partifyer is on students contact list
            case "set_pmode":
                if (user != null) {

                    if (user.getState() == Globals.STATE_CONTACT) {
                        // if user becomes active again after inactivity, restore his state & image
                        partydb.setUserState(this, user.getPhone_number(), Globals.STATE_PM_USER);
                        // activate notification if user is reappearing
                        partydb.setGetNotification(this, user.getPhone_number(), Globals.NOTIFICATION_TRUE);
                    }

                    // The mode and its time are both required and must parse, otherwise nothing is
                    // stored; the contact reactivation above has already happened by then.
                    String pmode_s = dataIntent.get("pmode");
                    //if no mode given return
                    if (pmode_s == null) {
                        return;
                    }
                    String pmode_time_s = dataIntent.get("pmode_time");
                    if (pmode_time_s == null) {
                        // in case we didn't receive a time
                        return;
                    }
                    // Each mode has its own lifetime, scaled from seconds to milliseconds like
                    // partify: an OFF older than PARTYMODEOFF_DURATION or an ON older than
                    // PARTYMODEON_DURATION is dropped. Any other mode value skips the age check
                    // and is stored.
                    int pmode;
                    long pmode_time;
                    try {
                        pmode = Integer.parseInt(pmode_s);
                        pmode_time = Long.parseLong(pmode_time_s);
                    } catch (NumberFormatException err) {
                        return;
                    }

                    //check received pmode times
                    if ((pmode == Globals.PARTYMODE_OFF && (((pmode_time + Globals.PARTYMODEOFF_DURATION) * 1000) < System.currentTimeMillis()))
                            || (pmode == Globals.PARTYMODE_ON && (((pmode_time + Globals.PARTYMODEON_DURATION) * 1000) < System.currentTimeMillis()))) {
                        //don't update if modes received are older than their timespan
                        return;
                    }

                    // save new mode in DB
                    JSONObject data = new JSONObject();
                    // Builds a one-entry object keyed by the sender's number, holding "pmode" and
                    // "pmode_time", which upsertUsers then writes.
                    JSONObject user_data = new JSONObject();
                    try {
                        user_data.put("pmode", pmode);
                        user_data.put("pmode_time", pmode_time);
                        data.put(phone_nr, user_data);
                    } catch (JSONException err) {
                        err.printStackTrace();
                    }
                    partydb.upsertUsers(this, data);

                    // make PartyMode ON Notification if user wants it
                    if (user.getGetNotification() == Globals.NOTIFICATION_TRUE && pmode==Globals.PARTYMODE_ON) {
                        // Only a switch to ON notifies; OFF is stored silently.
                        String title = user.getName() + " " + getResources().getString(R.string.notification_title_partymodeon);
                        notify(title, getResources().getString(R.string.notification_body_partymodeon),
                                ID_SET_PMODE, MyImage.decodeSampledBitmapFromPath(partydb.getUserImageOn(this,
                                        phone_nr), Globals.PROFILE_IMAGE_SMALL, Globals.PROFILE_IMAGE_SMALL), null);
                    }
                }
                return;
            case "create_crowd":
                Log.e(TAG, "Create Crowd");
                // Missing text fields become empty strings and missing numbers 0, so the crowd row
                // is always written with values. A missing or empty id makes the whole branch do
                // nothing.
                String crowd_id = dataIntent.get("id");
                crowd_id = (crowd_id == null)? "":crowd_id;
                String title = dataIntent.get("title");
                title = (title == null)? "":title;
                String location = dataIntent.get("location");
                location = (location == null)? "":location;

                String invite_friends_str = dataIntent.get("invite_friends");
                invite_friends_str = (invite_friends_str == null)? "":invite_friends_str;
                // Only the exact string "true" enables invite_friends; anything else, including a
                // missing field, gives false.
                Boolean invite_friends = invite_friends_str.equals("true");

                if (!crowd_id.equals("")) {
                    long time = 0;
                    String time_str = dataIntent.get("time");
                    time_str = (time_str == null)? "0":time_str;

                    try {
                        time = Long.parseLong(time_str);
                    } catch (NumberFormatException err) {
                        Log.i(TAG, "Number format exception");
                    }

                    int color = 0;
                    String color_str = dataIntent.get("color");
                    color_str = (color_str == null) ? "0" : color_str;
                    try {
                        color = Integer.parseInt(color_str);
                    } catch (NumberFormatException err) {
                        Log.i(TAG, "Number format exception");
                    }
                    // see if we already got a crowd with this id
                    CrowdItem crowdOld = partydb.getCrowd(this, crowd_id);

                    // crowdOld was read before this upsert, so the comparisons further down see
                    // the crowd as it was. The crowd is stored as CROWD_STATUS_PENDING together
                    // with the sender's number.
                    partydb.upsertCrowd(this, crowd_id, title, location, phone_nr, invite_friends, Globals.CROWD_STATUS_PENDING, color, time);


                    // A missing list is an empty one, so the other lists are still stored
                    String members_pending_str = dataIntent.get("pending");
                    members_pending_str = (members_pending_str == null) ? "[]" : members_pending_str;
                    String members_accepted_str = dataIntent.get("accepted");
                    members_accepted_str = (members_accepted_str == null) ? "[]" : members_accepted_str;
                    String members_declined_str = dataIntent.get("declined");
                    members_declined_str = (members_declined_str == null) ? "[]" : members_declined_str;

                    // All three lists share one try, so a malformed pending list also skips the
                    // accepted and declined lists. Each entry is stored with a null message.
                    JSONArray members = null;
                    try {
                        members = new JSONArray(members_pending_str);
                        for (int i = 0; i < members.length(); i++) {
                            partydb.upsertCrowdMember(this, crowd_id, members.getString(i), null, Globals.CROWD_STATUS_PENDING);
                        }
                        members = new JSONArray(members_accepted_str);
                        for (int i = 0; i < members.length(); i++) {
                            partydb.upsertCrowdMember(this, crowd_id, members.getString(i), null, Globals.CROWD_STATUS_ACCEPTED);
                        }
                        members = new JSONArray(members_declined_str);
                        for (int i = 0; i < members.length(); i++) {
                            partydb.upsertCrowdMember(this, crowd_id, members.getString(i), null, Globals.CROWD_STATUS_DECLINED);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // put the creator in the list with accepted
                    partydb.upsertCrowdMember(this, crowd_id, phone_nr, null, Globals.CROWD_STATUS_ACCEPTED);

                    // get name of member for notification
                    String name = partydb.getUserName(this, phone_nr);

                    // Tapping any of this crowd's notifications opens ActivityCrowd for this crowd
                    // id.
                    Intent resultIntent = new Intent(this, ActivityCrowd.class);
                    resultIntent.putExtra("crowd_id", crowd_id);

                    // A new id block is taken for every create_crowd message and is only
                    // remembered in notificationIdsUsed, so within one service instance each
                    // message gets its own block.
                    int notification_id = getFreeCrowdNotificationId();
                    // For a known crowd, each changed field (time, title, location) separately
                    // stores a system message, raises the unread count and posts its own
                    // notification at its offset; if nothing changed, nothing is posted. An
                    // unknown crowd gets a single invitation notification instead.
                    if (crowdOld != null) {
                        // crowd exists at my end
                        if (crowdOld.getTime() != time) {
                            // save msg in DB
                            partydb.upsertMessage(this, crowd_id, getResources().getString(R.string.notification_body_postponed_crowd, name), false, System.currentTimeMillis() / 1000, Globals.CROWD_MSG_DELIVERED_SYSTEM, prefs.getString("phone_nr", ""));
                            // count the unread message
                            int unreadMessages = prefs.getInt("crowd_msg" + crowd_id, 0) + 1;
                            // apply updates the in-memory preferences at once, so each later
                            // reread sees this count. A time change and a title change in one
                            // message therefore raise it by 2.
                            setUnreadMessages(crowd_id, unreadMessages);
                            Bitmap bitmap = MyImage.decodeSampledBitmapFromPath(partydb.getUserImageOn(this, phone_nr), Globals.PROFILE_IMAGE_SMALL, Globals.PROFILE_IMAGE_SMALL);
                            notify(title, getResources().getString(R.string.notification_body_postponed_crowd, name), notification_id + ID_CROWD_DATA_OFFSET_TIME, bitmap, resultIntent);
                        }
                        if (!crowdOld.getTitle().equals(title)) {
                            // save msg in DB
                            partydb.upsertMessage(this, crowd_id, getResources().getString(R.string.crowdname_changed, title), false, System.currentTimeMillis() / 1000, Globals.CROWD_MSG_DELIVERED_SYSTEM, prefs.getString("phone_nr", ""));
                            // count the unread message
                            int unreadMessages = prefs.getInt("crowd_msg" + crowd_id, 0) + 1;
                            setUnreadMessages(crowd_id, unreadMessages);
                            Bitmap bitmap = MyImage.decodeSampledBitmapFromPath(partydb.getUserImageOn(this, phone_nr), Globals.PROFILE_IMAGE_SMALL, Globals.PROFILE_IMAGE_SMALL);
                            // The body names the old and the new title; the notification title is
                            // already the new one.
                            notify(title, getResources().getString(R.string.notification_body_crowd_title, crowdOld.getTitle(), title), notification_id + ID_CROWD_DATA_OFFSET_TITLE, bitmap, resultIntent);
                        }
                        if (!crowdOld.getLocation().equals(location)) {
                            // save msg in DB
                            partydb.upsertMessage(this, crowd_id, getResources().getString(R.string.notification_body_crowd_location, location), false, System.currentTimeMillis() / 1000, Globals.CROWD_MSG_DELIVERED_SYSTEM, prefs.getString("phone_nr", ""));
                            // count the unread message
                            int unreadMessages = prefs.getInt("crowd_msg" + crowd_id, 0) + 1;
                            setUnreadMessages(crowd_id, unreadMessages);
                            Bitmap bitmap = MyImage.decodeSampledBitmapFromPath(partydb.getUserImageOn(this, phone_nr), Globals.PROFILE_IMAGE_SMALL, Globals.PROFILE_IMAGE_SMALL);
                            notify(title, getResources().getString(R.string.notification_body_crowd_location, location), notification_id + ID_CROWD_DATA_OFFSET_LOCATION, bitmap, resultIntent);
                        }
                    } else {
                        // crowd wasn't created at this end yet, give me special notification
                        Bitmap bitmap = MyImage.decodeSampledBitmapFromPath(partydb.getUserImageOn(this, phone_nr), Globals.PROFILE_IMAGE_SMALL, Globals.PROFILE_IMAGE_SMALL);
                        // First sight of this crowd: the invitation uses offset 3 of the fresh
                        // block.
                        notify(title, getResources().getString(R.string.notification_body_create_crowd, name), notification_id + ID_CROWD_DATA_OFFSET_INVITED, bitmap, resultIntent);
                    }

                    // make another broadcast to update new crowd
                    Intent intent = new Intent(ActivityCrowd.Partycrowd_fullChat.class.getName() + crowd_id);
                    // this broadcast is catched by fullchat
                    intent.putExtra("action", "resv_msg");
                    // The action name is the fullchat class name plus the crowd id, so only a
                    // receiver registered for this crowd reacts. It is sent whether or not
                    // anything changed.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
                break;
            case "dec_crowd":
                String crowd_id_dec = dataIntent.get("id");
                crowd_id_dec = (crowd_id_dec == null) ? "" : crowd_id_dec;

                // Status changes from unknown senders are ignored entirely, and nothing is stored.
                if(user != null) {
                    String msg = dataIntent.get("msg");
                    if (msg == null) {
                        // in case we didn't receive a message
                        msg = "";
                    }
                    String status_str = dataIntent.get("status");
                    status_str = (status_str == null)?"":status_str;
                    // The time defaults to now in seconds. The status defaults to
                    // CROWD_STATUS_PENDING when missing or unparsable, which later ends the branch
                    // without a notification.
                    String time_str = dataIntent.get("timestamp");
                    if (time_str == null) {
                        time_str = String.valueOf(System.currentTimeMillis() / 1000);
                    }
                    long time = 0;
                    try {
                        time = Long.parseLong(time_str);
                    } catch (NumberFormatException err) {
                        Log.i(TAG, "Number format exception");
                    }
                    int status = Globals.CROWD_STATUS_PENDING;
                    try {
                        status = Integer.parseInt(status_str);
                    } catch (NumberFormatException err) {}


                    // Both statuses are read before upsertCrowdMember overwrites the sender's
                    // entry, because afterwards the old status is gone. my_status uses this
                    // device's own number.
                    int my_status = partydb.getCrowdUserStatus(this, crowd_id_dec, prefs.getString("phone_nr", ""));
                    // get current (old) status of user, which has just changed
                    int status_old = partydb.getCrowdUserStatus(this, crowd_id_dec, phone_nr);

                    // get name of member for notification
                    String name = partydb.getUserName(this, phone_nr);

                    // save new user status in db
                    partydb.upsertCrowdMember(this, crowd_id_dec, phone_nr, msg, status);

                    // The id is taken even if no notification follows, and it stays marked in
                    // notificationIdsUsed.
                    int notification_id = getFreeCrowdNotificationId();

                    // If the sender's notifications are off, the new status is still stored, but
                    // no chat message or notification is made.
                    if (user.getGetNotification() == Globals.NOTIFICATION_TRUE) {
                        String body = "";
                        SharedPreferences.Editor editor = prefs.edit();
                        switch (status) {
                            case Globals.CROWD_STATUS_ACCEPTED: // enter chat
                                // A join message is written only on a real change to accepted and
                                // only while this user has not declined; the notification is
                                // posted even for a repeated accept.
                                if (!(status_old == Globals.CROWD_STATUS_ACCEPTED) && !(my_status == Globals.CROWD_STATUS_DECLINED)) {
                                    // save msg in DB
                                    partydb.upsertMessage(this, crowd_id_dec, String.format("%s %s", partydb.getUserName(this, phone_nr), getResources().getString(R.string.enteredchat)), false, time, Globals.CROWD_MSG_DELIVERED_SYSTEM, prefs.getString("phone_nr", ""));
                                }
                                // Storing the id in preferences makes getFreeCrowdNotificationId
                                // skip it later, even after the service is created again.
                                editor.putInt("notif_crowd_acc" + crowd_id_dec, notification_id);
                                body = name + " " + "nimmt teil!";
                                break;
                            case Globals.CROWD_STATUS_DECLINED: // leave chat
                                // Leaving only counts for a member who had accepted. A pending
                                // member who declines returns before apply, so nothing reaches the
                                // preferences.
                                if (status_old == Globals.CROWD_STATUS_ACCEPTED) {
                                    // if my status is "declined", don't save the message
                                    if (!(my_status == Globals.CROWD_STATUS_DECLINED)) {
                                        // save msg in DB
                                        partydb.upsertMessage(this, crowd_id_dec, String.format("%s %s", partydb.getUserName(this, phone_nr), getResources().getString(R.string.leftchat)), false, time, Globals.CROWD_MSG_DELIVERED_SYSTEM, prefs.getString("phone_nr", ""));
                                    }
                                    editor.putInt("notif_crowd_acc" + crowd_id_dec, notification_id);
                                    body = name + " hat abgesagt!";
                                } else {
                                    // no notification for a member who had not accepted
                                    return;
                                }
                                break;
                            default:
                                // no notification for other statuses
                                return;
                        }
                        // Commits the notification id stored above; the early returns skip this.
                        editor.apply();
                        String crowd_title = partydb.getCrowdTitle(this, crowd_id_dec);
                        if (crowd_title == null || crowd_title.equals("")) {
                            // A crowd without a stored title still gets a readable notification
                            // title.
                            crowd_title = "Partycrowd";
                        }
                        Intent resultIntent = new Intent(this, ActivityCrowd.class);
                        resultIntent.putExtra("crowd_id", crowd_id_dec);
                        // Decision notifications use offset 4 of the freshly taken block.
                        notify(crowd_title, body, notification_id + ID_CROWD_DATA_OFFSET_DECIDED, MyImage.decodeSampledBitmapFromPath(partydb.getUserImageOn(this, phone_nr), Globals.PROFILE_IMAGE_SMALL, Globals.PROFILE_IMAGE_SMALL), resultIntent);
                    }
                }
                break;
            case "send_msg":

                String crowd_id_new = dataIntent.get("id");
                crowd_id_new = (crowd_id_new == null)?"":crowd_id_new;

                String msg_str = dataIntent.get("msg");
                msg_str = (msg_str == null)?"":msg_str;
                String isimg = dataIntent.get("isimg");
                isimg = (isimg == null)?"":isimg;
                Boolean isimg_bool = isimg.equals("true");
                String timeStamp = dataIntent.get("msgtime");
                timeStamp = (timeStamp == null)?"0":timeStamp;
                Long time = Long.parseLong(timeStamp);

                // Image messages start as not downloaded and text messages as delivered; the
                // sender's number is stored with the message.
                int delivered = (isimg_bool)?Globals.CROWD_MSG_IMG_NOT_DOWNLOADED:Globals.CROWD_MSG_DELIVERED_SUCCESS;
                long success = partydb.upsertMessage(this, crowd_id_new, msg_str, isimg_bool, time, delivered, phone_nr);
                if (success == -1) {
                    // dont create notification if the message wasn't saved
                    break;
                }

                Intent intent;

                intent = new Intent(this, ActivityCrowd.class);
                intent.putExtra("crowd_id", crowd_id_new);

                String crowd_title = partydb.getCrowdTitle(this, crowd_id_new);

                // The count grows by one per message. setUnreadMessages saves it and returns the
                // crowd's lasting id, so each new message replaces the previous notification with
                // an updated count. For example, the third unread message uses id plus 5 with the
                // plural text for 3.
                int unreadMessages = prefs.getInt("crowd_msg" + crowd_id_new, 0) + 1;
                int notification_id = setUnreadMessages(crowd_id_new, unreadMessages);
                String body_text;
                if (unreadMessages == 1) {
                    body_text = getResources().getString(R.string.notification_body_one_msg);
                } else {
                    body_text = getResources().getString(R.string.notification_body_msg, unreadMessages);
                }
                Bitmap bitmap = MyImage.decodeSampledBitmapFromPath(partydb.getUserImageOn(this, phone_nr), Globals.PROFILE_IMAGE_SMALL, Globals.PROFILE_IMAGE_SMALL);
                notify(crowd_title, body_text, notification_id + ID_CROWD_DATA_OFFSET_UNREAD_MESSAGE, bitmap, intent);

                // Image messages also refresh the pictures screen of this crowd, keyed the same
                // way as the chat broadcast.
                if (isimg_bool) {
                    // make broadcast to notify pictures
                    intent = new Intent(ActivityCrowd.Partycrowd_pics.class.getName() + crowd_id_new);
                    // this broadcast is catched by pics
                    intent.putExtra("action", "resv_msg");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
                // always make broadcast to notify fullchat
                intent = new Intent(ActivityCrowd.Partycrowd_fullChat.class.getName() + crowd_id_new);
                // this broadcast is catched by fullchat
                intent.putExtra("action", "resv_msg");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                break;
            case "show_notification":
                String n_title = dataIntent.get("title");
                n_title = (n_title == null) ? "" : n_title;
                String n_body = dataIntent.get("body");
                n_body = (n_body == null) ? "" : n_body;
                Intent result_intent = new Intent(this, ActivitySplash.class);
                // A fixed id means a newer server notification replaces the older one; the disco
                // ball image is circle-cropped by notify like a profile image.
                notify(n_title, n_body, ID_INDIVIDUAL_NOTIFICATION, BitmapFactory.decodeResource(getResources(), R.drawable.mode_big_discoball), result_intent);
                break;
            case "campaign":
                String campaign_id_str = dataIntent.get("campaign_id");
                campaign_id_str = (campaign_id_str == null) ? "" : campaign_id_str;
                String enable_str = dataIntent.get("enable");
                // Boolean.parseBoolean gives false for null and for anything other than "true" in
                // any letter case, so a missing enable stores false under the campaign id key.
                Boolean enable = Boolean.parseBoolean(enable_str);

                if (campaign_id_str != null) {
                    SharedPreferences.Editor campaign_editor = prefs.edit();
                    campaign_editor.putBoolean(campaign_id_str, enable);
                    campaign_editor.apply();
                }
                break;
            case "update_img":
                // Each mode flagged "true" (any letter case) starts ContactsIntentService once,
                // with action get_image and that mode; if no mode is flagged, nothing starts.
                ArrayList<String> imagemodes = new ArrayList<String>();
                if (Boolean.parseBoolean(dataIntent.get("img_off"))) {
                    imagemodes.add("img_off");
                }
                if (Boolean.parseBoolean(dataIntent.get("img_on"))) {
                    imagemodes.add("img_on");
                }
                if (Boolean.parseBoolean(dataIntent.get("img_pending"))) {
                    imagemodes.add("img_pending");
                }

                Intent getImages = new Intent(this, ContactsIntentService.class);
                getImages.putExtra("phone_nr", phone_nr);
                getImages.putExtra("action", "get_image");
                for (String imagemode : imagemodes) {
                    getImages.putExtra("imagemode", imagemode);
                    startService(getImages);
                }
                break;
        }
    }

    /**
     * FCM hands out a new token: it goes to the backend with the next registration.
     */
    @Override
    public void onNewToken(String token) {
        // The token is passed under the extra "gcm".
        Intent registration = new Intent(this, RegistrationIntentService.class);
        registration.putExtra("gcm", token);
        startService(registration);
    }

    // saves number of unread messages per chat persistently & returns a notification ID for the chat
    private int setUnreadMessages(String crowd_id, int unreadMessages) {
        SharedPreferences prefs = getSharedPreferences("PartyPrefs",MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("crowd_msg" + crowd_id, unreadMessages);
        // notification id has to stay constant on one chat
        int notification_id = prefs.getInt("notif_crowd_msg"+crowd_id,-1);
        // -1 means the crowd has no id yet; once one is stored, getFreeCrowdNotificationId never
        // hands it out again. The count and the id are saved in the same apply.
        if(notification_id == -1) {
            notification_id = getFreeCrowdNotificationId();
            editor.putInt("notif_crowd_msg"+crowd_id,notification_id);
        }
        editor.apply();
        return notification_id;
    }

    private void notify(String notification_title, String notification_body, int notification_id, Bitmap bitmap, Intent result_intent) {
        SharedPreferences prefs = getSharedPreferences("PartyPrefs",MODE_PRIVATE);

        // Vibration is on unless the "vibrate" preference is false. It is skipped in silent mode
        // and happens in vibrate and normal ringer modes.
        if (prefs.getBoolean("vibrate", true)) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:   // silent, do not vibrate
                    break;
                default:
                    //silent=0, vibrate=1, normal=2
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // Vibrate for 500 milliseconds
                    v.vibrate(500);
            }
        }

        Bitmap largeIcon;
        // Without a decoded image, the default contact icon is used; otherwise the bitmap is
        // cropped to a circle.
        if (bitmap == null) {
            largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ico_contact_img);
        } else {
            largeIcon = MyImage.getCircleBitmap(bitmap);
        }

        // default intent leads to ActivitySplash
        if (result_intent == null) {
            // Callers pass null for the partify and party-mode notifications, which then open the
            // splash screen.
            result_intent = new Intent(this, ActivitySplash.class);
        }

        // make the new notification
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ico_notification_partymode)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(notification_title)
                        .setAutoCancel(true)
                        .setContentText(notification_body);

        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your application to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the Intent to the stack
        stackBuilder.addNextIntent(result_intent);
        // Gets a PendingIntent containing the entire back stack; one per notification id, so
        // updating it does not change the extras of another crowd's notification
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        notification_id,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        // Posting with an id that is already showing replaces that notification, which is how
        // unread counts update in place.
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // mId allows you to update the notification later on.
        mNotificationManager.notify(notification_id, mBuilder.build());
    }

    /**
     * Ids handed out by this service instance. Entries are never removed, so within one instance
     * every call returns a new id.
     */
    private ArrayList<Integer> notificationIdsUsed = new ArrayList<>();

    private int getFreeCrowdNotificationId() {
        int id = ID_CROWD_DATA;
        // ids kept in preferences for crowds stay used after this service is created again
        Map<String, ?> prefs = getSharedPreferences("PartyPrefs",MODE_PRIVATE).getAll();
        // Steps of 10 leave room for the six offsets. containsValue matches any stored Integer
        // equal to the candidate, not only notif_crowd ids. Example: with 1000 in the list and
        // 1010 stored in preferences, the result is 1020.
        while (notificationIdsUsed.contains(id) || prefs.containsValue(id)) {
            id += 10;
        }
        notificationIdsUsed.add(id);
        return id;
    }
}
