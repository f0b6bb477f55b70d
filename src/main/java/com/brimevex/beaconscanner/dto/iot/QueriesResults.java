/*
 * Groups a named list of QueryResult members under one type tag, with all of them sharing the
 * entity type E.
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
public class QueriesResults<E> implements Serializable {

    @JsonProperty("@type")
    private String type;
    @JsonProperty("_name")
    private String name;
    private String memberstype;
    private List<QueryResult<E>> members;
}
