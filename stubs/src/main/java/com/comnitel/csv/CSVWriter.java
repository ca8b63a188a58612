/*
 * Stand-in for the mediation framework's CSV writer: one record a line, fields separated by
 * commas, quoted where they hold a comma, a quote or a line break; null is written empty.
 */
package com.comnitel.csv;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class CSVWriter {

	private final Writer out;

	public CSVWriter(Writer out) {
		this.out = out;
	}

	public void writeRecord(List<String> fields) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0) {
				line.append(',');
			}
			String field = fields.get(i);
			if (field == null) {
				continue;
			}
			if (field.indexOf(',') >= 0 || field.indexOf('"') >= 0 || field.indexOf('\n') >= 0
					|| field.indexOf('\r') >= 0) {
				line.append('"').append(field.replace("\"", "\"\"")).append('"');
			} else {
				line.append(field);
			}
		}
		line.append('\n');
		out.write(line.toString());
	}

	public void close() throws IOException {
		out.close();
	}
}
