/*
 * Stand-in for the mediation framework's collector module: one stage of a chain. By default
 * every call is passed on to the next stage.
 */
package com.comnitel.sm.mediation.simple.spi;

import com.comnitel.sm.mediation.simple.raw.LabelRawData;
import com.comnitel.sm.mediation.spi.ConfigurationItem;

public class CollectorModule {

	protected CollectorModule next;

	public void setNext(CollectorModule next) {
		this.next = next;
	}

	public boolean newData(LabelRawData rawData) {
		return next == null || next.newData(rawData);
	}

	public boolean noMoreData() {
		return next == null || next.noMoreData();
	}

	public void commit() {
		if (next != null) {
			next.commit();
		}
	}

	public void reset() {
		if (next != null) {
			next.reset();
		}
	}

	/** Tells every later stage of the chain about module. */
	public void updateModuleReferences(CollectorModule module) {
		if (next != null) {
			next.updateModuleReferences(module);
		}
	}

	public void setCollectorConfig(ConfigurationItem cfg) {
	}

	public void setDataSourceConfig(ConfigurationItem cfg) {
	}
}
