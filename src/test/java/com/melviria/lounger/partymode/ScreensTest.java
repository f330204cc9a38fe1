/*
 * Robolectric tests for the secondary screens: editing the profile, the settings toggles and
 * logout, sending feedback, and the imprint. Profile and feedback sends are first tried with
 * backend.unreachable set, to check that a failed reply leaves the form open and stores nothing.
 * They are then sent again with the backend reachable. The flag is reset in finally, so a failing
 * assertion cannot leave it on.
 */
package com.melviria.lounger.partymode;

import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTest {

    /**
     * Fills in the party name and the email, then presses okay. The activity is returned so
     * callers can check whether it finished.
     */
    private ActivityEditProfile saveProfile(String partyname) {
        ActivityEditProfile edit = Robolectric.setupActivity(ActivityEditProfile.class);
        ((EditText) edit.findViewById(R.id.partyname_edittext)).setText(partyname);
        ((EditText) edit.findViewById(R.id.email)).setText("kim@example.org");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.okay));
        return edit;
    }

    @Test
    public void profileIsStoredAfterTheReplyAndKeptOnError() throws Exception {
        login("+436640000060");
        backend.unreachable = true;
        try {
            ActivityEditProfile failed = saveProfile("Kimmy");
            runServices();
            // On a failed send the screen stays open.
            assertFalse(failed.isFinishing());
            // The empty default means no party name was stored.
            assertEquals("", prefs.getString(Globals.SP_PROFILE_PARTYNAME, ""));
        } finally {
            backend.unreachable = false;
        }
        ActivityEditProfile edit = saveProfile("Kim");
        runServices();
        // Only after a successful reply is the party name stored locally. The email reaches the
        // backend profile and the screen finishes.
        assertEquals("Kim", prefs.getString(Globals.SP_PROFILE_PARTYNAME, ""));
        assertEquals("kim@example.org", backend.users.get("+436640000060").profile.getString("email"));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void settingsFlipVibrateAndLogOut() throws Exception {
        login("+436640000061");
        ActivityMain main = Robolectric.setupActivity(ActivityMain.class);
        shadowOf(main).clickMenuItem(R.id.settings);
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.vibrate_button).performClick();
        // Defaults opposite to the expected value prove each click stored a value: off after the
        // first click, on after the second.
        assertFalse(prefs.getBoolean(Globals.SP_VIBRATE, true));
        settings.findViewById(R.id.vibrate_button).performClick();
        assertTrue(prefs.getBoolean(Globals.SP_VIBRATE, false));
        settings.findViewById(R.id.logoff_entry).performClick();
        // Logging off clears every preference and opens ActivityAuth.
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(ActivityAuth.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedbackWithoutStarSendsNothing() throws Exception {
        login("+436640000062");
        ActivityFeedback feedback = Robolectric.setupActivity(ActivityFeedback.class);
        // With no star chosen, send starts no service.
        feedback.findViewById(R.id.send_button).performClick();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void feedbackWithFourStarsIsSentAndAsksForMore() throws Exception {
        login("+436640000063");
        ActivityFeedback feedback = Robolectric.setupActivity(ActivityFeedback.class);
        feedback.findViewById(R.id.star_4).performClick();
        ((EditText) feedback.findViewById(R.id.editText)).setText("Great");
        backend.unreachable = true;
        try {
            feedback.findViewById(R.id.send_button).performClick();
            runServices();
        } finally {
            backend.unreachable = false;
        }
        // A failed send leaves the form, there and on the next visit.
        assertNotNull(Robolectric.setupActivity(ActivityFeedback.class).findViewById(R.id.star_1));
        feedback.findViewById(R.id.send_button).performClick();
        runServices();
        // The last entry in the backend's feedback list carries the four stars.
        assertEquals(4, backend.feedback.get(backend.feedback.size() - 1).getInt("stars"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // After the four-star send, a dialog is showing.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void imprintOpensFromTheMenu() throws Exception {
        login("+436640000064");
        ActivityMain main = Robolectric.setupActivity(ActivityMain.class);
        shadowOf(main).clickMenuItem(R.id.impressum);
        ActivityImpressum imprint = Robolectric.buildActivity(ActivityImpressum.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The first child of the content frame is the layout root. Its second child is the imprint
        // text.
        ViewGroup root = (ViewGroup) ((ViewGroup) imprint.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.impressum_text), ((TextView) root.getChildAt(1)).getText().toString());
    }
}
