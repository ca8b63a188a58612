/*
 * Stand-in for the mediation framework's column type: a named type bound to a Java class
 * (Integer, Double or String). It reads a value from CSV text and writes one for a
 * statement: integers as digits, decimals in plain notation. Types are registered from
 * types.xml by TypeXMLBroker.
 */
package com.comnitel.jdbc.type.dictionary;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class TypeDescriptor {

	private static final Map<String, TypeDescriptor> REGISTRY = new HashMap<String, TypeDescriptor>();

	private final String name;
	private final Class<?> javaClass;

	public TypeDescriptor(String name, Class<?> javaClass) {
		this.name = name;
		this.javaClass = javaClass;
	}

	public static synchronized void register(TypeDescriptor td) {
		REGISTRY.put(td.name, td);
	}

	public static synchronized TypeDescriptor lookup(String name) {
		TypeDescriptor td = REGISTRY.get(name);
		if (td == null) {
			throw new IllegalArgumentException("Unknown type " + name);
		}
		return td;
	}

	/** The value of a CSV field in this type; an empty field is null. */
	public Object valueOf(String text) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		if (javaClass == Integer.class) {
			return Integer.valueOf(text.trim());
		}
		if (javaClass == Double.class) {
			return Double.valueOf(text.trim());
		}
		return text;
	}

	public String formatForSQLStatement(Object value) {
		if (value == null) {
			return null;
		}
		if (javaClass == Integer.class) {
			return Long.toString(((Number) value).longValue());
		}
		if (javaClass == Double.class) {
			return BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros().toPlainString();
		}
		return value.toString();
	}
}
