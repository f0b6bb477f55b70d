/*
 * Implements those operations over one RestTemplate set up like the observer client, with Jackson
 * as the only converter, the shared auth-and-logging interceptor and the shared timeout factory.
 * Reads use GET and pass entityName, and id where needed, as URL template variables. Writes POST
 * or PUT the whole Thing as a JSON body to one fixed path, so the entity's type and id travel only
 * inside that body. Each method returns the deserialized response body.
 */
package com.brimevex.beaconscanner.service.rest.client;

import android.content.Context;

import com.brimevex.beaconscanner.dto.iot.Thing;
import com.brimevex.beaconscanner.dto.iot.ThingCollection;
import com.brimevex.beaconscanner.service.rest.client.util.AmtechAuthInterceptor_;
import com.brimevex.beaconscanner.service.rest.client.util.HttpRequestFactory_;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Generic services for iot entities
 */
public final class ThingService_ implements ThingService {

    private String rootUrl;
    private RestTemplate restTemplate;


    public ThingService_(Context context){
        this.restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().clear();
        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        restTemplate.setInterceptors(new ArrayList<ClientHttpRequestInterceptor>());
        restTemplate.getInterceptors().add(AmtechAuthInterceptor_.getInstance_(context));
        restTemplate.setRequestFactory(HttpRequestFactory_.getInstance_(context));
        // The paths below are appended to this root with concat, so the root must not end with a
        // slash.
        rootUrl = "https://iot.example";
    }

    /**
     * Queries the collection of an entity type
     * GET /amtech/things/entities/{entityName}
     * Produce: [application/json]
     */
    @Override
    public ThingCollection<Thing> findAll(java.lang.String entityName){
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
        HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);

        HashMap<String, String> urlVariables = new HashMap<String,String>();
        urlVariables.put("entityName", entityName);
        // For example, entityName "beacon" expands to rootUrl + "/amtech/things/entities/beacon".
        String urlTemplate = rootUrl.concat("/amtech/things/entities/{entityName}");
        ResponseEntity<ThingCollection<Thing>> responseEntity = restTemplate.exchange(urlTemplate, HttpMethod.GET, requestEntity, new ParameterizedTypeReference<ThingCollection<Thing>>() {}, urlVariables);
        return responseEntity.getBody();
    }

    @Override
    public Thing find(java.lang.String entityName, java.lang.String id){
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
        HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);

        HashMap<String, String> urlVariables = new HashMap<String,String>();
        urlVariables.put("entityName", entityName);
        urlVariables.put("id", id);
        // For example, ("beacon", "b1") expands to rootUrl + "/amtech/things/entities/beacon/b1",
        // and the reply maps to a single Thing.
        String urlTemplate = rootUrl.concat("/amtech/things/entities/{entityName}/{id}");
        ResponseEntity<Thing> responseEntity = restTemplate.exchange(urlTemplate, HttpMethod.GET, requestEntity, Thing.class, urlVariables);
        return responseEntity.getBody();
    }

    /**
     * Persists an iot entity
     * POST /amtech
     * Produce: [application/json]
     */
    @Override
    public Thing save(Thing thing){
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
        // The Jackson converter writes the Thing as JSON. No Content-Type is set here, so the
        // converter supplies its default type.
        HttpEntity<?> requestEntity = new HttpEntity<Object>(thing, requestHeaders);

        String urlTemplate = rootUrl.concat("/amtech");
        // No URL variables are passed, so the path is used as it is.
        ResponseEntity<Thing> responseEntity = restTemplate.exchange(urlTemplate, HttpMethod.POST, requestEntity, Thing.class);
        return responseEntity.getBody();
    }

    /**
     * Updates an iot entity
     * PUT /amtech
     * Produce: [application/json]
     */
    @Override
    public Thing update(Thing thing){
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
        HttpEntity<?> requestEntity = new HttpEntity<Object>(thing, requestHeaders);

        String urlTemplate = rootUrl.concat("/amtech");
        // Sends the same body to the same path as save; only the HTTP method differs.
        ResponseEntity<Thing> responseEntity = restTemplate.exchange(urlTemplate, HttpMethod.PUT, requestEntity, Thing.class);
        return responseEntity.getBody();
    }

}
