/*
 * Stand-in for the mediation framework's relation definition built from a loaded relation.
 */
package com.comnitel.sm.sqm.util;

import com.comnitel.jdbc.relation.dictionary.Relation;
import com.comnitel.jdbc.type.dictionary.TypeDescriptor;
import com.comnitel.sm.mediation.spi.relation.RelationDefinition;

public class RelationDef implements RelationDefinition {

	private final Relation relation;

	public RelationDef(Relation relation) {
		this.relation = relation;
	}

	public String getName() {
		return relation.getName();
	}

	public int size() {
		return relation.getFieldNames().size();
	}

	public String getFieldName(int index) {
		return relation.getFieldNames().get(index);
	}

	public TypeDescriptor getTypeDescriptor(int index) {
		return relation.getTypes().get(index);
	}

	public int lookupIndex(String fieldName) {
		return relation.getFieldNames().indexOf(fieldName);
	}
}
