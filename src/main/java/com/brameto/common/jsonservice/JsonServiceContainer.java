package com.brameto.common.jsonservice;

/**
 * JSON services by service name.
 */
public interface JsonServiceContainer {

	/**
	 * The service is found later only under exactly this name.
	 */
	void addJsonService(String name, JsonService service);

	/**
	 * @return the service added under name, or null
	 */
	JsonService getJsonService(String name);
}
