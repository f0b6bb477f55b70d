/*
 * Subclass of BeaconScanningService that wires up broadcasts and moves work to other threads.
 * onCreate first sets up two intent filters and the ObserversExecService_ stored in service, then
 * runs the parent's onCreate, then registers a receiver for the stop-scanning action and one for
 * the finish-event action. onDestroy unregisters both receivers before the parent's onDestroy.
 * showMessage is forwarded to the UI thread. processBeacons, validateBeacons, findGeofences and
 * broadCastBeaconLogging are each run as a background task, so their callers return without
 * waiting. intent() builds start intents aimed at this class, so a service started through it gets
 * these overrides.
 */
package com.brimevex.beaconscanner.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brimevex.beaconscanner.dto.Asset;
import com.brimevex.beaconscanner.dto.iot.ObserverExecution;
import com.brimevex.beaconscanner.dto.iot.Thing;
import com.brimevex.beaconscanner.service.rest.client.ObserversExecService_;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class BeaconScanningService_ extends BeaconScanningService {

    private final IntentFilter intentFilter1_ = new IntentFilter();
    /**
     * Matched to the STOP_SCANNING_EVENT action through intentFilter1_ and forwarded to the
     * parent's onStopScanning.
     */
    private final BroadcastReceiver onStopScanningReceiver_ = new BroadcastReceiver() {
        
        @Override
        public void onReceive(final Context context, final Intent intent) {
            onStopScanning();
        }
    };

    private final IntentFilter intentFilter2_ = new IntentFilter();
    /**
     * Matched to FINISH_EVENT through intentFilter2_, the action FinishScanningFacade broadcasts
     * after a finish observation is sent.
     */
    private final BroadcastReceiver onFinishEventReceiver_ = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            onFinishEvent();
        }
    };

    public static IntentBuilder_ intent(final Context context) {
        return new IntentBuilder_(context);
    }

    /**
     * Gives each filter its single action and creates the REST client that the parent class uses
     * through the service field.
     */
    private void init_() {
        intentFilter1_.addAction("com.brimevex.beaconscanner.STOP_SCANNING_EVENT");
        intentFilter2_.addAction("com.brimevex.beaconscanner.FINISH_EVENT");
        
        service = new ObserversExecService_(this);
    }

    @Override 
    public void onCreate() {
        // init_ runs first so the filters hold their actions and service is set before the
        // parent's onCreate and the registrations below.
        init_();
        super.onCreate();
        registerReceiver(onStopScanningReceiver_, intentFilter1_);
        registerReceiver(onFinishEventReceiver_, intentFilter2_);
    }

    @Override
    public void onDestroy() {
        // Unregistered here to match the registration in onCreate, before the parent tears down
        // the service.
        unregisterReceiver(onStopScanningReceiver_);
        unregisterReceiver(onFinishEventReceiver_);
        super.onDestroy();
    }

    @Override
    void showMessage(final String message) {
        // The parent's showMessage always runs on the main thread with no delay, whichever thread
        // called it.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                BeaconScanningService_.super.showMessage(message);
            }
        }, 0L); 
    }

    @Override
    void processBeacons(Collection<Beacon> beacons) {
        // Each call is queued as its own background task, so beacon processing never blocks the
        // caller.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    BeaconScanningService_.super.processBeacons(beacons);
                } catch (final Throwable e) {
                    // Exceptions on the background thread go to the default handler instead of
                    // being lost.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void validateBeacons(final Collection<Beacon> beacons, final Region region) {
        // The beacons and region are passed unchanged to the parent's validateBeacons on a
        // background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    BeaconScanningService_.super.validateBeacons(beacons, region);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void findGeofences(final ObserverExecution<Thing> observerExecution, final Asset asset) {
        // The parent's geofence lookup for this execution and asset runs on a background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    BeaconScanningService_.super.findGeofences(observerExecution, asset);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void broadCastBeaconLogging(final Collection<Beacon> beacons) {
        // Beacon logging broadcasts are sent from a background thread, so the caller's thread is
        // not held up.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    BeaconScanningService_.super.broadCastBeaconLogging(beacons);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

	/**
	 * Pins the target class to BeaconScanningService_, so intents built here start this subclass
	 * and not the parent.
	 */
	public static class IntentBuilder_ extends ServiceIntentBuilder<IntentBuilder_> {

		public IntentBuilder_(Context context) {
			super(context, BeaconScanningService_.class);
		}
	}

}
