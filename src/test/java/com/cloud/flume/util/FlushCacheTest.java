/*
 * Tests FlushCache, which gathers events and hands them to a source's channel processor: after its
 * timeout, at once when a batch fills, on stop, and again after the channel refused a flush,
 * including a stop that comes while a flush is waiting.
 */
package com.cloud.flume.util;

import static com.cloud.flume.TestSupport.bodies;
import static com.cloud.flume.TestSupport.channel;
import static com.cloud.flume.TestSupport.context;
import static com.cloud.flume.TestSupport.processor;
import static com.cloud.flume.TestSupport.take;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.conf.Configurables;
import org.apache.flume.event.EventBuilder;
import org.apache.flume.source.AbstractSource;
import org.junit.Test;

public class FlushCacheTest {

	/** A started cache that flushes into the channel. */
	private static FlushCache started(long batchTimeOut, int batchSize, MemoryChannel channel) {
		// An empty source subclass serves only to carry the channel processor the cache flushes
		// through.
		AbstractSource source = new AbstractSource() {
		};
		source.setChannelProcessor(processor(channel));
		FlushCache cache = new FlushCache(batchTimeOut, batchSize, source);
		cache.start();
		return cache;
	}

	@Test
	public void flushesAfterTheTimeoutAndAtOnceAtBatchSize() throws Exception {
		MemoryChannel channel = channel();
		FlushCache cache = started(500, 3, channel);
		Thread.sleep(100);

		long start = System.currentTimeMillis();
		cache.cache(EventBuilder.withBody("a".getBytes()));
		// Nothing arrives within 200 ms, well under the 500 ms timeout, so a lone event waits for
		// the timeout.
		assertEquals(0, take(channel, 1, 200).size());
		assertEquals(asList("a"), bodies(take(channel, 1, 2000)));
		// The bound of 350 ms rather than 500 leaves a margin while still showing the event was
		// held back.
		assertTrue(System.currentTimeMillis() - start >= 350);

		cache.cache(EventBuilder.withBody("b".getBytes()));
		cache.cache(EventBuilder.withBody("c".getBytes()));
		cache.cache(EventBuilder.withBody("d".getBytes()));
		// The third event fills the batch of 3, so all arrive within 50 ms, far under the timeout.
		assertEquals(asList("b", "c", "d"), bodies(take(channel, 3, 50)));
		cache.stop();
	}

	@Test
	public void stopFlushesTheCachedEvents() throws Exception {
		MemoryChannel channel = channel();
		// A 60 s timeout and room for 10 leave stop as the only thing that can flush these two.
		FlushCache cache = started(60000, 10, channel);
		cache.cache(EventBuilder.withBody("a".getBytes()));
		cache.cache(EventBuilder.withBody("b".getBytes()));
		cache.stop();
		assertEquals(asList("a", "b"), bodies(take(channel, 2, 2000)));
	}

	@Test
	public void aRefusedFlushIsRetriedAndAStopDuringAFlushStillFlushes() throws Exception {
		// room for one event; a commit waits up to a second for room
		MemoryChannel channel = new MemoryChannel();
		// Capacity 1, already taken by x below, so a flush cannot commit until x is taken.
		Configurables.configure(channel, context("capacity", "1", "transactionCapacity", "1", "keep-alive", "1"));
		channel.start();
		processor(channel).processEvent(EventBuilder.withBody("x".getBytes()));
		FlushCache cache = started(100, 10, channel);
		cache.cache(EventBuilder.withBody("a".getBytes()));
		// the first flush waits a second, then fails
		Thread.sleep(1600);
		assertEquals(asList("x", "a"), bodies(take(channel, 2, 2000)));

		processor(channel).processEvent(EventBuilder.withBody("y".getBytes()));
		cache.cache(EventBuilder.withBody("b".getBytes()));
		// y fills the channel again, so the flush of b is still waiting for room when stop is
		// called; stop still delivers b once y is taken.
		Thread.sleep(400);
		cache.stop();
		assertEquals(asList("y", "b"), bodies(take(channel, 2, 2000)));
	}
}
