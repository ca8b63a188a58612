/*
 * Stand-in for the mediation framework's tokenizer: splits a text at every delimiter, keeping
 * empty pieces; a null text gives an empty list.
 */
package com.comnitel.util;

import java.util.ArrayList;

public class FastTokenizer {

	private final String delimiter;

	public FastTokenizer(String delimiter) {
		this.delimiter = delimiter;
	}

	public ArrayList<String> parse(String text) {
		ArrayList<String> tokens = new ArrayList<String>();
		if (text == null || text.length() == 0) {
			return tokens;
		}
		int start = 0;
		int idx;
		while ((idx = text.indexOf(delimiter, start)) >= 0) {
			tokens.add(text.substring(start, idx));
			start = idx + delimiter.length();
		}
		tokens.add(text.substring(start));
		return tokens;
	}
}
