package com.melviria.lounger.partymode;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part for the tests: starts the stub backend, runs each IntentService the app
 * started (Robolectric only records them) and idles the main looper so local broadcasts arrive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static StubBackend backend;
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUpHost() throws Exception {
        backend = StubBackend.start();
        // The app's singletons would keep the previous test's application and database.
        for (Class<?> singleton : new Class<?>[] {DBHelper.class, LocalBroadcastManager.class}) {
            for (Field field : singleton.getDeclaredFields()) {
                if (field.getType() == singleton) {
                    field.setAccessible(true);
                    if (field.get(null) instanceof DBHelper) ((DBHelper) field.get(null)).close();
                    field.set(null, null);
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(Globals.PREF, 0);
    }

    /** Runs the started services, and those they start, until none is left. */
    @SuppressWarnings("unchecked")
    void runServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent().destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A small picture as the app sends it: base64 JPEG, 40 high. */
    static String jpegBase64(int width) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, 40, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        return Base64.getEncoder().encodeToString(jpeg.toByteArray());
    }

    /** Logs the number in at the backend and stores the session, as ActivityAuth does. */
    StubBackend.User login(String phoneNr) throws Exception {
        JSONObject res = backend.answer(new JSONObject().put("action", "login").put("phone_nr", phoneNr));
        prefs.edit().putString(Globals.SP_SID, res.getString("sid")).putString(Globals.SP_UID, res.getString("uid"))
                .putString(Globals.SP_OWN_PHONE_NR, phoneNr).putString(Globals.SP_COUNTRY_CODE, "AT").commit();
        return backend.users.get(phoneNr);
    }
}
