/*
 * Stand-in for the mediation framework's pipe: receives the rows of a relation between open and
 * close. The other calls of the framework's pipes have no work to do here.
 */
package com.comnitel.sm.mediation.spi.pipe;

import com.comnitel.sm.mediation.bl.call.BLCallable;
import com.comnitel.sm.mediation.spi.raw.RawData;

public interface Pipe {

	void open();

	void process(Object[] row);

	void close();

	default void newData(RawData rawData) {
	}

	default void noMoreData() {
	}

	default String[] getProcessCallArguments() {
		return new String[0];
	}

	default BLCallable initialisationComplete() {
		return null;
	}

	default BLCallable instance(String id) {
		return null;
	}
}
