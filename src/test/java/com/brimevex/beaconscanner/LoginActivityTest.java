/*
 * Covers the login screen started from the package's launch intent. Correct credentials store the
 * user, password and scanner flag in ApplicationPreferences and open AgendaActivity. A wrong
 * password shows the platform's 401 error and stores nothing, and an empty field is refused before
 * any request. A user already stored skips the form. logIn fills both fields and clicks the
 * button, and the tests wait wherever the answer comes back later.
 */
package com.brimevex.beaconscanner;

import static com.brimevex.beaconscanner.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    private LoginActivity launch() {
        // The launcher's own intent is used, so the activity starts the same way as from the home
        // screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<LoginActivity_> controller = Robolectric.buildActivity(LoginActivity_.class, launcher);
        return controller.setup().get();
    }

    private void logIn(LoginActivity activity, String user, String pass) {
        ((EditText) activity.findViewById(R.id.user)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(pass);
        activity.findViewById(R.id.login).performClick();
    }

    @Test
    public void rightPasswordStoresTheSessionAndOpensTheAgenda() throws Exception {
        LoginActivity activity = launch();
        logIn(activity, TestSupport.SCANNER, TestSupport.SCANNER_PASS);

        // Finishing is the sign that the platform accepted the login; the started intent is read
        // only after it.
        waitFor("the agenda", activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AgendaActivity.class.getName(), next.getComponent().getClassName());
        ApplicationPreferences ap = ApplicationPreferences.getInstance(app);
        assertEquals(TestSupport.SCANNER, ap.getUser());
        assertEquals(TestSupport.SCANNER_PASS, ap.getPass());
        // Logging in as SCANNER must set the scanner flag.
        assertTrue(ap.isAppScannerUser());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStoresNothing() throws Exception {
        LoginActivity activity = launch();
        logIn(activity, TestSupport.AUDITOR, "wrong");

        waitFor("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Error: 401", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A refused login must leave no user stored, so getUser stays null.
        assertNull(ApplicationPreferences.getInstance(app).getUser());
    }

    @Test
    public void emptyFieldIsRefusedWithoutAsking() {
        LoginActivity activity = launch();
        logIn(activity, TestSupport.AUDITOR, "");

        // No wait is needed: the empty_credentials toast is shown on the click itself, before any
        // request.
        assertEquals(app.getString(R.string.empty_credentials), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void storedUserGoesStraightToTheAgenda() {
        // With a session already stored, the activity must finish during setup and start
        // AgendaActivity without the form being used.
        TestSupport.loggedIn(TestSupport.AUDITOR, TestSupport.AUDITOR_PASS, "");
        LoginActivity activity = launch();

        assertTrue(activity.isFinishing());
        assertEquals(AgendaActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
