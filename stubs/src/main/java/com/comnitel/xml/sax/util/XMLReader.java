/*
 * Stand-in for the mediation framework's XML reader: runs a SAX handler over a file.
 */
package com.comnitel.xml.sax.util;

import org.xml.sax.helpers.DefaultHandler;

import java.io.File;

import javax.xml.parsers.SAXParserFactory;

public class XMLReader {

	public static void parse(String path, DefaultHandler handler) throws Exception {
		SAXParserFactory.newInstance().newSAXParser().parse(new File(path), handler);
	}
}
