/*
 * Jackson-mapped generic envelope holding a members list of E with the same status fields as
 * Thing; unknown keys are dropped on read and null fields are omitted on write.
 */
package com.brimevex.beaconscanner.dto.iot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize
public @Data class ThingCollection<E> implements Serializable {
    @JsonProperty("@type")
    private String type;
    private List<E> members;
    private String message;

    @JsonProperty("errorclass")
    private String errorClass;

    /**
     * Defaults to true when the key is absent.
     */
    private Boolean success = true;

    @JsonProperty("messagedetail")
    private String messageDetail;

    private String resource;
}
