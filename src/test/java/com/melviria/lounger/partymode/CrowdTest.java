/*
 * Robolectric tests for crowds: the crowd list on the main screen, creating a crowd from a stored
 * draft, picking members, adding members to a stored crowd, and the party history. Each test logs
 * in under its own phone number and seeds the local PartyDB or the stub backend. It then drives
 * activities through clicks and menu items and calls runServices before any assertion that reads
 * the backend's crowds. Crowd times are Unix seconds, written as offsets from the now field.
 */
package com.melviria.lounger.partymode;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CrowdTest extends AppTest {

    /**
     * Seconds since the epoch, the unit upsertCrowd and the crowd_date preference take. JUnit
     * builds a new instance for each test, so within one test every offset such as now +
     * Globals.HOUR is measured from the same moment.
     */
    private final long now = System.currentTimeMillis() / 1000;

    private CrowdItem item(ListView list, int position) {
        // Section headers are CrowdItems too, so getTitle on a header row returns the section
        // label that the assertions compare with string resources.
        return (CrowdItem) list.getAdapter().getItem(position);
    }

    @Test
    public void crowdListShowsSectionsOrTheEmptyState() throws Exception {
        login("+436640000030");
        ActivityMain main = Robolectric.setupActivity(ActivityMain.class);
        // With no crowd stored, the empty state is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptystate).getVisibility());

        PartyDB partyDB = new PartyDB();
        partyDB.upsertCrowd(app, "1", "Invite", "Bar", "", false, 0, 0, now + Globals.HOUR);
        partyDB.upsertCrowd(app, "2", "Mine", "Club", "", false, 1, 0, now + 2 * Globals.HOUR);
        partyDB.upsertCrowd(app, "3", "Yesterday", "Pub", "", false, 1, 0, now - 12 * Globals.HOUR);
        // The activity is built again after storing so the list reflects the three new crowds.
        main = Robolectric.setupActivity(ActivityMain.class);
        ListView list = main.findViewById(R.id.crowd_list);
        assertEquals(View.GONE, main.findViewById(R.id.emptystate).getVisibility());
        // Positions 0, 2 and 5 hold the invitations, next crowds and past crowds headers. The
        // crowd twelve hours in the past comes right after the past crowds header, at 6.
        assertEquals(app.getString(R.string.invitations), item(list, 0).getTitle());
        assertEquals(app.getString(R.string.nextcrowds), item(list, 2).getTitle());
        assertEquals(app.getString(R.string.pastcrowds), item(list, 5).getTitle());
        assertEquals("Yesterday", item(list, 6).getTitle());
    }

    /**
     * Writes a crowd draft into the preferences, opens ActivityCreateCrowd with the given member
     * numbers and presses okay. The activity is returned so callers can check what it started.
     * dateTime goes into crowd_date and crowd_time is 0.
     */
    private ActivityCreateCrowd createCrowd(String title, long dateTime, String... members) {
        prefs.edit().putString("crowd_title", title).putString("crowd_location", "Club")
                .putLong("crowd_date", dateTime).putLong("crowd_time", 0).commit();
        Intent intent = new Intent(app, ActivityCreateCrowd.class)
                .putStringArrayListExtra(ActivityCreateCrowd.CROWD_MEMBERS, new ArrayList<>(Arrays.asList(members)));
        ActivityCreateCrowd create = Robolectric.buildActivity(ActivityCreateCrowd.class, intent).setup().get();
        // The adapter resets a draft in the past; the test sets the time it means.
        prefs.edit().putString("crowd_title", title).putLong("crowd_date", dateTime).putLong("crowd_time", 0).commit();
        // Okay checks the draft before anything is sent. An empty title or a past time only shows
        // a toast, as emptyTitleOrPastTimeSendsNothing asserts.
        create.onOptionsItemSelected(new RoboMenuItem(R.id.okay));
        return create;
    }

    @Test
    public void createCrowdStoresItWithItsMembersAndOpensIt() throws Exception {
        login("+436640000031");
        ActivityCreateCrowd create = createCrowd("Dance", now + Globals.DAY, "+436641000010");
        runServices();
        // The id is the one the stub backend holds for the crowd, so the crowd reached the backend
        // before it was stored locally.
        String id = findCrowd("Dance");
        CrowdItem crowd = new PartyDB().getCrowd(app, id);
        assertEquals("Dance", crowd.getTitle());
        // The creator's own number comes first, followed by the invited number, which has status
        // 0.
        assertEquals(Arrays.asList("+436640000031", "+436641000010"), new PartyDB().getCrowdMemberPhoneNumbers(app, id));
        assertEquals(0, new PartyDB().getCrowdUserStatus(app, id, "+436641000010"));
        // After saving, the screen starts the next activity with the new crowd's id in the
        // CROWD_ID extra.
        Intent next = shadowOf(create).getNextStartedActivity();
        assertEquals(id, next.getStringExtra(ActivityCreateCrowd.CROWD_ID));
    }

    /**
     * Draws a fresh row at position and returns the drawable resource the action view's background
     * was created from, which reflects that row's toggle.
     */
    private int background(ListView list, int position) {
        return shadowOf(list.getAdapter().getView(position, null, list).findViewById(R.id.action).getBackground()).getCreatedFromResId();
    }

    @Test
    public void formRowsDrawnAgainShowWhatWasPicked() throws Exception {
        login("+436640000036");
        new PartyDB().upsertUsers(app, new org.json.JSONObject()
                .put("+436641000014", new org.json.JSONObject().put("name", "Ines").put("user_state", 0)));
        Intent intent = new Intent(app, ActivityCreateCrowd.class)
                .putStringArrayListExtra(ActivityCreateCrowd.CROWD_MEMBERS, new ArrayList<>(Arrays.asList("+436641000014")));
        ListView list = Robolectric.buildActivity(ActivityCreateCrowd.class, intent).setup().get().findViewById(R.id.listView);
        // Row 1 of the create form holds the date label (txt1) and the time label (txt2). Each
        // opens a picker dialog when clicked.
        View dateTime = list.getAdapter().getView(1, null, list);
        dateTime.findViewById(R.id.txt1).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Tomorrow at 21:30 is always in the future, whatever the clock reads when the test runs.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        datePicker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the dialog's positive button posted, so the label shows the picked
        // date before the next click.
        ShadowLooper.idleMainLooper();
        dateTime.findViewById(R.id.txt2).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(21, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A row inflated anew with no convertView must show the same text as the clicked row. So
        // the picked values are read back from the form's state when a row is drawn, not only from
        // the views that were clicked.
        View drawnAgain = list.getAdapter().getView(1, null, list);
        for (int label : new int[] {R.id.txt1, R.id.txt2}) {
            assertEquals(((TextView) dateTime.findViewById(label)).getText(), ((TextView) drawnAgain.findViewById(label)).getText());
        }

        // One click on row 3's action gives both row 3 and row 5 the ico_partymodeon background. A
        // click on row 5 then turns row 5 back to partypeoplemode_01.
        list.getAdapter().getView(3, null, list).findViewById(R.id.action).performClick();
        assertEquals(R.drawable.ico_partymodeon, background(list, 3));
        assertEquals(R.drawable.ico_partymodeon, background(list, 5));
        list.getAdapter().getView(5, null, list).findViewById(R.id.action).performClick();
        assertEquals(R.drawable.partypeoplemode_01, background(list, 5));
    }

    /**
     * Scans every crowd in the stub backend for a matching title and returns its id. Returns null
     * when none matches, so each title used must be unique within a test.
     */
    private String findCrowd(String title) throws Exception {
        for (backend.StubBackend.Crowd crowd : backend.crowds.values()) {
            if (crowd.data.getString("title").equals(title)) return crowd.id;
        }
        return null;
    }

    @Test
    public void emptyTitleOrPastTimeSendsNothing() throws Exception {
        login("+436640000032");
        // Empty title: a toast with the emptytitle text.
        createCrowd("", now + Globals.DAY);
        assertEquals(app.getString(R.string.emptytitle), ShadowToast.getTextOfLatestToast());
        // A time one hour ago: a toast with the timeinpast text.
        createCrowd("Late", now - Globals.HOUR);
        assertEquals(app.getString(R.string.timeinpast), ShadowToast.getTextOfLatestToast());
        // Neither attempt started a service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pickedMembersGoToANewCrowd() throws Exception {
        login("+436640000033");
        new PartyDB().upsertUsers(app, new org.json.JSONObject()
                .put("+436641000011", new org.json.JSONObject().put("name", "Fred").put("user_state", 0))
                .put("+436641000012", new org.json.JSONObject().put("name", "Gina").put("user_state", 0)));
        ActivityAddToCrowd add = Robolectric.setupActivity(ActivityAddToCrowd.class);
        ListView list = add.findViewById(R.id.contact_list);
        // Row 1 is Fred and row 2 is Gina. Both are picked, then Gina is clicked a second time,
        // which takes her out again, so only Fred is passed on.
        list.getAdapter().getView(1, null, list).findViewById(R.id.action).performClick();
        View gina = list.getAdapter().getView(2, null, list).findViewById(R.id.action);
        gina.performClick();
        assertTrue(add.isCrowdMember("+436641000012"));
        gina.performClick();
        // Without a CROWD_ID extra, okay hands the picked numbers to ActivityCreateCrowd in
        // CROWD_MEMBERS.
        add.onOptionsItemSelected(new RoboMenuItem(R.id.okay));
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(ActivityCreateCrowd.class.getName(), next.getComponent().getClassName());
        assertEquals(Arrays.asList("+436641000011"), next.getStringArrayListExtra(ActivityCreateCrowd.CROWD_MEMBERS));
    }

    @Test
    public void addingToAStoredCrowdStoresThePendingMember() throws Exception {
        login("+436640000034");
        createCrowd("Bowling", now + Globals.DAY);
        runServices();
        String id = findCrowd("Bowling");
        new PartyDB().upsertUsers(app, new org.json.JSONObject()
                .put("+436641000013", new org.json.JSONObject().put("name", "Hugo").put("user_state", 0)));
        // With CROWD_ID set, the same screen adds the picked contacts to that stored crowd.
        Intent intent = new Intent(app, ActivityAddToCrowd.class).putExtra(ActivityCreateCrowd.CROWD_ID, id);
        ActivityAddToCrowd add = Robolectric.buildActivity(ActivityAddToCrowd.class, intent).setup().get();
        ListView list = add.findViewById(R.id.contact_list);
        list.getAdapter().getView(1, null, list).findViewById(R.id.action).performClick();
        add.onOptionsItemSelected(new RoboMenuItem(R.id.okay));
        runServices();
        // The backend records the new member with 0, the local database marks the member
        // CROWD_STATUS_PENDING, and then the crowd screen opens.
        assertEquals(0, (int) backend.crowds.get(id).members.get("+436641000013"));
        assertTrue(new PartyDB().getCrowdMemberPhoneNumbers(app, id).contains("+436641000013"));
        assertEquals(Globals.CROWD_STATUS_PENDING, new PartyDB().getCrowdUserStatus(app, id, "+436641000013"));
        assertEquals(ActivityCrowd.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oldCrowdsShowInHistoryAndAreDeleted() throws Exception {
        login("+436640000035");
        PartyDB partyDB = new PartyDB();
        // Stored two days in the past, with one delivered message, so deletion also has a message
        // to remove.
        partyDB.upsertCrowd(app, "9", "Long ago", "Bar", "", false, 1, 0, now - 2 * Globals.DAY);
        partyDB.upsertMessage(app, "9", "hi", false, now - 2 * Globals.DAY, Globals.CROWD_MSG_DELIVERED_SUCCESS, null);
        ListView crowdTab = Robolectric.setupActivity(ActivityMain.class).findViewById(R.id.crowd_list);
        // The old crowd is not listed on the main tab. The single row there leads to the party
        // history.
        assertEquals(1, crowdTab.getAdapter().getCount());
        assertEquals(app.getString(R.string.to_partyhistory), item(crowdTab, 0).getTitle());

        ActivityPartyhistory history = Robolectric.setupActivity(ActivityPartyhistory.class);
        ListView list = history.findViewById(R.id.crowd_list);
        // In the history list the crowd sits at position 1.
        assertEquals("Long ago", item(list, 1).getTitle());
        // Menu.FIRST empties the history list and removes the crowd, its members and its messages
        // from the database.
        shadowOf(history).clickMenuItem(android.view.Menu.FIRST);
        assertEquals(0, ((ListView) history.findViewById(R.id.crowd_list)).getAdapter().getCount());
        assertNull(partyDB.getCrowd(app, "9"));
        assertEquals(0, partyDB.getCrowdMemberPhoneNumbers(app, "9").size());
        assertEquals(0, partyDB.getCrowdMessagesFromDb(app, "9", false).size());
    }
}
