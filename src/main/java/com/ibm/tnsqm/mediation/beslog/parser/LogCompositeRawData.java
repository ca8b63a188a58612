package com.ibm.tnsqm.mediation.beslog.parser;

import com.comnitel.sm.mediation.simple.raw.FileRawData;
import com.comnitel.sm.mediation.simple.raw.LabelRawData;
import com.ibm.tnsqm.mediation.beslog.generic.Acronym;
import com.ibm.tnsqm.mediation.beslog.generic.BESKey;
import com.ibm.tnsqm.mediation.beslog.generic.CompressionHandler;
import com.ibm.tnsqm.mediation.beslog.generic.Frequency;
import com.ibm.tnsqm.mediation.beslog.generic.MailServType;

import java.util.Map;

/**
 * Raw data with additional attributes
 * 
 */
public class LogCompositeRawData extends FileRawData { 
	private static final long serialVersionUID = 3558896310263721135L;

	MailServType msType;
	
	String besVersion;
	
	String besName; 
		
	Frequency frequency;

	BESKey besKey;
	
	/**
	 * raw data of children
	 */
	private Map<String, LogRawData> subsets;
	
	/**
	 * @param subsets the subsets to set
	 */
	public void setSubsets(Map<String, LogRawData> subsets) {
		this.subsets = subsets;
	}

	/**
	 * @return the subsets
	 */
	public Map<String, LogRawData> getSubsets() {
		return subsets;
	}

	public LogCompositeRawData() {
		
	}

	/**
	 * Construct raw data with same attributes as other.
	 * @param other
	 */
	public LogCompositeRawData(LogCompositeRawData other) {
		// Frequency, id and subsets are not copied. The BESKey object is shared with other, not
		// duplicated.
		msType = other.msType;
		besVersion = other.besVersion;
		besName = other.besName;
		timeInterval = other.timeInterval;
		besKey = other.besKey;
	}
	
	/**
	 * @return the besKey
	 */
	public BESKey getBesKey() {
		return besKey;
	}

	/**
	 * @param besKey the besKey to set
	 */
	public void setBesKey(BESKey besKey) {
		this.besKey = besKey;
	}

	/**
	 * @return the besName
	 */
	public String getBesName() {
		return besName;
	}

	/**
	 * @param besName the besName to set
	 */
	public void setBesName(String besName) {
		// Renames the shared BESKey too, so every raw data holding the same key object sees the
		// new name. besKey must be set before this is called.
		besKey.setBesName(besName);
		this.besName = besName;
	}

	/**
	 * @return the besVersion
	 */
	public String getBesVersion() {
		return besVersion;
	}

	/**
	 * @param besVersion the besVersion to set
	 */
	public void setBesVersion(String besVersion) {
		this.besVersion = besVersion;
	}

	/**
	 * @return the mailServType
	 */
	public MailServType getMsType() {
		return msType;
	}

	/**
	 * @param msType the mailServType to set
	 */
	public void setMsType(MailServType msType) {
		this.msType = msType;
	}

	/**
	 * @return the frequency
	 */
	public Frequency getFrequency() {
		return frequency;
	}

	/**
	 * @param frequency the frequency to set
	 */
	public void setFrequency(Frequency frequency) {
		this.frequency = frequency;
	}

	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("[");
		buf.append(super.toString());
		buf.append(", besName=");
		buf.append(besName);
		buf.append(", besVersion=");
		buf.append(besVersion);
		buf.append(", mailServType=");
		buf.append(msType);
		buf.append("]");
		return buf.toString();
	}

	/**
	 * Orders by interval end ascending. On equal ends the later start comes first: with ends both
	 * at 15 and starts 0 and 10, the one starting at 10 sorts first. Ties then go by id, with a
	 * null id first and two null ids equal.
	 */
	public int compareTo(final LabelRawData that) {
		int rc = getLocalTimeInterval().getEnd().compareTo(that.getLocalTimeInterval().getEnd());
		if (rc == 0) {
			rc = getLocalTimeInterval().getStart().compareTo(that.getLocalTimeInterval().getStart());
			if (rc != 0) {
				return -rc;
			}
		} else {
			return rc;
		}
		
		if (id == null) {
			return id == that.getId() ? 0 : -1;
		}
		if (that.getId() == null) {
			return 1;
		}
		return id.compareTo(that.getId());
	}

	private static final String[] zipExt = { ".zip" };

	/** Count the files of the given acronym in this log file set */
	public int getFileCount(Acronym ac) {
		int cnt = 0;
		for (LogRawData lrd : subsets.values()) {
			if (lrd.getAcronym().equals(ac)) {
				++cnt;
			}
		} 
		return cnt;
	}
	
	/**
	 * Each child replaces its own id with the decompressed path.
	 */
	public void decompress(CompressionHandler compressionHandler) {
		for (LogRawData lrd : subsets.values()) {
			lrd.decompress(compressionHandler);
		}
	}

}
