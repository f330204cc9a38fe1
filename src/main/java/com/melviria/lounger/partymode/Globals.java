/*
 * App-wide constants: the SharedPreferences file and key names, permission request codes, image
 * sizes in pixels, time spans, and the integer codes for party mode, crowd status and message
 * delivery. Other classes compare against these codes. Most durations are in seconds, built from
 * MINUTE, HOUR and DAY, while DEFAULT_CROWD_TIME is in milliseconds.
 */
package com.melviria.lounger.partymode;

public class Globals {

    public static final String PREF = "PartyPrefs";
    public static final String API_LINK = "https://backend.example:8060";
    public static final String API_IMAGES = "/images/";
    public static final String IMAGE_PATH = "/partymode";
    public static final String INTERNAL_PROFILE_PIC_DIR = "profilepics";

    /**
     * Request codes for permission requests, so each result can be matched to its request. Every
     * value is distinct; the adapter uses 3 for external storage writes.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 2;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL = 3;
    public static final int MY_PERMISSIONS_REQUEST_RECEIVE_SMS = 4;
    public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 5;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_SAVE_TO_GALLERY = 6;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_SAVE_NO_GALLERY = 7;

    /**
     * Keys within the PREF preferences file. The adapter reads SP_OWN_PHONE_NR to decide which
     * messages belong to the user.
     */
    public static final String SP_COUNTRY_CODE = "country_code";
    public static final String SP_OWN_PHONE_NR = "phone_nr";
    public static final String SP_SID = "sid";
    public static final String SP_MSG_DRAFT_PREFIX_ = "msg_draft_";

    public static final String SP_UID = "uid";

    public static final String SP_CAMPAIGN_TVMEDIA = "tvmedia";

    public static final String SP_PARTYMODE = "partymode";
    public static final String SP_PARTYMODE_TIME = "pm_time";
    public static final String SP_PMODE_ON_CONTACTS = "pm_contacts";

    public static final String SP_FEEDBACK_GIVEN = "feedback";

    public static final String SP_PROFILE_PARTYNAME = "partyname";
    public static final String SP_PROFILE_FIRSTNAME = "firstname";
    public static final String SP_PROFILE_LASTNAME = "lastname";
    public static final String SP_PROFILE_GENDER = "gender";
    public static final String SP_PROFILE_BIRTHDAY = "birthday";
    public static final String SP_PROFILE_EMAIL = "email";
    public static final String SP_PROFILE_ADDRESS = "address";

    public static final int SP_PROFILE_GENDER_MALE = 0;
    public static final int SP_PROFILE_GENDER_FEMALE = 1;

    /**
     * Target sizes in pixels for sampled decoding; the adapter decodes sender pictures at 60 by
     * 60.
     */
    public static final int PROFILE_IMAGE_SMALL = 60;
    public static final int PROFILE_IMAGE_LARGE = 100;

    public static final String SP_IMG_OFF = "img_off";
    public static final String SP_IMG_ON = "img_on";
    public static final String SP_IMG_PENDING = "img_pending";

    public static final String SP_CONTACTS_LAST_SENT = "contacts_sent";
    public static final String SP_GCM_TOKEN_LAST_SENT = "gcm_token_sent";
    public static final String SP_NAMES_LAST_REFRESHED = "names_refreshed";

    public static final String SP_VIBRATE = "vibrate";

    public static final String SP_NOTIFICATION_UNREAD_MSG_COUNT = "crowd_msg";
    public static final String SP_NOTIFICATION_CROWD_DECIDE = "notif_crowd_acc";
    public static final String SP_NOTIFICATION_CROWD_MSG = "notif_crowd_msg";

    public static final short STATE_PM_USER = 0;
    public static final short STATE_CONTACT = 1;
    public static final short STATE_BLOCKED = 2;

    /**
     * A contact's party mode. The adapter shows the pending picture with a grey border for NA, a
     * red border for OFF and a green border for ON.
     */
    public static final short PARTYMODE_NA = 0;
    public static final short PARTYMODE_OFF = 1;
    public static final short PARTYMODE_ON = 2;

    public static final short NOTIFICATION_FALSE = 0;
    public static final short NOTIFICATION_TRUE = 1;

    /**
     * Intervals in seconds: 900 is 15 minutes, 86,400 is one day, 864,000 is ten days and 7,200 is
     * two hours.
     */
    public static final long FREQUENCY_PARTIFY = 900; // 15 min
    public static final long FREQUENCY_SEND_GCM = 24 * 60 * 60; // 1 Day
    public static final long FREQUENCY_SEND_CONTACTS = 10 * 24 * 60 * 60; // 10 Days
    public static final long FREQUENCY_REFRESH_NAMES = 120 * 60; // 120 min

    public static final long MINUTE = 60; // Seconds in a Minute
    public static final long HOUR = MINUTE*60; // Seconds in a hour
    /**
     * 86,400 seconds. The adapter multiplies it by 1000 to move a millisecond timestamp by one
     * day.
     */
    public static final long DAY = HOUR * 24; // Seconds in one Day

    /**
     * In seconds: 10,800, then 43,200 and 21,600 for the two durations below.
     */
    public static final long PARTIFY_TIMEOUT = 3*HOUR; // 3 hours
    public static final long PARTYMODEOFF_DURATION = 12*HOUR; // 12 hours
    public static final long PARTYMODEON_DURATION = 6*HOUR; // 6 hours

    public static final String CROWD_TITLE = "crowd_title";
    public static final String CROWD_DATE = "crowd_date";
    public static final String CROWD_TIME = "crowd_time";
    public static final String CROWD_LOCATION = "crowd_location";
    public static final String CROWD_INVITE_FRIENDS = "crowd_invfriends";

    /**
     * 20 × 3,600 × 1000 = 72,000,000 ms, which is twenty hours after midnight.
     */
    public static final long DEFAULT_CROWD_TIME = 20 * HOUR * 1000; // 8 pm default time (in milliseconds)

    /**
     * In seconds: 21,600 for six hours and 86,400 for one day.
     */
    public static final long CROWD_STILL_CURRENT = 6 * HOUR;
    public static final long CROWD_TO_HISTORY = 1 * DAY;

    public static final int CROWD_STATUS_PENDING = 0;
    public static final int CROWD_STATUS_ACCEPTED = 1;
    public static final int CROWD_STATUS_DECLINED = 2;
    public static final int CROWD_STATUS_DO_NO_CHANGE_STATUS = 3;


    public static final long CROWD_MSG_TIMEOUT = 20;

    /**
     * A message's delivery state. The adapter shows a time for SUCCESS and SYSTEM (italic text for
     * SYSTEM), an error icon for FAILED and starts a download for IMG_NOT_DOWNLOADED. NOT leaves
     * the row as inflated.
     */
    public static final int CROWD_MSG_DELIVERED_NOT = 0;
    public static final int CROWD_MSG_DELIVERED_SUCCESS = 1;
    public static final int CROWD_MSG_DELIVERED_FAILED = 2;
    public static final int CROWD_MSG_DELIVERED_SYSTEM = 3;
    public static final int CROWD_MSG_IMG_NOT_DOWNLOADED = 4;

    public static final int CROWD_MSG_IMG_PREVIEW_WIDTH = 250;
    public static final int CROWD_MSG_IMG_PREVIEW_HEIGHT = 250;
    public static final int CROWD_MSG_INPUT_HEIGHT = 70;

    /**
     * The target width and height in pixels for decoding chat images in the adapter.
     */
    public static final int IMAGE_LARGE = 200;
}
