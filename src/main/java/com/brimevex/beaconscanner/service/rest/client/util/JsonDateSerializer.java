/*
 * Jackson serializer that writes a Date as a string with milliseconds and a zone offset in the
 * form ±HH:MM.
 */
package com.brimevex.beaconscanner.service.rest.client.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JsonDateSerializer extends JsonSerializer<Date> {

    @Override
    public void serialize(Date date, JsonGenerator gen, SerializerProvider prov) throws IOException, JsonProcessingException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
        String formattedDate = sdf.format(date);
        // Without a colon in the zone offset, insert one between its hours and minutes
        int colonCount = formattedDate.length() - formattedDate.replace(":", "").length();
        if (colonCount != 3) {
            String offsetHours = formattedDate.substring(24, 26);
            String offsetMinutes = formattedDate.substring(26);
            String offsetFixed = offsetHours.concat(":").concat(offsetMinutes);
            String dateFixed = formattedDate.substring(0, 24).concat(offsetFixed);
            gen.writeString(dateFixed);
        } else
            gen.writeString(formattedDate);
    }

}
