/*
 * Callback with one method for a typed result and one for errors.
 */
package com.brimevex.beaconscanner.util;

public interface AsyncCall<T> {
    void onError(Throwable error);

    void onResponse(T response);

}
