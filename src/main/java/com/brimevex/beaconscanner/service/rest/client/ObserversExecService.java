/*
 * Declares a lookup that runs a named observer with a single query parameter and returns the Thing
 * results.
 */
package com.brimevex.beaconscanner.service.rest.client;

import com.brimevex.beaconscanner.dto.iot.ObserverExecution;
import com.brimevex.beaconscanner.dto.iot.Thing;

public interface ObserversExecService {
    ObserverExecution<Thing> find(String observer, String paramName1, String paramValue1);
}
