/*
 * Implements that lookup as an HTTP GET through a RestTemplate. The template uses JSON only, adds
 * Basic credentials and logging through the shared interceptor, and gets its timeouts from the
 * shared request factory. Each call joins a fixed root to the observer name and one name=value
 * query pair, then returns the deserialized body.
 */
package com.brimevex.beaconscanner.service.rest.client;

import android.content.Context;

import com.brimevex.beaconscanner.dto.iot.ObserverExecution;
import com.brimevex.beaconscanner.dto.iot.Thing;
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

public final class ObserversExecService_ implements ObserversExecService {

    private String rootUrl;
    private RestTemplate restTemplate;


    public ObserversExecService_(Context context) {
        this.restTemplate = new RestTemplate();
        // Clearing the list first leaves Jackson as the only converter, so request and response
        // bodies are handled as JSON only.
        restTemplate.getMessageConverters().clear();
        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        // A fresh list makes the auth interceptor the only one on this template.
        restTemplate.setInterceptors(new ArrayList<ClientHttpRequestInterceptor>());
        // Both objects are app-wide singletons, so every client built this way shares the same
        // credential lookup and timeouts.
        restTemplate.getInterceptors().add(AmtechAuthInterceptor_.getInstance_(context));
        restTemplate.setRequestFactory(HttpRequestFactory_.getInstance_(context));
        rootUrl = "https://iot.example/amtech/observersexec/amtech/observers/";
    }

    @Override
    public ObserverExecution<Thing> find(java.lang.String observer, java.lang.String paramName1, java.lang.String paramValue1) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
        HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);

        HashMap<String, String> urlVariables = new HashMap<String,String>();
        urlVariables.put("observer", observer);
        urlVariables.put("paramName1", paramName1);
        urlVariables.put("paramValue1", paramValue1);

        // All three parts are template variables that RestTemplate expands. For example, observer
        // "byTag", paramName1 "tag" and paramValue1 "x" give rootUrl + "byTag?tag=x".
        String urlTemplate = rootUrl.concat("{observer}?{paramName1}={paramValue1}");
        ResponseEntity<ObserverExecution<Thing>> responseEntity = restTemplate.exchange(urlTemplate, HttpMethod.GET, requestEntity, new ParameterizedTypeReference<ObserverExecution<Thing>>() {}, urlVariables);
        // A 4xx or 5xx reply throws from exchange under RestTemplate's default error handler. An
        // empty reply body gives null.
        return responseEntity.getBody();
    }

}
