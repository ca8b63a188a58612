/*
 * Stand-in for the mediation framework's labelled raw data: an id, a URL, the time interval the
 * data covers and its last modification time; ordered by interval, then id.
 */
package com.comnitel.sm.mediation.simple.raw;

import com.comnitel.sm.mediation.spi.TimeInterval;
import com.comnitel.sm.mediation.spi.raw.RawData;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;

public class LabelRawData implements RawData, Comparable<LabelRawData>, Serializable {

	private static final long serialVersionUID = 1L;

	protected String id;
	protected URL url;
	protected TimeInterval timeInterval;
	protected Date lastModificationTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public URL getURL() {
		return url;
	}

	public void setURL(URL url) {
		this.url = url;
	}

	public TimeInterval getLocalTimeInterval() {
		return timeInterval;
	}

	public void setTimeInterval(TimeInterval timeInterval) {
		this.timeInterval = timeInterval;
	}

	public Date getLastModificationTime() {
		return lastModificationTime;
	}

	public void setLastModificationTime(Date lastModificationTime) {
		this.lastModificationTime = lastModificationTime;
	}

	public int compareTo(LabelRawData that) {
		int rc = timeInterval.compareTo(that.getLocalTimeInterval());
		if (rc != 0) {
			return rc;
		}
		return String.valueOf(id).compareTo(String.valueOf(that.getId()));
	}

	public String toString() {
		return "[id=" + id + ", url=" + url + ", interval=" + timeInterval + "]";
	}
}
