/*
 * Checks the app's start: which screen the splash opens with and without a stored session, that a
 * number typed into the login screen reaches the stub backend and leaves the session stored before
 * the main screen opens, and that an empty number starts no service.
 */
package com.melviria.lounger.partymode;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AuthTest extends AppTest {

    @Test
    public void splashOpensLoginOrMain() throws Exception {
        // With no session stored yet, the splash must send to login and finish itself.
        ActivitySplash splash = Robolectric.setupActivity(ActivitySplash.class);
        assertEquals(ActivityAuth.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // login stores the session id and user id, so the next splash must open the main screen.
        login("+436640000009");
        splash = Robolectric.setupActivity(ActivitySplash.class);
        assertEquals(ActivityMain.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginStoresSessionAndOpensMain() throws Exception {
        ActivityAuth auth = Robolectric.setupActivity(ActivityAuth.class);
        ((EditText) auth.findViewById(R.id.country)).setText("AT");
        ((EditText) auth.findViewById(R.id.phone_nr)).setText("0664 1234567");
        // The click only queues the login service; runServices runs it and delivers its reply
        // broadcast.
        auth.findViewById(R.id.login_button).performClick();
        runServices();
        // The local number typed with its country is stored in E.164 form.
        assertEquals("+436641234567", prefs.getString(Globals.SP_OWN_PHONE_NR, null));
        assertEquals(backend.users.get("+436641234567").uid, prefs.getString(Globals.SP_UID, null));
        Intent next = shadowOf(auth).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void emptyNumberSendsNothing() {
        ActivityAuth auth = Robolectric.setupActivity(ActivityAuth.class);
        auth.findViewById(R.id.login_button).performClick();
        // No service was queued, so no request left the app.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
