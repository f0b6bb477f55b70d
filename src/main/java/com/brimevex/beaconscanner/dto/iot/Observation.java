/*
 * Carries one observation as JSON: a topic, a producer and a detection time, added to the fields
 * it inherits from Thing.
 */
package com.brimevex.beaconscanner.dto.iot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.brimevex.beaconscanner.service.rest.client.util.JsonDateSerializer;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;
import java.util.Date;

/**
 * Equality and hash code also compare the inherited fields, not only the three declared here.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize
public class Observation extends Thing implements Serializable {

    private String topic;
    private String producer;
    /**
     * Only writing goes through JsonDateSerializer; reading uses Jackson's default Date handling.
     */
    @JsonProperty("detectiontime")
    @JsonSerialize(using = JsonDateSerializer.class)
    private Date detectionTime;
}
