/*
 * Five named constants; no behaviour is attached to them in this code.
 */
package com.ibm.tnsqm.mediation.beslog.generic;

public enum Acronym {
	MAGT, 
	
	DISP,
	
	ROUT, 
	
	POLC,
	
	SRP
}
