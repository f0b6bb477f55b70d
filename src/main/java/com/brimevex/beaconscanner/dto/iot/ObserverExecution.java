/*
 * Wraps the outcome of one execution as JSON: a success flag, a message, an error type and the
 * results, whose entity type E passes down through QueriesResults into each QueryResult.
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
public class ObserverExecution<E> implements Serializable {

    @JsonProperty("@type")
    private String type;
    private String message;
    private String errorType;
    private Boolean success;
    /**
     * Jackson can fill E with a concrete class only when the caller supplies the full generic
     * type, for example through a TypeReference.
     */
    private QueriesResults<E> queriesresults;
}
