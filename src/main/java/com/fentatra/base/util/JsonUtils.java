package com.fentatra.base.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.impl.UnknownSerializer;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;

import java.util.Map;

public class JsonUtils {
    /**
     * Objects Jackson finds no properties on (plain value types) are written as their toString()
     * instead of failing.
     */
    private static final ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule().setSerializerModifier(new BeanSerializerModifier() {
        @Override
        public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription beanDesc, JsonSerializer<?> serializer) {
            return serializer instanceof UnknownSerializer ? ToStringSerializer.instance : serializer;
        }
    }));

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
