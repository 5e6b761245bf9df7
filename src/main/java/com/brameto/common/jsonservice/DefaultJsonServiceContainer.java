package com.brameto.common.jsonservice;

import java.util.concurrent.ConcurrentHashMap;

/**
 * JSON services by name in a thread-safe map; a service added under a name already used replaces
 * the earlier one.
 */
public class DefaultJsonServiceContainer implements JsonServiceContainer {

	private final ConcurrentHashMap<String, JsonService> services = new ConcurrentHashMap<String, JsonService>();

	@Override
	public void addJsonService(String name, JsonService service) {
		// A null name or service throws NullPointerException; concurrent adds and lookups need no
		// lock.
		services.put(name, service);
	}

	@Override
	public JsonService getJsonService(String name) {
		return services.get(name);
	}
}
