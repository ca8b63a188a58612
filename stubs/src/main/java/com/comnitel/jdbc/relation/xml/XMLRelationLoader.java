/*
 * Stand-in for the mediation framework's relation loader: reads
 * <relation name="..."><field name="..." type="..."/>...</relation>, the types being those
 * registered from types.xml.
 */
package com.comnitel.jdbc.relation.xml;

import com.comnitel.jdbc.relation.dictionary.Relation;
import com.comnitel.jdbc.type.dictionary.TypeDescriptor;
import com.comnitel.xml.sax.util.XMLReader;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XMLRelationLoader {

	public Relation loadRelation(String path) throws Exception {
		final Relation[] relation = new Relation[1];
		XMLReader.parse(path, new DefaultHandler() {
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				if ("relation".equals(qName)) {
					relation[0] = new Relation(attributes.getValue("name"));
				} else if ("field".equals(qName)) {
					relation[0].addField(attributes.getValue("name"), TypeDescriptor.lookup(attributes.getValue("type")));
				}
			}
		});
		return relation[0];
	}
}
