/*
 * Static helpers that write one debug line for each outgoing request (method, URI, headers and
 * body) and one for each response (method, URI, status code and text). The Authorization value is
 * hidden in the request line. The auth interceptor calls both helpers around each exchange, after
 * it has set the credentials.
 */
package com.brimevex.beaconscanner.service.rest.client.util;

import android.util.Log;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpResponse;

public abstract class RestClientLogger {

    public static void log(HttpRequest request, byte[] body) throws IOException {
        HttpHeaders headers = request.getHeaders();
        StringBuilder headersString = new StringBuilder("");
        for (String key : headers.keySet()) {
            // The match ignores case, so the header is hidden whatever its casing. Other headers
            // print their full list of values.
            if ("Authorization".equalsIgnoreCase(key))
                headersString.append(key).append(" = ").append("***").append(", ");
            else
                headersString.append(key).append(" = ").append(headers.get(key)).append(", ");
        }
        // The body is decoded as UTF-8; a request with no body, such as these GETs, logs an empty
        // string.
        String bodyString = new String(body, "UTF-8");
        Log.d("BEACON_SCANNER", new StringBuilder(request.getMethod().name()).append(" ")
                .append(request.getURI().toString()).append("\nHeaders: ").append(headersString.toString())
                .append("\nBody: ").append(bodyString).toString());
    }

    public static void log(HttpRequest request, ClientHttpResponse response) throws IOException {
        // The raw int avoids mapping to the HttpStatus enum, so status codes the enum does not
        // know still get logged. The body is not read, so the caller can still consume it.
        int code = response.getRawStatusCode();
        String statusText = response.getStatusText();
        String uriString = request.getURI().toString();
        String method = request.getMethod().name();
        Log.d("BEACON_SCANNER", new StringBuilder(method).append(" ")
                .append(uriString).append(" Code: ").append(String.valueOf(code))
                .append(" - ").append(statusText).toString());
    }
}
