/*
 * Stand-in for the mediation framework's sorter stage: collects the data of a round and, at
 * noMoreData, passes it on in compareTo order.
 */
package com.comnitel.sm.mediation.simple.ext;

import com.comnitel.sm.mediation.simple.raw.LabelRawData;
import com.comnitel.sm.mediation.simple.spi.CollectorModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TimeStampSorter extends CollectorModule {

	private final List<LabelRawData> collected = new ArrayList<LabelRawData>();

	public boolean newData(LabelRawData rawData) {
		collected.add(rawData);
		return true;
	}

	public boolean noMoreData() {
		Collections.sort(collected);
		for (LabelRawData rawData : collected) {
			next.newData(rawData);
		}
		collected.clear();
		return next.noMoreData();
	}

	public void reset() {
		collected.clear();
		super.reset();
	}
}
