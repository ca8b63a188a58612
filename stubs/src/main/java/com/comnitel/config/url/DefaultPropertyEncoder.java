/*
 * Stand-in for the mediation framework's default property encoder: a value is written as
 * "@ENC@:" followed by the unpadded Base64 form of its UTF-8 bytes, and decode turns it back.
 */
package com.comnitel.config.url;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class DefaultPropertyEncoder implements PropertyEncoder {

	private static final String PREFIX = "@ENC@:";

	public String encode(String key, String value) {
		return PREFIX + Base64.getEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/** Gives a value in the encoded form back in plain text; any other value is returned as is. */
	public String decode(String value) {
		if (value == null || !value.startsWith(PREFIX)) {
			return value;
		}
		return new String(Base64.getDecoder().decode(value.substring(PREFIX.length()).trim()), StandardCharsets.UTF_8);
	}
}
