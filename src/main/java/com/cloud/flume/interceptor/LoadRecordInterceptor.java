/*
 * Counts the events passing through and, on a thread started by initialize, logs a LoadRecord each
 * second. Each record holds the events counted since the last tick, the running total, and CPU and
 * memory figures. intercept only bumps the counter and returns events unchanged; close interrupts
 * the thread.
 */
package com.cloud.flume.interceptor;

import com.cloud.util.ResourceUsage;
import com.google.gson.Gson;

import java.util.List;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.interceptor.Interceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadRecordInterceptor implements Interceptor {

	private final static Logger LOGGER = LoggerFactory.getLogger(LoadRecordInterceptor.class);

	private LoadRecordInterceptor() {

	}

	/**
	 * Only the counter thread reads and writes this; it holds the total seen at the previous tick.
	 */
	private long pre;
	// Written under the lock, read by the counter thread.
	private volatile long curr;
	private Thread counter;
	private Gson gson = new Gson();
	private ResourceUsage usage = new ResourceUsage();

	public void initialize() {

		pre = 0L;
		curr = 0L;
		// Logs events per second and resource usage once a second
		counter = new Thread(new Runnable() {

			public void run() {

				while (!Thread.interrupted()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// Restoring the interrupt flag lets the while test see it, so one more
						// record is logged and the thread ends.
						Thread.currentThread().interrupt();
					}
					// For example, curr 1500 and pre 1200 give 300 events in the last second, and
					// pre moves to 1500.
					long eps = curr - pre;
					pre = curr;
					LoadRecord record = new LoadRecord(eps, curr, usage.getCpuUsage(), usage.getUsedMemory(), usage.getTotalMemory());
					LOGGER.info("[LOAD_RECORD]" + gson.toJson(record));

				}
			}
		});
		counter.setName("LoadRecordInterceptor - counter");
		counter.start();

	}

	public Event intercept(Event event) {

		synchronized (this) {
			this.curr++;
		}
		return event;
	}

	public List<Event> intercept(List<Event> list) {

		synchronized (this) {
			// Each list element counts as one event; the events themselves are not inspected.
			this.curr += list.size();
		}

		return list;
	}

	public void close() {

		counter.interrupt();
	}

	public static class Builder implements Interceptor.Builder {

		public Interceptor build() {

			return new LoadRecordInterceptor();
		}

		public void configure(Context context) {

		}
	}

}
