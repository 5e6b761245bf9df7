package com.brameto.common.decoder;

/**
 * Decoders by name.
 */
public interface DecoderContainer {

	/**
	 * name is the key that getDecoder looks up.
	 */
	void addDecoder(String name, Decoder decoder);

	/**
	 * @return the decoder added under name, or null
	 */
	Decoder getDecoder(String name);
}
