/*
 * Turns accelerometer readings into one of four orientation values and notifies listeners only
 * when that value changes. A single process-wide instance, built from the application context,
 * owns the listener list and the last orientation. addListener switches the sensor on with the
 * first listener, and remove switches it off with the last.
 */
package com.brimevex.beaconscanner.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners the device orientation in degrees (0, 90, 180 or 270) whenever it changes,
 * read from the accelerometer while there is at least one listener.
 */
public class SensorOrientationChangeNotifier {

    public interface Listener {
        void onOrientationChange(int orientation);
    }

    private static SensorOrientationChangeNotifier instance;

    private final SensorManager sensorManager;
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * The value starts at 0 and is kept when the sensor is unregistered. A listener added later
     * therefore hears nothing until the computed orientation differs from the stored one.
     */
    private int orientation = 0;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // For x = 9.5 and y = 1.0, |x| is larger and positive, which gives 90. For x = 0.3 and
            // y = -9.7, y wins and is negative, which gives 180.
            float x = event.values[0];
            float y = event.values[1];
            // Gravity pulls along the axis that points down: +y upright, +x turned left, and so on.
            int newOrientation;
            // A tie between |x| and |y| falls to the y branch.
            if (Math.abs(x) > Math.abs(y)) {
                newOrientation = x > 0 ? 90 : 270;
            } else {
                newOrientation = y > 0 ? 0 : 180;
            }
            if (newOrientation != orientation) {
                orientation = newOrientation;
                // Looping over a copy lets a listener add or remove listeners inside its callback
                // without a ConcurrentModificationException.
                for (Listener listener : new ArrayList<>(listeners)) {
                    listener.onOrientationChange(orientation);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private SensorOrientationChangeNotifier(Context context) {
        // The application context keeps the long-lived instance from holding on to an activity.
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
    }

    public static synchronized SensorOrientationChangeNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new SensorOrientationChangeNotifier(context);
        }
        return instance;
    }

    public void addListener(Listener listener) {
        // A listener added twice is ignored, so a single remove call detaches it.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        // Only the first listener registers the sensor, and later listeners share the same
        // readings. SENSOR_DELAY_UI is the rate intended for UI updates.
        if (listeners.size() == 1) {
            sensorManager.registerListener(sensorListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void remove(Listener listener) {
        // The sensor is unregistered only when a listener was actually removed and none remain;
        // removing an unknown listener changes nothing.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            sensorManager.unregisterListener(sensorListener);
        }
    }
}
