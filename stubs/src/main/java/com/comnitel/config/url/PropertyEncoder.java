/*
 * Stand-in for the mediation framework's property encoder.
 */
package com.comnitel.config.url;

public interface PropertyEncoder {

	String encode(String key, String value);
}
