/*
 * Checks the nearby-assets screen against the beacon broadcasts it listens for. setUp stores three
 * beaconed assets, each under its own beacon id. beaconsFound sends a BEACONS_FOUND_EVENT and
 * idles the main looper so the activity's receiver runs before assertions. The list contents are
 * read from the adapter's data rather than from row views.
 */
package com.brimevex.beaconscanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.brimevex.beaconscanner.adapter.BeaconedAssetsAdapter;
import com.brimevex.beaconscanner.dao.BeaconedAssetDao;
import com.brimevex.beaconscanner.dto.BeaconedAsset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewNearbyAssetsActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        List<BeaconedAsset> stored = new ArrayList<>();
        // Tags and asset numbers are deliberately out of step, so the expected list shows which
        // field decides the match and the order.
        for (String[] row : new String[][]{{"A-1", "TG-3", "b1"}, {"A-2", "TG-1", "b2"}, {"A-3", "TG-2", "b3"}}) {
            BeaconedAsset asset = new BeaconedAsset();
            asset.setAssetNumber(row[0]);
            asset.setTagNumber(row[1]);
            asset.setBeaconId(row[2]);
            stored.add(asset);
        }
        BeaconedAssetDao.save(stored);
    }

    private void beaconsFound(String... uids) {
        app.sendBroadcast(new Intent("com.brimevex.beaconscanner.BEACONS_FOUND_EVENT")
                .putStringArrayListExtra("uids", new ArrayList<>(Arrays.asList(uids))));
        // Broadcasts are delivered on the main looper; without this idle the receiver would not
        // have run yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> shownTags(RecyclerView list) {
        List<String> tags = new ArrayList<>();
        for (BeaconedAsset asset : ((BeaconedAssetsAdapter) list.getAdapter()).getData()) {
            tags.add(asset.getTagNumber());
        }
        return tags;
    }

    @Test
    public void listsTheAssetsOfTheBeaconsSeenOpensOneOnTheMapAndEmptiesWhenNoneIsSeen() {
        ViewNearbyAssetsActivity activity = Robolectric.setupActivity(ViewNearbyAssetsActivity_.class);
        RecyclerView list = activity.findViewById(R.id.recyclerViewNearbyAssets);
        // b9 has no stored asset and is dropped. b1 gives TG-3 and b3 gives TG-2, so the expected
        // list is not in the order the ids were sent.
        beaconsFound("b1", "b3", "b9");

        assertEquals(Arrays.asList("TG-2", "TG-3"), shownTags(list));
        // Without a measure and layout pass the RecyclerView has no rows, and
        // findViewHolderForAdapterPosition would return null.
        TestSupport.layOut(list);
        // Row 1 holds TG-3, which belongs to asset A-1, the asset the map intent is expected to
        // carry.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocateAssetAtMapActivity_.class.getName(), map.getComponent().getClassName());
        assertEquals("A-1", ((BeaconedAsset) map.getSerializableExtra("asset")).getAssetNumber());

        app.sendBroadcast(new Intent("com.brimevex.beaconscanner.NONE_BEACON_FOUND_EVENT"));
        shadowOf(Looper.getMainLooper()).idle();
        // A NONE_BEACON_FOUND_EVENT empties the list outright; no beacon list is sent with it.
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
