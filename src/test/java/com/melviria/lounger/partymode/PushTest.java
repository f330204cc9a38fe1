/*
 * Robolectric tests for FCM push handling. Each test builds a RemoteMessage from string key/value
 * pairs, hands it to MyFcmListenerService, and checks the rows written to PartyDB and the
 * notifications posted. The action key selects what happens (set_pmode, create_crowd, send_msg),
 * and a sender stored as Globals.STATE_BLOCKED changes nothing. The last test covers onNewToken: a
 * second token right after the first does not reach the backend.
 */
package com.melviria.lounger.partymode;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    /**
     * Seconds since the epoch, the unit of the pmode_time, time and msgtime values.
     */
    private final long now = System.currentTimeMillis() / 1000;

    /** Plays FCM's part: hands the app's listener a message. */
    static class Fcm {
        /**
         * One service instance per Fcm. Robolectric's setupService has already created it before
         * any message arrives.
         */
        final MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);

        void receive(Bundle data) {
            service.onMessageReceived(new RemoteMessage(data));
        }
    }

    /**
     * Pairs consecutive arguments as key then value, for example push("action", "set_pmode") gives
     * {action=set_pmode}. An odd count reads past the array for the last key's value.
     */
    static Bundle push(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    /**
     * Counts every notification posted so far through the shadow NotificationManager.
     */
    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    private void storeFriend(String phoneNr, int state) throws Exception {
        // Every stored friend is named Ida, the name the postponement message uses.
        new PartyDB().upsertUsers(app, new JSONObject().put(phoneNr, new JSONObject().put("name", "Ida").put("user_state", state)));
    }

    @Test
    public void friendsPartymodeIsStoredAndNotified() throws Exception {
        login("+436640000050");
        storeFriend("+436641000030", 0);
        // A friend's set_pmode stores pmode 2 for that friend and posts one notification.
        new Fcm().receive(push("action", "set_pmode", "phone_nr", "+436641000030", "pmode", "2", "pmode_time", String.valueOf(now)));
        assertEquals(2, new PartyDB().getUser(app, "+436641000030").getPmode());
        assertEquals(1, notifications());
    }

    @Test
    public void blockedSenderChangesNothing() throws Exception {
        login("+436640000051");
        storeFriend("+436641000031", Globals.STATE_BLOCKED);
        new Fcm().receive(push("action", "set_pmode", "phone_nr", "+436641000031", "pmode", "2", "pmode_time", String.valueOf(now)));
        // From a blocked sender, pmode stays 0 and no notification is posted.
        assertEquals(0, new PartyDB().getUser(app, "+436641000031").getPmode());
        assertEquals(0, notifications());
    }

    @Test
    public void invitationIsStoredAndAPostponementBecomesASystemMessage() throws Exception {
        login("+436640000052");
        storeFriend("+436641000032", 0);
        Fcm fcm = new Fcm();
        // pending, accepted and declined are JSON arrays of phone numbers inside strings. The
        // logged-in user is pending, so the crowd's own status is pending, while the sender is
        // stored as accepted.
        fcm.receive(push("action", "create_crowd", "phone_nr", "+436641000032", "id", "77", "title", "Gig", "location", "Hall",
                "time", String.valueOf(now + Globals.DAY), "pending", "[\"+436640000052\"]", "accepted", "[]", "declined", "[]"));
        PartyDB partyDB = new PartyDB();
        assertEquals(Globals.CROWD_STATUS_PENDING, partyDB.getCrowd(app, "77").getStatus());
        assertEquals(Globals.CROWD_STATUS_ACCEPTED, partyDB.getCrowdUserStatus(app, "77", "+436641000032"));
        assertEquals(1, notifications());

        // The same id with a time one day later is handled as a postponement: a system message
        // naming the sender is stored.
        fcm.receive(push("action", "create_crowd", "phone_nr", "+436641000032", "id", "77", "title", "Gig", "location", "Hall",
                "time", String.valueOf(now + 2 * Globals.DAY), "pending", "[]", "accepted", "[]", "declined", "[]"));
        CrowdMessageItem message = partyDB.getCrowdMessagesFromDb(app, "77", false).get(0);
        assertEquals(Globals.CROWD_MSG_DELIVERED_SYSTEM, message.getDelivered());
        assertEquals(app.getString(R.string.notification_body_postponed_crowd, "Ida"), message.getMsg());

        // A push without the lists it has nothing for still stores the one it has.
        fcm.receive(push("action", "create_crowd", "phone_nr", "+436641000032", "id", "79", "title", "Bar", "location", "Pub",
                "time", String.valueOf(now + Globals.DAY), "accepted", "[\"+436641000034\"]"));
        assertEquals(Globals.CROWD_STATUS_ACCEPTED, partyDB.getCrowdUserStatus(app, "79", "+436641000034"));
        // Each notification opens its own crowd.
        List<String> opened = new ArrayList<>();
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            opened.add(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("crowd_id"));
        }
        Collections.sort(opened);
        // Three notifications: the invitation and the postponement for 77, and one for 79. Sorting
        // makes the check independent of posting order.
        assertEquals(Arrays.asList("77", "77", "79"), opened);
    }

    @Test
    public void messageIsStoredAndCountedUnread() throws Exception {
        login("+436640000053");
        storeFriend("+436641000033", 0);
        new PartyDB().upsertCrowd(app, "78", "Gig", "Hall", "", false, 1, 0, now + Globals.DAY);
        new Fcm().receive(push("action", "send_msg", "phone_nr", "+436641000033", "id", "78", "msg", "Hi all", "msgtime", String.valueOf(now)));
        assertEquals("Hi all", new PartyDB().getCrowdMessagesFromDb(app, "78", false).get(0).getMsg());
        // The unread count is a preference keyed by SP_NOTIFICATION_UNREAD_MSG_COUNT followed by
        // the crowd id, here 78.
        assertEquals(1, prefs.getInt(Globals.SP_NOTIFICATION_UNREAD_MSG_COUNT + "78", 0));
        assertEquals(1, notifications());
    }

    @Test
    public void tokenReachesTheBackendAtMostOnceADay() throws Exception {
        login("+436640000054");
        // The main screen is set up and its services run before any token arrives.
        Robolectric.setupActivity(ActivityMain.class);
        runServices();
        Fcm fcm = new Fcm();
        fcm.service.onNewToken("token-1");
        runServices();
        assertEquals("token-1", backend.users.get("+436640000054").gcmToken);
        fcm.service.onNewToken("token-2");
        runServices();
        // The second token, sent right after the first, does not replace token-1 on the backend.
        assertEquals("token-1", backend.users.get("+436640000054").gcmToken);
    }
}
