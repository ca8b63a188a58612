/*
 * Receives calls before ProcessExitHandler waits on a process and after it exits.
 */
package com.ibm.tnsqm.mediation.beslog.process;

public interface ProcessListener {

	void processStart(Process p);
	void processFinish(Process p);

}
