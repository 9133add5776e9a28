/*
 * Immutable snapshot of event throughput and CPU and memory use, stamped with its creation time in
 * milliseconds; LoadRecordInterceptor logs one as JSON every second.
 */
package com.cloud.flume.interceptor;

import java.io.Serializable;
import java.util.Objects;

public final class LoadRecord implements Serializable {

	public final long eventSpeed, eventTotal;
	public final double cpuUsage;
	public final long memUsed, memTotal, timestamp;

	public LoadRecord(long eventSpeed, long eventTotal, double cpuUsage, long memUsed, long memTotal) {
		this.eventSpeed = eventSpeed;
		this.eventTotal = eventTotal;
		this.cpuUsage = cpuUsage;
		this.memUsed = memUsed;
		this.memTotal = memTotal;
		// timestamp is set here but left out of toString, equals and hashCode, so two records with
		// the same figures taken at different times compare equal.
		timestamp = System.currentTimeMillis();
	}

	@Override
	public String toString() {
		return "LoadRecord{" +
				"eventSpeed=" + eventSpeed +
				", eventTotal=" + eventTotal +
				", cpuUsage=" + cpuUsage +
				", memUsed=" + memUsed +
				", memTotal=" + memTotal +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		LoadRecord that = (LoadRecord) o;
		// Objects.equals boxes each value, so cpuUsage is compared by Double.equals: NaN equals
		// NaN, while 0.0 and -0.0 differ.
		return Objects.equals(eventSpeed, that.eventSpeed) &&
				Objects.equals(eventTotal, that.eventTotal) &&
				Objects.equals(cpuUsage, that.cpuUsage) &&
				Objects.equals(memUsed, that.memUsed) &&
				Objects.equals(memTotal, that.memTotal);
	}

	@Override
	public int hashCode() {

		return Objects.hash(eventSpeed, eventTotal, cpuUsage, memUsed, memTotal);
	}
}
