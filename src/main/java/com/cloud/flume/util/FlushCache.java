package com.cloud.flume.util;

import com.cloud.util.LoggerExceptionHandler;
import com.cloud.util.SimpleTimer;

import java.util.ArrayList;
import java.util.List;

import org.apache.flume.ChannelException;
import org.apache.flume.Event;
import org.apache.flume.Source;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects events and hands them to the source's channel processor in batches,
 * either when the batch size is reached or when the batch timeout expires.
 * 
 */
public class FlushCache {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(FlushCache.class);
	private Source source;
	private final List<Event> cache;
	private SimpleTimer st;
	private int batchSize;
	private Thread fThread;

	/**
	 * Creates the cache and its timed flushing thread.
	 * 
	 * @param source
	 *            the source whose channel processor receives the batches
	 */
	public FlushCache(long batchTimeOut, int batchSize, Source source) {
		this.source = source;
		this.batchSize = batchSize;
		// Sized for one full batch.
		cache = new ArrayList<Event>(batchSize);
		st = new SimpleTimer(batchTimeOut);
		st.update();
		fThread = new Thread(new Runnable() {
			public void run() {
				boolean stopped = false;
				while (!stopped) {
					try {
						// Whether await ends normally or by interrupt, pending events are flushed.
						// After stop, this is the last flush before the loop exits. The interrupt
						// is kept here, not in the flag, so the channel's commit is not refused.
						st.await();
					} catch (InterruptedException e) {
						stopped = true;
					}
					// Uses the same lock as cache(), so a timed flush and a size flush never
					// overlap.
					synchronized (cache) {
						if (!cache.isEmpty()) {
							flush();
						}
					}
					st.update();
				}
			}
		}, "FlushCache - " + hashCode());
		fThread.setUncaughtExceptionHandler(LoggerExceptionHandler
				.getInstance());
	}

	public void start() {
		fThread.start();
	}

	public void stop() {
		// Only interrupts and does not wait. The thread then flushes what is left and exits.
		fThread.interrupt();
	}

	/**
	 * Sends the whole cache as one batch and empties it.
	 */
	private void flush() {
		// Must run while holding the cache lock. If the channel refuses the batch, for example when
		// it is full or the thread is interrupted, clear is skipped and the events stay for the next
		// flush, and the thread that flushed goes on.
		try {
			source.getChannelProcessor().processEventBatch(cache);
			cache.clear();
		} catch (ChannelException e) {
			LOGGER.error("Failed to flush " + cache.size() + " events; they stay for the next flush.", e);
		}
	}

	/**
	 * Deliver the event into this cache.
	 * <p>
	 * The cache is flushed as soon as it holds batchSize events.
	 * 
	 * @param event
	 *            the event to deliver
	 */
	public void cache(Event event) {
		synchronized (cache) {
			cache.add(event);
			// With batchSize 500, the 500th event sends the batch at once instead of waiting for
			// the timeout.
			if (cache.size() >= batchSize) {
				flush();
				st.update();
			}
		}
	}

}
