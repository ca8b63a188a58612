/*
 * Base for pipes that read a directory of CSV files and hand each parsed row back to a subclass.
 * The constructor loads an XML relation that describes the columns. parse sends every file whose
 * name matches the given regular expression through a CSVParser whose output is this object, so
 * each row arrives at the subclass's process override. The other Pipe callbacks do nothing here.
 */
package com.ibm.tnsqm.mediation.beslog.parser.brk;

import com.comnitel.jdbc.relation.dictionary.Relation;
import com.comnitel.jdbc.relation.xml.XMLRelationLoader;
import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.comnitel.sm.mediation.bl.call.BLCallable;
import com.comnitel.sm.mediation.bl.call.CSVParser;
import com.comnitel.sm.mediation.spi.ConfigurationItem;
import com.comnitel.sm.mediation.spi.pipe.Pipe;
import com.comnitel.sm.mediation.spi.raw.RawData;
import com.comnitel.sm.mediation.spi.relation.RelationDefinition;
import com.comnitel.sm.sqm.util.RelationDef;
import com.ibm.tnsqm.mediation.beslog.parser.LogCompositeRawData;
import com.ibm.tnsqm.mediation.beslog.parser.LogParser;

import java.io.File;
import java.util.regex.Pattern;

/**
 * BRKOutputParser implements common functionality for parsing CSV output files
 */
public abstract class BRKOutputParser 
implements Pipe {

	
	protected static final CTLogger LOGGER = LoggingManager.getLogger(BRKOutputParser.class);
	protected ConfigurationItem cfg;
	protected RelationDefinition relation;
	protected final String relFile;
	protected Pattern p;
	protected LogCompositeRawData lrd;
	protected LogParser lp;

	public BRKOutputParser(String relFile, String pattern, ConfigurationItem cfg, LogParser lp) {
		this.cfg = cfg;
		this.lp = lp;
		p = Pattern.compile(pattern);
		this.relFile = relFile;

		try {
			XMLRelationLoader loader = new XMLRelationLoader();
			Relation r = loader.loadRelation(relFile);
			relation = new RelationDef(r);
		}
		catch (Exception ex) {
			// If the relation file fails to load, construction stops with an unchecked exception
			// that carries the logged fatal message.
			throw new RuntimeException(LOGGER.fatal(2019, new Object[] {relFile, ex.getMessage()}, ex));
		}

	}

	/**
	 * Unlike a bare lookupIndex, a column name missing from the relation is logged and thrown
	 * instead of being returned as a negative index.
	 */
	protected int findNdx(RelationDefinition relation, String fieldName) {
		int ndx = relation.lookupIndex(fieldName);
		if (ndx < 0) {
			throw new RuntimeException(
					LOGGER.fatal(9, new Object[] {relation.getName(), fieldName}));
		}
		return ndx;
	}


	/**
	 * Parser Log File, one set of CSV rows output at a time
	 * @param lrd data
	 */
	public void parse(LogCompositeRawData lrd) {
		this.lrd = lrd;
		// The raw data id is used as the filesystem path of the directory that holds the CSV
		// files.
		File dir = new File(lrd.getId());
		if (!dir.exists() || !dir.isDirectory() || !dir.canRead())
			throw new RuntimeException(LOGGER.error(39, new Object[] {lrd.getId()}));

		File[] files = dir.listFiles();
		// An empty or unlistable directory is logged and skipped, not thrown.
		if (files == null || files.length == 0) {
			LOGGER.error(391, new Object[] {lrd.getId()});
			return;
		}

		for (File f : files) {
			if (p.matcher(f.getName()).matches()) {

				LOGGER.trace(901, new Object[] {f.getAbsolutePath()});

				// This local CSVParser hides the pattern field p for the rest of the block.
				CSVParser p = new CSVParser("");
				p.setRelation(relation);
				p.assignHeader("ignore");
				p.setOutput(this);
				try {
					p.open();
					p.process(null, f.getAbsolutePath());
					p.close();
				}
				catch (Exception ex) {
					// A file that fails is logged, and the loop moves on to the next file.
					LOGGER.error(902, new Object[] {f.getAbsolutePath(), ex.getMessage()}, ex);
				}
				finally {
					try { p.close(); } catch (Exception ex) {}
				}
			}
		}		
	}
	
	@Override
	public void process(Object[] row) {
	}
	
	@Override
	public void close() {
	}

	@Override
	public void noMoreData() {
	}


	@Override
	public void open() {
	}


	@Override
	public void newData(RawData rawData) {
	}


	@Override
	public String[] getProcessCallArguments() {
		return new String[] {};
	}


	@Override
	public BLCallable initialisationComplete() {
		return null;
	}


	@Override
	public BLCallable instance(String id) {
		return null;
	}

}
