/*
 * Wraps one shared Jackson ObjectMapper that converts JSON text to and from objects. A static
 * initializer configures it once to ignore JSON properties the target type lacks.
 */
package com.cysario.baconreader.utils;

import java.io.IOException;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class JacksonMapper {
	private static ObjectMapper mapper;
	static {
		mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
	
	/**
	 * Malformed JSON and read errors surface as IOException to the caller.
	 */
	public static <T> T parseJson(String json, TypeReference<T> ref) throws IOException {
		return mapper.readValue(json, ref);
	}
	
	public static String writeJson(Object data) throws IOException {
		return mapper.writeValueAsString(data);
	}
}
