/*
 * Stand-in for the mediation framework's file raw data: labelled data for a file that can be
 * marked discarded.
 */
package com.comnitel.sm.mediation.simple.raw;

public class FileRawData extends LabelRawData {

	private static final long serialVersionUID = 1L;

	private boolean discarded;

	public void setDiscarded(boolean discarded) {
		this.discarded = discarded;
	}
}
