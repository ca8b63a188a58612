/*
 * Stand-in for the mediation framework's CSV parser: reads a CSV file (fields in double quotes
 * may hold commas and doubled quotes), skips the header line when told to "ignore" it, converts
 * each field to the type of its column in the relation (empty as null) and hands each row to
 * its pipe.
 */
package com.comnitel.sm.mediation.bl.call;

import com.comnitel.sm.mediation.spi.pipe.Pipe;
import com.comnitel.sm.mediation.spi.relation.RelationDefinition;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CSVParser {

	private final String name;
	private RelationDefinition relation;
	private String header;
	private Pipe output;

	public CSVParser(String name) {
		this.name = name;
	}

	public void setRelation(RelationDefinition relation) {
		this.relation = relation;
	}

	public void assignHeader(String header) {
		this.header = header;
	}

	public void setOutput(Pipe output) {
		this.output = output;
	}

	public void open() {
		if (relation == null || output == null) {
			throw new IllegalStateException("CSV parser " + name + " has no relation or output");
		}
	}

	public void process(Object context, String path) {
		int lineNo = 0;
		try (BufferedReader in = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = in.readLine()) != null) {
				lineNo++;
				if ((lineNo == 1 && "ignore".equals(header)) || line.trim().length() == 0) {
					continue;
				}
				List<String> fields = split(line);
				Object[] row = new Object[relation.size()];
				for (int i = 0; i < row.length && i < fields.size(); i++) {
					row[i] = relation.getTypeDescriptor(i).valueOf(fields.get(i));
				}
				output.process(row);
			}
		} catch (IOException ex) {
			throw new RuntimeException("Cannot read " + path + ": " + ex.getMessage(), ex);
		} catch (NumberFormatException ex) {
			throw new RuntimeException("Bad value in " + path + " line " + lineNo + ": " + ex.getMessage(), ex);
		}
	}

	static List<String> split(String line) {
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return fields;
	}

	public void close() {
	}
}
