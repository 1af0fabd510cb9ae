package com.fentatra.base.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;

import java.util.Map;

public class JsonUtils {
    private static final ObjectMapper mapper = new ObjectMapper();

    private JsonUtils() {
    }

    /**
     * Parses a JSON object. Objects become LinkedHashMaps, arrays Lists, whole numbers Integer (or
     * Long when too large). Invalid JSON throws FentatraException.
     */
    public static Map<String, Object> jsonToMap(String json) {
        try {
            return mapper.readValue(json, new TypeReference<Map<String, Object>>() {
            });
        } catch (JsonProcessingException e) {
            throw new FentatraException("Invalid JSON: " + e.getOriginalMessage(), e);
        }
    }

    /**
     * Compact JSON. Map keys are written as their toString(), null values as null.
     */
    public static String mapToJson(Map<String, Object> map) {
        try {
            return mapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            throw new FentatraBugException("Unable to convert to JSON: " + e.getOriginalMessage(), e);
        }
    }
}
