package ch.telvaro.lohnstandard.receiver.integration.api.v1.mapper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.hibernate4.Hibernate4Module;

/**
 * Extend Jackson ObjectMapper
 * in order to register the hibernate module Hibernate4Module.
 */
public class MyObjectMapper extends ObjectMapper {
	/**
	 * Registering the module lets Jackson serialize Hibernate entities, including lazily loaded
	 * associations, without failing on proxies.
	 */
	public MyObjectMapper() {
		registerModule(new Hibernate4Module());
	}
}
