package com.brameto.common.decoder;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Decoders by name in a thread-safe map; a decoder added under a name already used replaces the
 * earlier one.
 */
public class DefaultDecoderContainer implements DecoderContainer {

	/**
	 * ConcurrentHashMap takes no null keys or values, so a null name or decoder throws
	 * NullPointerException.
	 */
	private final ConcurrentHashMap<String, Decoder> decoders = new ConcurrentHashMap<String, Decoder>();

	@Override
	public void addDecoder(String name, Decoder decoder) {
		decoders.put(name, decoder);
	}

	@Override
	public Decoder getDecoder(String name) {
		return decoders.get(name);
	}
}
