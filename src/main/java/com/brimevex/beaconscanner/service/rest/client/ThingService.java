/*
 * Declares REST operations for entities: list all of one type, fetch one by type and id, create
 * one, and update one.
 */
package com.brimevex.beaconscanner.service.rest.client;

import com.brimevex.beaconscanner.dto.iot.Thing;
import com.brimevex.beaconscanner.dto.iot.ThingCollection;

/**
 * Generic services for iot entities
 */
public interface ThingService {
    ThingCollection<Thing> findAll(String entityName);
    Thing find(java.lang.String entityName, java.lang.String id);
    Thing save(Thing thing);
    Thing update(Thing thing);
}
