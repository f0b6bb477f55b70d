/*
 * Sends a "finish event" observation over MQTT. sendFinishScanningObservation builds a client from
 * the stored user and password and connects asynchronously. Once connected, it turns the Event
 * into a JSON observation and hands it to publish, which sends it to a fixed topic. After a
 * successful send, publish clears the selected event, broadcasts the FINISH_EVENT action and
 * disconnects. A failed connect or send is logged and also disconnects. The context field must be
 * set before either method runs, which FinishScanningFacade_ does when it is created.
 */
package com.brimevex.beaconscanner.facade;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.brimevex.beaconscanner.ApplicationPreferences;
import com.brimevex.beaconscanner.dto.Event;
import com.brimevex.beaconscanner.service.mqtt.MqttServiceClient;
import com.brimevex.beaconscanner.util.AsyncCall;

import java.util.Date;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;
import org.json.JSONObject;

public class FinishScanningFacade {

    /**
     * Package-private and not set in this class; both methods read preferences through it, so a
     * null context fails before anything is sent.
     */
    Context context;

    public void sendFinishScanningObservation(final Event event) {
        final ApplicationPreferences preferences = ApplicationPreferences.getInstance(context);
        // The MQTT user name is the stored user with the domain appended, e.g. stored user "ops"
        // gives "ops/metalsarta".
        final String mqttUser = new StringBuilder(preferences.getUser()).append("/")
                .append("metalsarta").toString();
        // "RTA" followed by the current millisecond count, so calls made in different milliseconds
        // get different client ids.
        final String clientId = "RTA" + new Date().getTime();

        try {
            // A failure to build or start the connection is caught by the outer catch and only
            // printed.
            final MqttServiceClient client = new MqttServiceClient(context, "mqtt.platform.example:31983", mqttUser,
                    preferences.getPass(), clientId);
            client.connect(new AsyncCall<Object>() {

                @Override
                public void onResponse(final Object response) {
                    Log.d("BRIMEVEX_SCANNER", "MQTT conected " + clientId);
                    try {
                        final JSONObject jsonObject = new JSONObject();
                        jsonObject.put("@type", "/amtech/linkeddata/types/composite/observation/Finish_Event");
                        jsonObject.put("description", event.getDescription());
                        jsonObject.put("Event_user", preferences.getUser());
                        // The numeric event id is sent as a string, e.g. 42 becomes "42".
                        jsonObject.put("Event_id", Integer.toString(event.getEventId()));
                        jsonObject.put("topic", "/Brimevex/Events/Finished");
                        jsonObject.put("producer", "android");
                        jsonObject.put("location", event.getLocation());
                        jsonObject.put("Event_Name", event.getName());
                        jsonObject.put("Comments", event.getComments());

                        // Called only from the connect callback, so publishing happens on an open
                        // connection; FinishScanningFacade_ moves this call to a background
                        // thread.
                        publish(client, jsonObject);

                    } catch (final JSONException e) {// TODO Manejar posible error 
                        Log.e("BRIMEVEX_SCANNER", e.getMessage(), e);

                    }
                }

                @Override
                public void onError(final Throwable error) {// TODO Manejar posible error
                    // A failed connect still disconnects the client, so a failed call leaves no
                    // client behind.
                    Log.e("BRIMEVEX_SCANNER", error.getMessage(), error);

                    try {
                        client.disconnect();
                    } catch (final MqttException e1) {
                        Log.e("BRIMEVEX_SCANNER", e1.getMessage(), e1);
                    }
                }
            });

        } catch (final Exception e) {
            e.printStackTrace();// TODO Manejar posible error 

        }
    }

    /**
     * The topic is "metalsarta/Finish_Event/Brimevex/Events/Finished".
     */
    protected void publish(final MqttServiceClient client, final JSONObject jsonObject) {

        final String domain = "metalsarta";
        // Read here so the success callback can clear the selected event without looking up the
        // preferences again.
        final ApplicationPreferences preferences = ApplicationPreferences.getInstance(context);

        client.publish(new StringBuilder(domain).append("/").append("Finish_Event").append("/Brimevex/Events/Finished")
                .toString(), jsonObject.toString(), new AsyncCall<Object>() {

            @Override
            public void onResponse(final Object response) {

                Log.d("BRIMEVEX_SCANNER", "Observation sent " + client.getSent() + ": " + jsonObject);

                // The selected event is what PendingAssetsJobService reads to decide which event's
                // pending assets to upload.
                preferences.setSelectedEvent(null);

                Intent intent = new Intent();
                intent.setAction("com.brimevex.beaconscanner.FINISH_EVENT");
                // BeaconScanningService_ listens for this action and calls onFinishEvent, so a
                // running scanning service learns that the event finished.
                context.sendBroadcast(intent);

                try {
                    client.disconnect();
                } catch (final MqttException e) {
                    Log.e("BRIMEVEX_SCANNER", e.getMessage(), e);
                }
            }

            @Override
            public void onError(final Throwable e) {

                try {
                    // The failure is logged at debug level and shown to the user for a long toast
                    // duration before the disconnect.
                    Log.d("BRIMEVEX_SCANNER", e.getMessage(), e);
                    Toast.makeText(context, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    // The client is disconnected after a failure as after a success.
                    client.disconnect();
                } catch (final Exception e1) {
                    Log.e("BRIMEVEX_SCANNER", e1.getMessage(), e1);

                }
            }
        });
    }
}
