package com.ibm.tnsqm.mediation.beslog.parser;

import com.comnitel.sm.mediation.simple.raw.FileRawData;
import com.comnitel.sm.mediation.simple.raw.LabelRawData;
import com.ibm.tnsqm.mediation.beslog.generic.Acronym;
import com.ibm.tnsqm.mediation.beslog.generic.BESKey;
import com.ibm.tnsqm.mediation.beslog.generic.CompressionHandler;
import com.ibm.tnsqm.mediation.beslog.generic.Frequency;
import com.ibm.tnsqm.mediation.beslog.generic.MailServType;

import java.io.File;

/**
 * LogFile raw data with additional attributes
 * 
 */

public class LogRawData extends FileRawData {
	private static final long serialVersionUID = 5620016774805713510L;

	MailServType msType;
	
	Acronym acronym;
	
	String besVersion;
	
	String besName; 
	
	int instance;
	
	int rc;
	
	Frequency frequency;

	BESKey besKey;
	
	public LogRawData() {
		
	}
	
	/**
	 * Construct raw data with the same attributes as the composite raw data.
	 * @param lcrd
	 */
	public LogRawData(LogCompositeRawData lcrd) {
		// Acronym, instance, rc and frequency keep their defaults. The BESKey object is shared
		// with the composite.
		msType = lcrd.msType;
		besVersion = lcrd.besVersion;
		besName = lcrd.besName;
		timeInterval = lcrd.getLocalTimeInterval();
		besKey = lcrd.besKey;
	}
	
	/**
	 * @return the besKey
	 */
	public BESKey getBesKey() {
		return besKey;
	}
	public Acronym getAcronym() {
		return acronym;
	}

	public void setAcronym(Acronym acronym) {
		this.acronym = acronym;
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
	
	/**
	 * @return the instance
	 */
	public int getInstance() {
		return instance;
	}

	/**
	 * @param instance the instance to set
	 */
	public void setInstance(int instance) {
		this.instance = instance;
	}
	
	/**
	 * @return the rc
	 */
	public int getRc() {
		return rc;
	}

	/**
	 * @param rc the rc to set
	 */
	public void setRc(int rc) {
		this.rc = rc;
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
		buf.append(", acronym=");
		buf.append(acronym);
		buf.append(", frequency=");
		buf.append(frequency);
		buf.append(", instance=");
		buf.append(instance);
		buf.append(", rc=");
		buf.append(rc);
		buf.append("]");
		return buf.toString();
	}

	public int compareTo(final LabelRawData that) {
		// Uses TimeInterval's own ordering, unlike the composite, which compares end then start.
		// The local rc hides the rc field.
		int rc = getLocalTimeInterval().compareTo(that.getLocalTimeInterval());
		if (rc != 0) {
			return rc;
		}
		
		// A null id sorts before any non-null id; two null ids compare equal.
		if (super.id == null) {
			return super.id == that.getId() ? 0 : -1;
		}
		if (that.getId() == null) {
			return 1;
		}
		return super.id.compareTo(that.getId());
	}

	public void decompress(CompressionHandler compressionHandler) {
		// The id is used as a file path. After decompression the id names the decompressed file,
		// so later reads open that file. Uncompressed files keep their id.
		File f = new File(getId());
		if (compressionHandler.isCompressed(f)) {
			String target = compressionHandler.decompress(f);
			setId(target);
		}
	}

}
