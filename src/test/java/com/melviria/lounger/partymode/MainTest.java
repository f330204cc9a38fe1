/*
 * Robolectric tests for the main screen: the toolbar title per tab, the profile panel, and party
 * mode, which is switched by dragging the disco ball. A new mode is sent only after a two-second
 * wait. Tests therefore drag, advance the main looper by two seconds and run services before
 * checking the SP_PARTYMODE preference and the stub backend's pmode. Error tests set
 * backend.unreachable inside try/finally, so the flag is reset even when the block throws.
 */
package com.melviria.lounger.partymode;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends AppTest {

    /**
     * Idling after setup lets the work posted during start-up run before the test reads views or
     * runs services.
     */
    private ActivityMain openMain() {
        ActivityMain main = Robolectric.setupActivity(ActivityMain.class);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Drags the disco ball to the right (on) or the left (off) end. */
    private void dragBall(ActivityMain main, boolean on) {
        View ball = main.findViewById(R.id.discoball);
        long t = SystemClock.uptimeMillis();
        // All three events share one timestamp. The move and release go to 5000 or -5000, far from
        // the starting x of 500, so the ball reaches the chosen end.
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 0, 0));
        float x = on ? 5000 : -5000;
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 0, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 0, 0));
    }

    @Test
    public void tabChangeSetsToolbarTitle() throws Exception {
        login("+436640000001");
        ActivityMain main = openMain();
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(ActivityMain.POSITION_PARTYCROWD).select();
        assertEquals("partycrowds", ((Toolbar) main.findViewById(R.id.toolbar_main)).getTitle());
    }

    @Test
    public void profileShowsStoredFieldsAndHidesEmptyOnes() throws Exception {
        login("+436640000002");
        // Only email and first name are stored. The address is left unset to check that empty
        // fields are hidden.
        prefs.edit().putString(Globals.SP_PROFILE_EMAIL, "me@example.org").putString(Globals.SP_PROFILE_FIRSTNAME, "Anna").commit();
        ActivityMain main = openMain();
        TextView mail = main.findViewById(R.id.mailaddress_text);
        assertEquals("me@example.org", mail.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.address_text).getVisibility());
        assertEquals("Anna", ((TextView) main.findViewById(R.id.full_name)).getText().toString());
    }

    @Test
    public void partymodeIsSentAfterTwoSecondsAndStored() throws Exception {
        // The user's backend record is removed first, so the pmode checks below read a record
        // created during this test.
        backend.users.remove("+436640000003");
        login("+436640000003");
        ActivityMain main = openMain();
        runServices();
        dragBall(main, true);
        runServices();
        // Right after the drag nothing has been sent yet: pmode is still 0.
        assertEquals(0, backend.users.get("+436640000003").pmode);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        runServices();
        // Dragging to the on end stores 2, both in the preference and on the backend.
        assertEquals(2, prefs.getInt(Globals.SP_PARTYMODE, 0));
        assertEquals(2, backend.users.get("+436640000003").pmode);
    }

    @Test
    public void acceptedCrowdSwitchesPartymodeOnByItself() throws Exception {
        login("+436640000007");
        // An accepted crowd that began an hour ago turns party mode on when the main screen opens,
        // with no drag.
        new PartyDB().upsertCrowd(app, "5", "Now", "Bar", "", false, Globals.CROWD_STATUS_ACCEPTED, 0,
                System.currentTimeMillis() / 1000 - Globals.HOUR);
        openMain();
        runServices();
        assertEquals(2, prefs.getInt(Globals.SP_PARTYMODE, 0));
        assertEquals(2, backend.users.get("+436640000007").pmode);
    }

    @Test
    public void failedSendPutsOldModeBack() throws Exception {
        login("+436640000004");
        ActivityMain main = openMain();
        runServices();
        backend.unreachable = true;
        try {
            dragBall(main, true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            runServices();
        } finally {
            backend.unreachable = false;
        }
        // The default of -1 proves that 0 is a stored value, the mode from before the drag put
        // back after the failed send.
        assertEquals(0, prefs.getInt(Globals.SP_PARTYMODE, -1));
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkShowsNoConnectionToast() throws Exception {
        login("+436640000005");
        ActivityMain main = openMain();
        runServices();
        // With no active network, the toast names the missing connection instead of the general
        // network error.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        backend.unreachable = true;
        try {
            dragBall(main, false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            runServices();
        } finally {
            backend.unreachable = false;
        }
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lostSessionDropsSidAndOpensLogin() throws Exception {
        login("+436640000006");
        // An SID the backend rejects. Its reply drops the SID from the preferences and starts
        // ActivityAuth.
        prefs.edit().putString(Globals.SP_SID, "expired").commit();
        ActivityMain main = openMain();
        runServices();
        dragBall(main, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        runServices();
        assertNull(prefs.getString(Globals.SP_SID, null));
        assertEquals(ActivityAuth.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
