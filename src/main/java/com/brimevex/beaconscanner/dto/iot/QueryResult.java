/*
 * Pairs one query string with the list of entities of type E listed for it, plus the "@type" tag
 * from the JSON.
 */
package com.brimevex.beaconscanner.dto.iot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import lombok.Data;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

@Data
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize
public class QueryResult<E> implements Serializable {

    @JsonProperty("@type")
    private String type;
    private String query;
    /**
     * Stays null, and is left out of output, when the JSON has no entities key; an empty array
     * gives an empty list.
     */
    private List<E> entities;
}
