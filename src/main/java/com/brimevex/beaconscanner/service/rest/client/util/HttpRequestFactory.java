/*
 * Request factory that uses plain JDK connections. afterInject sets 15-second read and connect
 * timeouts; until it runs, the defaults apply.
 */
package com.brimevex.beaconscanner.service.rest.client.util;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

public class HttpRequestFactory extends SimpleClientHttpRequestFactory {

    void afterInject() {
        setReadTimeout(15000);
        setConnectTimeout(15000);
    }
}
