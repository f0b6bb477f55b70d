package com.brimevex.beaconscanner.util;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @file Utility class for generic operations
 */
public class Utility {

    /**
     * ****************************************************************************
     * FUNCTION isNetworkAvailable
     * INPUT ::    context : Application context
     * outPut ::   return true if network is available otherwise false
     * DISCRIPTION ::  This function is used to check network  availability
     * ****************************************************************************
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network when this is null, so the result is false.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // schedules a one-shot job; latency and deadline are given in seconds
    public static void scheduleJob(Context appContext, Class tClass, int minimumLatencySeconds, int deadlineSeconds, int jobID) {
        // tClass must name the job service that the scheduler starts.
        ComponentName mServiceComponent = new ComponentName(appContext, tClass);
        // Scheduling again with the same jobID replaces a pending job with that ID.
        JobInfo.Builder builder = new JobInfo.Builder(jobID, mServiceComponent);
        // Seconds become milliseconds: 30 gives 30000 ms.
        builder.setMinimumLatency(minimumLatencySeconds*1000);
        builder.setOverrideDeadline(deadlineSeconds*1000);
        JobScheduler jobScheduler = appContext.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
    }
    /**
     * ****************************************************************************
     * FUNCTION isMyServiceRunning
     * INPUT ::    serviceClass : class of the service , context : Application context
     * outPut ::   return true if service is running
     * DISCRIPTION ::  This function is used to check whether service is running ot not
     * ****************************************************************************
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE keeps the size limit from leaving out any running service.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                // The first match decides. A service that is only bound, not started, gives false.
                return service.started;
            }
        }
        return false;
    }

    /**
     * ****************************************************************************
     * FUNCTION  void handleError
     * INPUT ::    volleyError : VolleyError object , context : Application context
     * DISCRIPTION ::  This function is used to handle error response
     * ****************************************************************************
     */
    public static void handleError(ProgressDialog progress, Context mContext,VolleyError volleyError, String tag) {
        // Dismissed before any branch runs, so no error path leaves the dialog on screen.
        if (progress!= null && progress.isShowing()) {
            progress.dismiss();
        }
        // Without an HTTP response, only the error's own message can be shown.
        NetworkResponse response = volleyError.networkResponse;
        if (response != null) {
            if (volleyError instanceof ServerError) {
                try {
                    String data;
                    // The charset comes from the response headers, with UTF-8 when none is given.
                    data = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    JSONObject jsonObject = new JSONObject(data);
                    Log.e("BRIMEVEX_SCANNER", tag + jsonObject.toString());
                    Toast.makeText(mContext, jsonObject.toString(), Toast.LENGTH_LONG).show();
                } catch (UnsupportedEncodingException | JSONException e) {
                    // A body that is not JSON, such as an error page: the status is shown instead.
                    Log.e("BRIMEVEX_SCANNER", tag + response.statusCode + ", " + e.getMessage());
                    Toast.makeText(mContext, "Error: " + response.statusCode, Toast.LENGTH_LONG).show();
                }
            } else {
                Log.e("BRIMEVEX_SCANNER",tag + "" + response.statusCode);
                Toast.makeText(mContext, "Error: " + response.statusCode, Toast.LENGTH_LONG).show();
            }
        } else {
            // getMessage may be null, so toString is used instead.
            String message = volleyError.getMessage() == null ? volleyError.toString() : volleyError.getMessage();
            Log.e("BRIMEVEX_SCANNER", tag + message);
            Toast.makeText(mContext, "Error: " + message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ****************************************************************************
     * FUNCTION void showOkMessage
     * INPUT ::    title : title of the alert, message : message, onClickListener : listener
     * DISCRIPTION ::  This function is used to show an alert dialog
     * ****************************************************************************
     */
    public static void showOkMessage(Context mContext, String title, String message, DialogInterface.OnClickListener onClickListener){
        // With a null listener, the Ok button simply closes the dialog.
        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok", onClickListener)
                .create().show();
    }
}
