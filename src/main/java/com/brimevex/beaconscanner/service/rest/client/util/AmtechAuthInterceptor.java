/*
 * Adds HTTP Basic credentials from ApplicationPreferences to each outgoing request. It logs the
 * request before running it and the response after. Preferences are read on every call, so a
 * changed user or password applies to the next request without rebuilding any client.
 */
package com.brimevex.beaconscanner.service.rest.client.util;

import android.content.Context;

import com.brimevex.beaconscanner.ApplicationPreferences;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class AmtechAuthInterceptor implements ClientHttpRequestInterceptor {

    /**
     * Package-visible so the generated subclass can set it; intercept passes it to
     * ApplicationPreferences.getInstance on each request.
     */
    Context context;

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        ApplicationPreferences prefs = ApplicationPreferences.getInstance(context);
        // The login is sent as "<user>/metalsarta".
        String username = new StringBuilder(prefs.getUser()).append("/").append("metalsarta").toString();
        // This sets the Authorization header, which RestClientLogger masks when it logs the
        // request.
        request.getHeaders().setBasicAuth(username, prefs.getPass());
        RestClientLogger.log(request, body);
        // If execute throws an IOException, the response is not logged and the exception
        // propagates to RestTemplate.
        ClientHttpResponse response = execution.execute(request, body);
        RestClientLogger.log(request, response);
        return response;
    }
}
