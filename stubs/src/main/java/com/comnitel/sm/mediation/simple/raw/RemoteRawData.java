/*
 * Stand-in for the mediation framework's remote raw data: the name of a file on a remote host.
 */
package com.comnitel.sm.mediation.simple.raw;

public class RemoteRawData extends LabelRawData {

	private static final long serialVersionUID = 1L;
}
