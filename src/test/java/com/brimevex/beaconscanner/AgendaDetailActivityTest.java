/*
 * Robolectric tests for the event detail screen, each logged in as the auditor. open launches
 * AgendaDetailActivity_ with an Event extra, and rows, missingLine and rowColor read the adapter's
 * list, the missing-assets summary and a row's background colour. waitFor polls for work that
 * finishes asynchronously. The tests cover download and storage, live updates through broadcasts,
 * the filter dialog and search box, and finishing being refused for pending changes or lost
 * connectivity. They also cover failed, unreadable and empty downloads, sending a comment, and
 * publishing the finished-event observation over MQTT before the screen closes.
 */
package com.brimevex.beaconscanner;

import static com.brimevex.beaconscanner.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brimevex.beaconscanner.adapter.AssetsAdapter;
import com.brimevex.beaconscanner.dao.AssetDao;
import com.brimevex.beaconscanner.dto.Asset;
import com.brimevex.beaconscanner.dto.Event;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class AgendaDetailActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        // Every test here runs as the auditor with an empty role.
        TestSupport.loggedIn(TestSupport.AUDITOR, TestSupport.AUDITOR_PASS, "");
    }

    private AgendaDetailActivity open(Event event) {
        Intent intent = new Intent(app, AgendaDetailActivity_.class).putExtra("event", event);
        // setup() drives create, start, resume and visible, so the views exist when the helpers
        // look them up.
        return Robolectric.buildActivity(AgendaDetailActivity_.class, intent).setup().get();
    }

    private static List<Asset> rows(AgendaDetailActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerViewAssets);
        // This reads the adapter's data list itself, which reflects the current filter and search.
        return ((AssetsAdapter) list.getAdapter()).getData();
    }

    private static String missingLine(AgendaDetailActivity activity) {
        return ((TextView) activity.findViewById(R.id.textMissingAssets)).getText().toString();
    }

    private static int rowColor(AgendaDetailActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerViewAssets);
        // Rows get view holders only after a layout pass; without one,
        // findViewHolderForAdapterPosition returns null.
        TestSupport.layOut(list);
        View row = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.itemLayout);
        // The row background must be a ColorDrawable, or the cast fails.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    private AgendaDetailActivity openDownloaded() throws Exception {
        AgendaDetailActivity activity = open(TestSupport.event("EV-100", 100, "Warehouse audit"));
        // The shown list and the store for event "100" are awaited separately, because later steps
        // read assets back through AssetDao.
        waitFor("the assets", () -> rows(activity).size() == 3);
        waitFor("the stored assets", () -> AssetDao.findAll("100").size() == 3);
        return activity;
    }

    @Test
    public void downloadsStoresAndShowsTheEventsAssets() throws Exception {
        AgendaDetailActivity activity = openDownloaded();

        assertEquals("BC5519", rows(activity).get(0).getTagNumber());
        // Nothing has been found yet, so all 3 of 3 are missing and the first row is red.
        assertEquals("Missing 3 of 3   -   Showing : 3 assets", missingLine(activity));
        assertEquals(Color.parseColor("#FF0000"), rowColor(activity, 0));
    }

    @Test
    public void liveUpdatesRecolourRowsAndTheFilterAndSearchNarrowThem() throws Exception {
        AgendaDetailActivity activity = openDownloaded();
        Asset byScan = AssetDao.findByAssetNumber("A-1001");
        // A-1001 arrives as a scan result, and A-1002 arrives through the update broadcast marked
        // as found by hand.
        app.sendBroadcast(new Intent("com.brimevex.beaconscanner.ASSET_FOUND_EVENT").putExtra("asset", byScan));
        Asset byHand = AssetDao.findByAssetNumber("A-1002");
        byHand.setAssetFound(true);
        byHand.setManuallyFound(true);
        app.sendBroadcast(new Intent("com.brimevex.beaconscanner.ASSET_UPDATE_EVENT").putExtra("asset", byHand));
        // The broadcasts are delivered through the main looper, so idling it lets the receivers
        // run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Missing 1 of 3   -   Showing : 3 assets", missingLine(activity));
        // The two found rows take different colours, green at position 1 and pale yellow at
        // position 2, while one asset stays missing.
        assertEquals(Color.parseColor("#00c413"), rowColor(activity, 1));
        assertEquals(Color.parseColor("#FFFF99"), rowColor(activity, 2));

        // Filter index 0 shows all three tags, indexes 1 and 2 each show one of the found assets,
        // and index 3 shows only BC5519, the asset still missing.
        String[] expectedByFilter = {"BC5519 KX4821 QR7730", "KX4821", "QR7730", "BC5519"};
        for (int filter = 0; filter < 4; filter++) {
            // Each round opens the filter dialog again and clicks the option at that index.
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.filters));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getListView().performItemClick(null, filter, filter);
            shadowOf(Looper.getMainLooper()).idle();
            List<String> tags = new ArrayList<>();
            for (Asset asset : rows(activity)) {
                tags.add(asset.getTagNumber());
            }
            assertEquals(expectedByFilter[filter], String.join(" ", tags));
        }

        // Filter 0 is selected again before searching, so the search applies to all three rows.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.filters));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ((EditText) activity.findViewById(R.id.et_searchText)).setText("qr77");
        // The lower-case "qr77" matches "QR7730", so the search ignores case and matches part of
        // the tag.
        assertEquals(1, rows(activity).size());
        assertEquals("QR7730", rows(activity).get(0).getTagNumber());
    }

    @Test
    public void pendingChangesKeepTheStoredCopyAndRefuseFinishingAsDoesBeingOffline() throws Exception {
        // The asset is stored before the screen opens. A single row and "1 of 1" then show that
        // the screen kept this pending copy.
        Asset pending = new Asset();
        pending.setAssetNumber("A-9001");
        pending.setName("A-9001");
        pending.setTagNumber("PD0001");
        pending.setEventId("900");
        pending.setPendingChanges(true);
        AssetDao.save(pending);
        AgendaDetailActivity activity = open(TestSupport.event("EV-900", 900, "Offline audit"));

        assertEquals(1, rows(activity).size());
        assertEquals("Missing 1 of 1   -   Showing : 1 assets", missingLine(activity));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.finishEvent));
        // Finishing while an asset has pending changes is refused with the pending_asset message.
        assertEquals(app.getString(R.string.pending_asset), ShadowToast.getTextOfLatestToast());

        // Without an active network the same action gives no_internet although the pending asset
        // is still there, so connectivity is checked before pending changes.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.finishEvent));
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadThatFailsIsUnreadableOrEmptyEndsTheWait() throws Exception {
        AgendaDetailActivity failed = openDownloaded();
        // With a wrong password the platform answers 401, the toast shows that status, and the
        // three rows from the earlier download remain.
        ApplicationPreferences.getInstance(app).setPass("wrong");
        refreshAndWait(failed);
        assertEquals("Error: 401", ShadowToast.getTextOfLatestToast());
        assertEquals(3, rows(failed).size());
        // The correct password is restored before the next two downloads.
        ApplicationPreferences.getInstance(app).setPass(TestSupport.AUDITOR_PASS);

        AgendaDetailActivity unreadable = open(TestSupport.event("EV-103", 103, "Yard audit"));
        refreshAndWait(unreadable);
        // Event 103's data lacks TAG_NUMBER, and the JSON error text reaches the toast.
        assertEquals("No value for TAG_NUMBER", ShadowToast.getTextOfLatestToast());

        AgendaDetailActivity empty = open(TestSupport.event("EV-102", 102, "Plant audit"));
        refreshAndWait(empty);
        // Event 102 has no assets, so the summary reads 0 of 0.
        assertEquals("Missing 0 of 0   -   Showing : 0 assets", missingLine(empty));
    }

    /**
     * In every case the progress dialog must close and the indeterminate bar must end hidden,
     * which this helper asserts after each refresh.
     */
    private static void refreshAndWait(AgendaDetailActivity activity) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refreshAgenda));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The dialog is captured right after the menu action, while it is still the latest one
        // shown.
        waitFor("the end of the download", () -> !progress.isShowing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.indeterminateBar).getVisibility());
    }

    @Test
    public void sendingTheCommentPutsItOnTheEvent() throws Exception {
        AgendaDetailActivity activity = open(TestSupport.event("EV-101", 101, "Office audit"));
        ((EditText) activity.findViewById(R.id.commentEventText)).setText("Room 4 locked");
        // Sending is asynchronous, and the comment_sent text appearing under the coordinator
        // layout marks the reply.
        activity.findViewById(R.id.sendCommentButton).performClick();

        waitFor("the answer", () -> isCommentSent(activity));
        // The platform's event entity must now hold the text in its Comments field.
        assertEquals("Room 4 locked", TestSupport.platformEntity("Brimevex_Event", "EV-101").get("Comments").asText());
    }

    @Test
    public void finishingPublishesTheObservationThenClosesTheScreen() throws Exception {
        // The Paho MqttService runs in-process, and bindService is pointed at its binder so the
        // app's MQTT client talks to a real service.
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                service.onBind(new Intent(app, MqttService.class)));
        BlockingQueue<String> published = new LinkedBlockingQueue<>();
        // A separate client subscribes to the finished-events topic before the finish, so the
        // published message cannot be missed; payloads are collected in the queue.
        MqttClient subscriber = new MqttClient("ssl://mqtt.platform.example:31983", "test-subscriber", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("olga/metalsarta");
        options.setPassword("olga-2026".toCharArray());
        subscriber.connect(options);
        subscriber.subscribe("metalsarta/Finish_Event/Brimevex/Events/Finished",
                (topic, message) -> published.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        // The selected event is set here so the test can check that finishing clears it.
        ApplicationPreferences.getInstance(app).setSelectedEvent("100");
        AgendaDetailActivity activity = openDownloaded();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.finishEvent));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the published observation", () -> !published.isEmpty());
        // The observation is JSON carrying the event name, its id as text and the auditor as the
        // user.
        JsonNode observation = new ObjectMapper().readTree(published.poll());
        assertEquals("EV-100", observation.get("Event_Name").asText());
        assertEquals("100", observation.get("Event_id").asText());
        assertEquals(TestSupport.AUDITOR, observation.get("Event_user").asText());
        // The screen closes some time after publishing, so each poll advances the main looper by
        // one second until the activity is finishing.
        waitFor("the closing screen", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return activity.isFinishing();
        });
        assertEquals(null, ApplicationPreferences.getInstance(app).getSelectedEvent());
        // MqttService keeps its clients in the private connections map, which is read by
        // reflection to wait until none of the app's clients is connected.
        Field connections = MqttService.class.getDeclaredField("connections");
        connections.setAccessible(true);
        Map<String, ?> clients = (Map<String, ?>) connections.get(service);
        waitFor("the app's disconnect", () -> clients.keySet().stream().noneMatch(service::isConnected));
        // The test's own subscriber is disconnected last.
        subscriber.disconnect();
    }

    private static boolean isCommentSent(AgendaDetailActivity activity) {
        View root = activity.findViewById(R.id.coordinatoLayoutAgendaDetail);
        // The confirmation text is searched for anywhere under the coordinator layout.
        return hasText(root, activity.getString(R.string.comment_sent));
    }

    static boolean hasText(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text matches as
        // well.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // The search goes depth-first through every child, and the first match ends it.
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
