// Stand-in for the device: starts the app under Robolectric from its launcher entry, with the
// platform replacement running (see README), and prints what the screen shows. With
// -Duser=... -Dpass=..., it then logs in as the user does and prints the next screen.
package com.brimevex.beaconscanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // On a device the user grants the location permissions when asked; here both are granted
        // before the app starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity login = Robolectric.buildActivity(LoginActivity_.class, launcher).setup().get();
        print(login);

        String user = System.getProperty("user");
        if (user != null) {
            ((EditText) login.findViewById(R.id.user)).setText(user);
            ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("pass", ""));
            login.findViewById(R.id.login).performClick();
            Intent next = null;
            for (long end = System.currentTimeMillis() + 20_000; next == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(login).getNextStartedActivity();
            }
            if (next == null) {
                print(login);
                return;
            }
            // Robolectric only records an activity that another one starts, where a device would
            // launch it, so the recorded intent is polled for above and its activity is built
            // here.
            Activity agenda = Robolectric.buildActivity(AgendaActivity.class, next).setup().get();
            ListView events = agenda.findViewById(R.id.agenda_view);
            for (long end = System.currentTimeMillis() + 20_000; events.getAdapter() == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            print(agenda);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ") ==");
        print(activity.getWindow().getDecorView());
        String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("[toast] " + toast);
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                System.out.println("[row] " + String.valueOf(list.getAdapter().getItem(i)).replace('\n', ' '));
            }
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            if (text.getText().length() > 0 || text.getHint() != null) {
                System.out.println("[" + view.getClass().getSimpleName() + "] " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
