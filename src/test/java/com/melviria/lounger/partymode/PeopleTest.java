/*
 * Robolectric tests for the contact list, on the main screen and in ActivityEditPartypeople: its
 * sections, search filtering, partifying a friend, and blocking with its effect on notifications.
 * Users are written straight into PartyDB through storeUsers. After runServices, the stub
 * backend's per-user partified and states entries show what was sent.
 */
package com.melviria.lounger.partymode;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PeopleTest extends AppTest {

    /** Stores users as {number, name, user_state}. */
    private void storeUsers(String[]... users) throws Exception {
        // Keyed by phone number. user_state goes in as a string, because each user is passed as a
        // String array.
        JSONObject addressBook = new JSONObject();
        for (String[] user : users) {
            addressBook.put(user[0], new JSONObject().put("name", user[1]).put("user_state", user[2]));
        }
        new PartyDB().upsertUsers(app, addressBook);
    }

    private ContactItem item(ListView list, int position) {
        return (ContactItem) list.getAdapter().getItem(position);
    }

    @Test
    public void listShowsSectionsAndSearchNarrowsIt() throws Exception {
        login("+436640000020");
        storeUsers(new String[] {"+436641000001", "Anna", "0"}, new String[] {"+436641000002", "Bert", "1"},
                new String[] {"+436641000003", "Cleo", "2"});
        ActivityMain main = Robolectric.setupActivity(ActivityMain.class);
        ShadowLooper.idleMainLooper();
        ListView list = main.findViewById(R.id.contact_list);
        // Three users make six rows: three section headers and one row per user. The contacts
        // header is at 2 and the blocked header at 4, and Cleo, stored with state 2, is last under
        // blocked.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.contacts), item(list, 2).getName());
        assertEquals(app.getString(R.string.blocked), item(list, 4).getName());
        assertEquals("Cleo", item(list, 5).getName());

        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(ActivityMain.POSITION_PARTYPEOPLE).select();
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = main.findViewById(R.id.toolbar_main);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("er", false);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Bert", item(list, 1).getName());
    }

    @Test
    public void partifyIsSentOnceAndToasted() throws Exception {
        login("+436640000021");
        storeUsers(new String[] {"+436641000004", "Dora", "0"});
        ActivityMain main = Robolectric.setupActivity(ActivityMain.class);
        runServices();
        ListView list = main.findViewById(R.id.contact_list);
        // The same view is kept so the second click hits the row already partified.
        View partify = list.getAdapter().getView(1, null, list).findViewById(R.id.action);
        partify.performClick();
        runServices();
        // The backend's partified list for the logged-in user holds Dora's number, and the toast
        // starts with her name.
        assertEquals("+436641000004", backend.users.get("+436640000021").partified.get(0));
        assertEquals("Dora " + app.getString(R.string.partify_success), ShadowToast.getTextOfLatestToast());
        // A second click starts no service, so each friend is partified only once.
        partify.performClick();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void blockUnblockAndNotificationsInEditPartypeople() throws Exception {
        login("+436640000022");
        storeUsers(new String[] {"+436641000005", "Emil", "0"});
        ActivityEditPartypeople edit = Robolectric.setupActivity(ActivityEditPartypeople.class);
        ListView list = edit.findViewById(R.id.contact_list);
        View row = list.getAdapter().getView(1, null, list);
        // After the action click and then the block click, the friend has state 2 and notification
        // flag 0 locally, and state 2 on the backend.
        row.findViewById(R.id.action).performClick();
        row.findViewById(R.id.block).performClick();
        runServices();
        ContactItem user = new PartyDB().getUser(app, "+436641000005");
        assertEquals(2, user.getState());
        assertEquals(0, user.getGetNotification());
        assertEquals(2, (int) backend.users.get("+436640000022").states.get("+436641000005"));
        // The list redraws the row it has: a blocked friend has no notification toggle.
        row = list.getAdapter().getView(1, row, list);
        assertFalse(row.findViewById(R.id.action).hasOnClickListeners());

        // Clicking block again unblocks: state goes back to 0 locally and on the backend, and the
        // notification toggle's click listener returns.
        row.findViewById(R.id.block).performClick();
        runServices();
        assertEquals(0, new PartyDB().getUser(app, "+436641000005").getState());
        assertTrue(backend.users.get("+436640000022").states.get("+436641000005") == 0);
        assertTrue(list.getAdapter().getView(1, row, list).findViewById(R.id.action).hasOnClickListeners());
    }
}
