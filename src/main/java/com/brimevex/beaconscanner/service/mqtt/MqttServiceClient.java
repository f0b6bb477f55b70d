/*
 * Wraps a Paho Android MQTT client that connects over TLS with a user name and password and
 * publishes JSON or plain-string payloads. The constructor only builds the client and its options.
 * connect must be called, and its success reported, before publish can deliver. Each publish
 * reports its outcome through an AsyncCall and bumps a shared counter when its delivery callback
 * fires. disconnect ends the session and, once that succeeds, closes the client and releases its
 * Android service resources.
 */
package com.brimevex.beaconscanner.service.mqtt;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brimevex.beaconscanner.util.AsyncCall;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttServiceClient {

    /**
     * Messages still in flight are held only in memory, so they do not outlive the process.
     */
    private final MemoryPersistence persistence = new MemoryPersistence();

    private MqttAndroidClient mqttClient;
    private MqttConnectOptions mqttConnectOptions;

    /**
     * Counts publishes whose delivery callback has fired, failures included. A publish that throws
     * before a token exists is not counted.
     */
    private int sent = 0;

    /**
     * pass must be non-null because toCharArray is called on it. A clean session means the broker
     * keeps no state for this client between connections, and automatic reconnect lets Paho
     * reconnect after a dropped link.
     */
    public MqttServiceClient(Context context, String mqttURL, String user, String pass, String clientId) throws MqttException {
        mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setUserName(user);
        mqttConnectOptions.setPassword(pass.toCharArray());
        mqttConnectOptions.setCleanSession(true);
        mqttConnectOptions.setAutomaticReconnect(true);
        String urlWithProtocol = "ssl://" + mqttURL;
        mqttClient = new MqttAndroidClient(context, urlWithProtocol, clientId, persistence);

    }

    public int getSent() {
        return sent;
    }

    /**
     * A String is sent as it is, and any other object is serialized to JSON with Jackson. A null
     * message is not a String, so Jackson writes it as the text "null", and that text is
     * published. If serialization throws, messageStr stays null, nothing is sent and result
     * receives neither callback.
     */
    public void publish(final String destination, final Object message, final AsyncCall<Object> result) {
        String messageStr = null;
        ObjectMapper mapper = new ObjectMapper();

        if (message instanceof String)
            messageStr = String.valueOf(message);
        else
            try {
                messageStr = mapper.writeValueAsString(message);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }

        if (messageStr != null) {
            Log.v("BEACON_SCANNER", "Sending to topic " + destination);
            Log.v("BEACON_SCANNER", "Message: " + messageStr);
            try {
                // Uses QoS 2 (exactly once) with no retain flag. getBytes() encodes with the
                // platform default charset. An MqttException thrown here is only logged, and
                // result is never called.
                IMqttDeliveryToken mqttDeliveryToken = mqttClient.publish(destination, messageStr.getBytes(), 2, false);
                Log.v("BEACON_SCANNER", "publish: " + new String(mqttDeliveryToken.getMessage().getPayload()));
                // Actions tracking the status of the operation can be tracked using the IMqttToken passed to a callback
                mqttDeliveryToken.setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken imqttToken) {
                        MqttWireMessage response = imqttToken.getResponse();
                        // The counter also moves on failure, so getSent counts resolved attempts,
                        // not confirmed deliveries.
                        MqttServiceClient.this.sent++;
                        result.onResponse(response);
                    }

                    @Override
                    public void onFailure(IMqttToken imqttToken, Throwable e) {
                        MqttServiceClient.this.sent++;
                        result.onError(e);
                    }
                });
            } catch (MqttException e) {
                Log.e("BEACON_SCANNER", "publish: ", e);
            }
        }

    }

    /**
     * Starts an asynchronous connect with the options set in the constructor. Callers can wait on
     * the returned token, and result receives the outcome. The method returns null only when
     * mqttClient is null.
     */
    public IMqttToken connect(final AsyncCall<Object> result) throws MqttException {
        Log.d("BEACON_SCANNER", "connect: Connecting to MQTT:");

        IMqttToken token = null;
        if (mqttClient!=null) {
            token = mqttClient.connect(mqttConnectOptions);
            if (token != null)
                token.setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        Log.d("BEACON_SCANNER", "onSuccess: MQTT connected");
                        result.onResponse(iMqttToken);
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        Log.d("BEACON_SCANNER", "onFailure: MQTT connect failed");
                        result.onError(throwable);
                    }
                });
        }
        return token;
    }

    /**
     * Returns true as soon as the disconnect is requested, not when it completes. The outcome is
     * only logged; once disconnected, the client is closed and lets go of the service.
     */
    public boolean disconnect() throws MqttException {
        if (mqttClient != null) {
            IMqttToken token = mqttClient.disconnect();
            if (token != null)
                token.setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        Log.d("BEACON_SCANNER", "MQTT disconnected");
                        // close runs before unregisterResources, so the client is released before
                        // it unbinds from the Android service.
                        mqttClient.close();
                        mqttClient.unregisterResources();
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        Log.e("BEACON_SCANNER", throwable.getMessage(), throwable);
                    }
                });
            return true;
        }
        return false;
    }

}
