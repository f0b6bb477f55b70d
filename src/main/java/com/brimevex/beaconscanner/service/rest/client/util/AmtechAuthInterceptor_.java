/*
 * Creates one process-wide interceptor on first use, bound to the application context, and fills
 * in the context field it inherits before returning it. Later calls ignore their context argument
 * and return that same instance, which both REST clients share.
 */
package com.brimevex.beaconscanner.service.rest.client.util;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AmtechAuthInterceptor_ extends AmtechAuthInterceptor {

    private Context context_;
    private static AmtechAuthInterceptor_ instance_;
    private Object rootFragment_;

    private AmtechAuthInterceptor_(Context context) {
        context_ = context;
    }

    private AmtechAuthInterceptor_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static AmtechAuthInterceptor_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is swapped out while the singleton is built and
            // restored afterwards, so construction registers nothing with it.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Using the application context keeps the long-lived singleton from holding on to an
            // Activity.
            instance_ = new AmtechAuthInterceptor_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Copies the context into the inherited field that intercept reads.
        context = context_;
    }
}
