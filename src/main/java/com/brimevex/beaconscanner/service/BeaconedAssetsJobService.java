/*
 * JobService that refreshes the local BeaconedAsset table from the platform. When a network is
 * available, onStartJob queues an authenticated Volley GET for the asset entities and keeps the
 * job open. The response handler parses each member with parseAssetInfo and, if at least one
 * parsed, deletes all stored assets and saves the new list. Both the response and the error
 * handler call jobFinished with the JobParameters kept in params. onTaskRemoved asks AlarmManager
 * to start the service again five seconds later.
 */
package com.brimevex.beaconscanner.service;

import android.app.AlarmManager;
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
import com.brimevex.beaconscanner.dao.BeaconedAssetDao;
import com.brimevex.beaconscanner.dto.BeaconedAsset;
import com.brimevex.beaconscanner.util.RequestQueueSingleton;
import com.brimevex.beaconscanner.util.Utility;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.CollectionUtils;

/**
 * Job that downloads Brimevex_Asset entities and replaces the local BeaconedAsset table with them.
 */
public class BeaconedAssetsJobService extends JobService{

    /**
     * Set in onStartJob and read by getHeaders when Volley sends the request.
     */
    private ApplicationPreferences ap;
    /**
     * Kept so the asynchronous Volley callbacks can report the job's end with jobFinished.
     */
    private JobParameters params;

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("BRIMEVEX_SCANNER", getClass().getName() + ":onStartJob");
        ap = ApplicationPreferences.getInstance(BeaconedAssetsJobService.this);
        this.params = params;
        // Without a network, nothing is requested and the job is done.
        if (Utility.isNetworkAvailable(BeaconedAssetsJobService.this)) {
            findAssets();
            // true marks the job as still running after this method returns, since the request
            // finishes asynchronously; its answer calls jobFinished.
            return true;
        }
        // Returning false ends the job at once with no request sent.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("BRIMEVEX_SCANNER", getClass().getName()+":onStopJob");
        // Returning true asks the scheduler to run the job again if it is stopped before calling
        // jobFinished.
        return true;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("BRIMEVEX_SCANNER", getClass().getName()+":onTaskRemoved");
        Intent restartServiceIntent = new Intent(getApplicationContext(),BeaconedAssetsJobService.class);
        // Request code 1 with FLAG_ONE_SHOT, so the pending intent can be used only once.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 1,restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP can wake the device; the restart fires 5000 ms after the current
        // uptime.
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000, restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }
    void findAssets() {

        Log.d("BRIMEVEX_SCANNER", getClass().getName()+":findAssets");

        final String url = "https://dap.platform.example/amtech/things/entities/Brimevex_Asset";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing "members" key throws JSONException, which the catch below
                            // turns into a toast and a log; the job is still finished.
                            JSONArray jsonArray = response.getJSONArray("members");

                            if (jsonArray != null) {
                                List<BeaconedAsset> assets = new ArrayList<BeaconedAsset>();
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject json = jsonArray.getJSONObject(i);
                                    // Members that fail to parse come back null and are skipped,
                                    // e.g. 10 members with 2 missing TAG_NUMBER save 8 assets.
                                    BeaconedAsset asset = parseAssetInfo(json);
                                    if(asset!=null){
                                        assets.add(asset);
                                    }
                                }
                                // The table is replaced only when something parsed, so an empty or
                                // fully unparseable answer keeps the old assets.
                                if (!CollectionUtils.isEmpty(assets)) {
                                    BeaconedAssetDao.deleteAll();
                                    BeaconedAssetDao.save(assets);
                                    Log.d("BRIMEVEX_SCANNER",getClass().getName()+":findAssets: " + assets.size() + " assets were saved");
                                }
                            }
                        } catch (final Exception e) {
                            Toast.makeText(BeaconedAssetsJobService.this.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                            Log.e("BRIMEVEX_SCANNER", getClass().getName()+":findAssets: " + e.getMessage());
                        }
                        // Called after both the success and the exception paths; false means no
                        // retry is requested.
                        jobFinished(params, false);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utility.handleError(null, BeaconedAssetsJobService.this.getApplicationContext(), error, BeaconedAssetsJobService.class.getName() + ":onErrorResponse: ");
                        // A failed request also ends the job without a retry, so the next
                        // scheduled run is what tries again.
                        jobFinished(params, false);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String user = ap.getUser();
                String pass = ap.getPass();
                // Basic credentials take the form user/domain:password, e.g.
                // "ops/metalsarta:secret".
                String authString = user + "/metalsarta:" + pass;
                Map<String, String> headers = new HashMap<String, String>();
                // NO_WRAP keeps the Base64 text on one line, which a header value needs; getBytes
                // uses the platform default charset, UTF-8 on Android.
                String authHeader = "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", authHeader);

                return headers;
            }
        };
        RequestQueueSingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }
    /**
     * Returns null for a null object or when any of the eight keys is missing or not readable as a
     * string, because getString throws and the catch below turns the error into a log entry.
     */
    public BeaconedAsset parseAssetInfo(JSONObject json) throws JSONException, ParseException, UnsupportedEncodingException {
        if (json != null) {
            try {
                final BeaconedAsset asset = new BeaconedAsset();
                asset.setBeaconId(json.getString("BEACON_UID"));
                asset.setTagNumber(json.getString("TAG_NUMBER"));
                asset.setLocation(json.getString("location"));
                asset.setName(json.getString("_name"));
                asset.setAssetNumber(json.getString("ASSET_NUMBER"));
                asset.setProximityArea(json.getString("proximityarea"));
                asset.setAssetDescription(json.getString("ASSET_DESCRIPTION"));
                asset.setIdString(json.getString("@id"));

                return asset;
            } catch (Exception e){
                Log.e("BRIMEVEX_SCANNER", getClass().getName()+":parseAssetInfo: " + e.getMessage());
                e.printStackTrace();
            }
            return null;

        }
        return null;
    }
}
