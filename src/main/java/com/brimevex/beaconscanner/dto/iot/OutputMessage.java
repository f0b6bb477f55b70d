/*
 * Holds a status reply read from or written as JSON: a success flag, a message, an error type, a
 * detail, and the resource and resource type it refers to.
 */
package com.brimevex.beaconscanner.dto.iot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import lombok.Data;
import lombok.ToString;

import java.io.Serializable;

@Data
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize
public class OutputMessage implements Serializable {

    @JsonProperty("@type")
    private String type;
    private String message;
    private String errorType;
    /**
     * A Boolean wrapper, so an absent flag stays null and, under NON_NULL, is left out again on
     * output rather than written as false.
     */
    private Boolean success;
    @JsonProperty("messagedetail")
    private String messageDetail;
    private String targetResourceType;
    private String resource;
}
