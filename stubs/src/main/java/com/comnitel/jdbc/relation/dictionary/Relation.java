/*
 * Stand-in for the mediation framework's relation: a name and its columns, each a name and a
 * registered type.
 */
package com.comnitel.jdbc.relation.dictionary;

import com.comnitel.jdbc.type.dictionary.TypeDescriptor;

import java.util.ArrayList;
import java.util.List;

public class Relation {

	private final String name;
	private final List<String> fieldNames = new ArrayList<String>();
	private final List<TypeDescriptor> types = new ArrayList<TypeDescriptor>();

	public Relation(String name) {
		this.name = name;
	}

	public void addField(String fieldName, TypeDescriptor type) {
		fieldNames.add(fieldName);
		types.add(type);
	}

	public String getName() {
		return name;
	}

	public List<String> getFieldNames() {
		return fieldNames;
	}

	public List<TypeDescriptor> getTypes() {
		return types;
	}
}
