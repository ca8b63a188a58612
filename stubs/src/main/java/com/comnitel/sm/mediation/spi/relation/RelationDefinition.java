/*
 * Stand-in for the mediation framework's relation definition: the columns of a relation.
 */
package com.comnitel.sm.mediation.spi.relation;

import com.comnitel.jdbc.type.dictionary.TypeDescriptor;

public interface RelationDefinition {

	String getName();

	int size();

	String getFieldName(int index);

	TypeDescriptor getTypeDescriptor(int index);

	/** The index of the column of that name, or -1. */
	int lookupIndex(String fieldName);
}
