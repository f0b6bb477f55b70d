/*
 * Subclass of FinishScanningFacade that supplies its context and runs publish off the calling
 * thread. Instances come only from the getInstance_ factories. Both constructors and rebind store
 * the context in context_, and init_ copies it into the inherited context field that the parent's
 * methods read. publish wraps the parent's publish in a BackgroundExecutor task and sends any
 * throwable to the default uncaught-exception handler.
 */
package com.brimevex.beaconscanner.facade;

import android.content.Context;

import com.brimevex.beaconscanner.service.mqtt.MqttServiceClient;

import org.androidannotations.api.BackgroundExecutor;
import org.json.JSONObject;

public final class FinishScanningFacade_ extends FinishScanningFacade {

    private Context context_;
    private Object rootFragment_;

    private FinishScanningFacade_(Context context) {
        context_ = context;
        init_();
    }

    private FinishScanningFacade_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static FinishScanningFacade_ getInstance_(Context context) {
        return new FinishScanningFacade_(context);
    }

    public static FinishScanningFacade_ getInstance_(Context context, Object rootFragment) {
        return new FinishScanningFacade_(context, rootFragment);
    }

    private void init_() {
        context = context_;
    }

    /**
     * Later calls to sendFinishScanningObservation and publish use the new context, because init_
     * overwrites the inherited field.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    protected void publish(final MqttServiceClient client,final  JSONObject jsonObject) {
        // A task id of "", no delay and serial "" run the parent's publish as soon as the executor
        // picks it up, and the caller returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    FinishScanningFacade_.super.publish(client,jsonObject);
                } catch (final Throwable e) {
                    // A throwable on the background thread would otherwise end that task silently,
                    // so it is handed to the process-wide handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
