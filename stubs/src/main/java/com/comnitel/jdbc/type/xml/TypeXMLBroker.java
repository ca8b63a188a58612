/*
 * Stand-in for the mediation framework's type loader: registers each
 * <type name="..." class="..."/> element of types.xml as a TypeDescriptor.
 */
package com.comnitel.jdbc.type.xml;

import com.comnitel.jdbc.type.dictionary.TypeDescriptor;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TypeXMLBroker extends DefaultHandler {

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if ("type".equals(qName)) {
			try {
				TypeDescriptor.register(new TypeDescriptor(attributes.getValue("name"),
						Class.forName(attributes.getValue("class"))));
			} catch (ClassNotFoundException ex) {
				throw new SAXException("Unknown class of type " + attributes.getValue("name"), ex);
			}
		}
	}
}
