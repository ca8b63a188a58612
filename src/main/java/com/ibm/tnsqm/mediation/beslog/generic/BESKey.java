package com.ibm.tnsqm.mediation.beslog.generic;

/**
 * Key identified by its mail service type.
 */
public class BESKey {

	private String besName;
	private String mailType;
	
	/**
	 * This is an opaque identifier used by the equals function.
	 * While it should be unique, it need not be meaningful.
	 */
	private String id;
	
	public BESKey(String besName, String mailType) {
		this.besName = besName;
		this.mailType = mailType;
		// Identity is the mail type alone. Keys with the same mail type and different BES names
		// are equal.
		this.id = mailType;
	}	
	
	public BESKey(String besName, MailServType mailType) {
		this(besName, getMailTypeAbbrev(mailType));
	}
	
	/**
	 * A null mail type gives a null abbreviation and so a null id. Two such keys compare equal.
	 */
	protected static String getMailTypeAbbrev(MailServType mailType) {
		if (mailType == null)
			return null;
		
		return mailType.getAbbrev();
	}

	public String getBesName() {
		return besName;
	}

	/**
	 * besName is not part of equals or hashCode, so changing it does not move a key in a
	 * hash-based collection.
	 */
	public void setBesName(String besName) {
		this.besName = besName;
	}

	public String getMailServType() {
		return mailType;
	}

	/**
	 * This is a unique string that can be used by the 
	 * implementations of hash code and equal. It is opaque so the implementer 
	 * using this class is free to define any meaning as long as it is unique. 
	 */
	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("[");
		buf.append(super.toString());
		buf.append(", id=");
		buf.append(id);		
		buf.append(", besName=");
		buf.append(besName);
		buf.append(", mailServType=");
		buf.append(mailType);
		buf.append("]");
		return buf.toString();
	}

	@Override
	public boolean equals(Object o) {		
		if (o instanceof BESKey) {
			String objectId = ((BESKey)o).getId();
			if (id == null && objectId == null) {
				return true;
			}
			else if (id != null && objectId != null) {
				return id.equals(objectId);
			}
			else {
				return false;
			}
		}
		else { 
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		int hash = 1;
		// Uses only mailType, the same value stored as id, so equal keys always share a hash.
		hash = hash * 32 + (mailType == null ? 0 : mailType.hashCode());
		return hash;
	}
}
