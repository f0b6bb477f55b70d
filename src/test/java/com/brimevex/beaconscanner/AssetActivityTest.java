/*
 * Drives the asset screen under Robolectric. tapFirstAsset opens an event's detail screen, waits
 * for its asset list, lays the list out and clicks row 0. The test then builds the activity that
 * the click started, using the recorded intent. Beacon readings arrive as app-wide broadcasts, so
 * each send is followed by idling the main looper before the view is read. tapFirstAsset is static
 * and returns the detail activity so that other test classes can reuse the same navigation.
 */
package com.brimevex.beaconscanner;

import static com.brimevex.beaconscanner.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    /** Opens the event's screen and taps its first asset row, as the user does. */
    static AgendaDetailActivity tapFirstAsset(Application app, String event, int eventId) throws Exception {
        Intent intent = new Intent(app, AgendaDetailActivity_.class)
                .putExtra("event", TestSupport.event(event, eventId, ""));
        AgendaDetailActivity detail = Robolectric.buildActivity(AgendaDetailActivity_.class, intent).setup().get();
        RecyclerView list = detail.findViewById(R.id.recyclerViewAssets);
        // The adapter is filled after setup returns, so the list must hold at least one item
        // before any position can be looked up.
        waitFor("the assets", () -> list.getAdapter().getItemCount() > 0);
        // RecyclerView creates view holders only during layout; without it
        // findViewHolderForAdapterPosition(0) would return null.
        TestSupport.layOut(list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        return detail;
    }

    @Test
    public void showsTheAssetItsPhotoAndItsOwnBeaconOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.loggedIn(TestSupport.SCANNER, TestSupport.SCANNER_PASS, TestSupport.SCANNER_ROLE);
        tapFirstAsset(app, "EV-200", 200);
        // Robolectric records started intents instead of launching them, so the test fetches the
        // intent and builds AssetActivity from it itself.
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(AssetActivity_.class.getName(), tapped.getComponent().getClassName());

        AssetActivity activity = Robolectric.buildActivity(AssetActivity_.class, tapped).setup().get();
        assertEquals("LB3307", ((TextView) activity.findViewById(R.id.assetTagNumber)).getText().toString());
        ImageView photo = activity.findViewById(R.id.imageView);
        // The photo is not set when setup returns, so the test polls for a drawable before
        // checking its 64-pixel width.
        waitFor("the photo", () -> photo.getDrawable() != null);
        assertEquals(64, photo.getDrawable().getIntrinsicWidth());

        TextView reading = activity.findViewById(R.id.beaconReading);
        // This uid is not the asset's own beacon, so the reading must stay empty.
        app.sendBroadcast(new Intent("com.brimevex.beaconscanner.BEACON_FOUND_EVENT")
                .putExtra("uid", "0a0b0c0d0e01").putExtra("distance", 0.5).putExtra("battery", "3000"));
        // Broadcast receivers run on the main looper, so nothing reaches the screen until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", reading.getText().toString());
        app.sendBroadcast(new Intent("com.brimevex.beaconscanner.BEACON_FOUND_EVENT")
                .putExtra("uid", "0a0b0c0d0e21").putExtra("distance", 1.5).putExtra("battery", "2900"));
        shadowOf(Looper.getMainLooper()).idle();
        // The distance 1.5 is shown with two decimals as 1.50, followed by the battery text
        // exactly as sent.
        assertEquals("Distance: 1.50 m   Battery: 2900", reading.getText().toString());

        // Each tap on the photo toggles it: first full height with the info panel hidden, then
        // back to a positive height with the panel shown.
        photo.performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, photo.getLayoutParams().height);
        assertEquals(View.GONE, activity.findViewById(R.id.assetInfo).getVisibility());
        photo.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.assetInfo).getVisibility());
        assertEquals(true, photo.getLayoutParams().height > 0);
    }
}
