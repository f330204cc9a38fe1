package com.melviria.lounger.partymode;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): runs the launcher ActivitySplash on Robolectric, the host here, with
 * the stub backend, prints the screen that shows and its texts, then logs in with the number in
 * the system property phone (default +43 664 1234567) and prints the main screen.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.setupActivity(ActivitySplash.class);
        ActivityAuth auth = (ActivityAuth) print(splash);
        ((EditText) auth.findViewById(R.id.country)).setText("AT");
        ((EditText) auth.findViewById(R.id.phone_nr)).setText(System.getProperty("phone", "+43 664 1234567"));
        auth.findViewById(R.id.login_button).performClick();
        runServices();
        print(auth);
        runServices();
    }

    /** Opens the screen that the activity started and prints its name and texts. */
    private Activity print(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
        return screen;
    }

    private void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
