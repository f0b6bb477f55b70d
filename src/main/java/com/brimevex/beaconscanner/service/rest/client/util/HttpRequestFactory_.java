/*
 * Follows the same lazy singleton pattern as the interceptor. The first call builds one factory on
 * the application context and runs afterInject, so the timeouts are set before any RestTemplate
 * uses it. Every later call returns that instance.
 */
package com.brimevex.beaconscanner.service.rest.client.util;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HttpRequestFactory_ extends HttpRequestFactory {

    private Context context_;
    private static HttpRequestFactory_ instance_;
    private Object rootFragment_;

    private HttpRequestFactory_(Context context) {
        context_ = context;
    }

    private HttpRequestFactory_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static HttpRequestFactory_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new HttpRequestFactory_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Without this call the factory would keep its default timeouts instead of 15 seconds.
        afterInject();
    }
}
