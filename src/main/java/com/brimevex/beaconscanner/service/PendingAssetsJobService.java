/*
 * JobService that uploads locally edited assets for the currently selected event. Each run calls
 * checkAssets and then schedules itself again through Utility.scheduleJob, so the chain continues
 * whatever the run found. checkAssets goes on only when an event is selected and a network is
 * available. It loads that event's pending assets from AssetDao, and updateAssets sends one
 * authenticated PUT per asset. A successful PUT clears the asset's pending flag and saves it. When
 * no pending assets remain for the event, the user gets a toast and a notification. A failed PUT
 * leaves the flag set, so a later run sends that asset again.
 */
package com.brimevex.beaconscanner.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brimevex.beaconscanner.ApplicationPreferences;
import com.brimevex.beaconscanner.R;
import com.brimevex.beaconscanner.dao.AssetDao;
import com.brimevex.beaconscanner.dto.Asset;
import com.brimevex.beaconscanner.util.RequestQueueSingleton;
import com.brimevex.beaconscanner.util.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

public class PendingAssetsJobService extends JobService{

    private ApplicationPreferences ap;

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("BRIMEVEX_SCANNER", getClass().getName() + ":onStartJob");
        ap = ApplicationPreferences.getInstance(PendingAssetsJobService.this);
        checkAssets();
        // The next run is scheduled whether or not anything was sent, with or without a network or
        // a selected event.
        Utility.scheduleJob(getApplicationContext(),PendingAssetsJobService.class,60,120,0);
        // The requests are queued, which is this run's whole work, so the job is done here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("BRIMEVEX_SCANNER", getClass().getName()+":onStopJob");
        // Returning true asks the scheduler to run the job again if it is stopped.
        return true;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("BRIMEVEX_SCANNER", getClass().getName()+":onTaskRemoved");
        Intent restartServiceIntent = new Intent(getApplicationContext(),PendingAssetsJobService.class);
        PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 1,restartServiceIntent, PendingIntent.FLAG_ONE_SHOT );
        AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000, restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }
    /**
     * Each asset gets its own request and callbacks; every successful response re-queries the
     * pending list, so the completion notice comes from whichever response finds it empty.
     */
    public void updateAssets(final String eventId, final List<Asset> pendingAssets) {
        for (final Asset asset : pendingAssets) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("_name", asset.getName());
                obj.put("@type", asset.getType());
                obj.put("@id", asset.getIdString());
                obj.put("description", asset.getDescription());
                obj.put("proximityarea", asset.getProximityArea());
                // org.json drops a key whose value is null, so an empty location, like any other
                // null field, is left out of the body instead of being sent as "".
                obj.put("location", "".equals(asset.getLocation())?null:asset.getLocation());
                obj.put("MANUFACTURER_NAME", asset.getManufacturerName());
                obj.put("SERIAL_NUMBER", asset.getSerialNumber());
                obj.put("MODEL_NUMBER", asset.getModelNumber());
                obj.put("ASSET_FOUND", asset.isAssetFound());
                obj.put("TAG_NUMBER", asset.getTagNumber());
                obj.put("ASSET_DESCRIPTION", asset.getAssetDescription());
                obj.put("EDITED_ON_EVENT", asset.getEditedOnEvent());
                obj.put("manually_found", asset.getManuallyFound());

                if (asset.isAssetFound()) {
                    obj.put("ASSET_FOUND", true);
                }
                obj.put("battery", asset.getBattery());
                obj.put("temperature", asset.getTemperature());

                // An empty location marks an asset whose location was cleared in the app; only its
                // asset number is logged.
                if ("".equals(asset.getLocation())) {//Hubo un cambio borrando este dato...
                    Log.d("BRIMEVEX_SCANNER", asset.getAssetNumber() + " fue un pendiente por edicion en APP");
                }

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                        (Request.Method.PUT, "https://dap.platform.example/amtech", obj, new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(final JSONObject response) {
                                try {
                                    // The pending flag is cleared only after the server accepted
                                    // the update, so an asset is never marked sent on failure.
                                    asset.setPendingChanges(false);
                                    AssetDao.save(asset);
                                    // Re-reading the pending list from the DAO, not the list
                                    // passed in, shows whether this was the last asset still
                                    // waiting.
                                    final List<Asset> pendingAssets = AssetDao.findPendingChanges(eventId);
                                    if (pendingAssets == null || pendingAssets.isEmpty()) {
                                        final String message = getString(R.string.pending_assets_sent);
                                        Toast.makeText(PendingAssetsJobService.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                        Log.d("BRIMEVEX_SCANNER", message);
                                        Notification.Builder notification = new Notification.Builder(PendingAssetsJobService.this.getApplicationContext())
                                                .setContentText(message)
                                                .setContentTitle(getString(R.string.assets_sent))
                                                .setDefaults(Notification.DEFAULT_SOUND)
                                                .setAutoCancel(true)
                                                .setSmallIcon(R.mipmap.ic_launcher);
                                        Notification myNotification = notification.build();
                                        // The id is the current month, day, hour, minute and
                                        // second as digits, e.g. "0305142233" parses to 305142233;
                                        // the largest, 1231235959, still fits in an int.
                                        // Notifications made in different seconds therefore get
                                        // different ids and do not replace each other.
                                        SimpleDateFormat formatter = new SimpleDateFormat("MMddHHmmss");
                                        int notificationId = Integer.parseInt(formatter.format(new Date()));
                                        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                        mNotifyMgr.notify(notificationId, myNotification);
                                    }

                                } catch (Exception e) {
                                    Toast.makeText(PendingAssetsJobService.this.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                    Log.e("BRIMEVEX_SCANNER", getClass().getName() + ":onResponse: " + e.getMessage());
                                }
                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Nothing is retried here; the asset keeps its pending flag and is
                                // picked up by a later run.
                                Utility.handleError(null, PendingAssetsJobService.this.getApplicationContext(), error, PendingAssetsJobService.class.getName() + ":onErrorResponse: ");
                            }
                        }) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        String domain = "metalsarta";
                        String user = ap.getUser();
                        String pass = ap.getPass();
                        String authString = user + "/" + domain + ":" + pass;
                        Map<String, String> headers = new HashMap<String, String>();
                        String authHeader = "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
                        // Unlike the asset download, this request sets Content-Type explicitly to
                        // JSON, since it carries a body.
                        headers.put("Content-Type", "application/json");
                        headers.put("Authorization", authHeader);

                        return headers;
                    }
                };
                // The request is only queued here; the loop goes on to the next asset without
                // waiting for an answer.
                RequestQueueSingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
            } catch (JSONException e) {
                // A JSON build error skips only this asset; the rest of the list is still sent.
                e.printStackTrace();
            }
        }
    }

    private void checkAssets() {
        final String eventId = ap.getSelectedEvent();
        // Both a selected event and a network are required; if either is missing, the same
        // no-internet message is logged.
        if (!StringUtils.isEmpty(eventId)&&Utility.isNetworkAvailable(this)) {
            try {
                final List<Asset> pendingAssets = AssetDao.findPendingChanges(eventId);
                // A null or empty list sends nothing and shows no notice.
                if (pendingAssets != null && !pendingAssets.isEmpty()) {
                    updateAssets(eventId,pendingAssets);
                }
            } catch (final Exception e) {
                Toast.makeText(this.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                Log.e("BRIMEVEX_SCANNER", getClass().getName()+":checkAssets: " + e.getMessage());
            }
        }else{

            Log.d("BRIMEVEX_SCANNER", getClass().getName()+":"+getString(R.string.no_internet));
        }
    }
}
