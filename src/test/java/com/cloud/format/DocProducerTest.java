/*
 * Tests how DocProducer groups pushed events into JSON docs and hands each closed doc to a
 * MsgWriter. Each test builds a producer with limits on event count, UTF-8 bytes, time range and
 * lifespan, then pushes events, calls start before the first push and stop after the last, and
 * checks the docs collected in a shared list.
 */
package com.cloud.format;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cloud.flume.sink.SimpleEventAdaptor;
import com.cloud.format.io.MsgWriter;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.flume.event.EventBuilder;
import org.junit.Test;

public class DocProducerTest {

	/**
	 * The test thread reads this list while the producer's writer may add to it from elsewhere, as
	 * the lifespan test shows a doc written with no further call, so a thread-safe list is used.
	 */
	private final List<String> docs = new CopyOnWriteArrayList<String>();
	private final MsgWriter collect = docs::add;

	/**
	 * A null timestamp leaves the headers empty; otherwise the timestamp header is in nanoseconds,
	 * so 1000000001000000000 is one second after 1000000000000000000.
	 */
	private static SimpleEventAdaptor event(String body, String timestampNanos) {
		Map<String, String> headers = timestampNanos == null ? new HashMap<String, String>()
				: Collections.singletonMap("timestamp", timestampNanos);
		return new SimpleEventAdaptor(EventBuilder.withBody(body, StandardCharsets.UTF_8, headers), StandardCharsets.UTF_8);
	}

	/** The bodies of each doc written so far. */
	@SuppressWarnings("unchecked")
	private List<List<String>> bodies() {
		List<List<String>> result = new ArrayList<List<String>>();
		for (String doc : docs) {
			List<String> bodies = new ArrayList<String>();
			// Each doc is a JSON object whose "events" array holds objects with a string "body".
			for (Map<String, Object> e : (List<Map<String, Object>>) new Gson().fromJson(doc, Map.class).get("events")) {
				bodies.add((String) e.get("body"));
			}
			result.add(bodies);
		}
		return result;
	}

	private void awaitDocs(int n) throws InterruptedException {
		// Polls at most 200 times 10 ms, about two seconds, and returns quietly if fewer docs
		// arrive, leaving the failure to the assertions.
		for (int i = 0; i < 200 && docs.size() < n; i++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void capacityClosesTheDocAndStopWritesTheOpenOne() throws Exception {
		DocProducer producer = new DocProducer(2, 1 << 20, 60000, 60000, 10, collect);
		producer.start();
		producer.push(event("a", "1000000000000000000"));
		producer.push(event("b", "1000000000000000000"));
		producer.push(event("c", "1000000000000000000"));
		awaitDocs(1);
		assertEquals("{\"events\":[{\"headers\":{\"timestamp\":\"1000000000000000000\"},\"body\":\"a\"},"
				+ "{\"headers\":{\"timestamp\":\"1000000000000000000\"},\"body\":\"b\"}]}", docs.get(0));
		assertEquals(1, docs.size());
		producer.stop();
		assertEquals(asList(asList("a", "b"), asList("c")), bodies());
	}

	@Test
	public void byteCapacityCountsUtf8Bytes() throws Exception {
		// Trace: "a" is 1 byte and "éé" 4 UTF-8 bytes, totalling 5, which fits; "b" would make 6,
		// so it starts a second doc.
		DocProducer producer = new DocProducer(100, 5, 60000, 60000, 10, collect);
		producer.start();
		producer.push(event("a", null));
		producer.push(event("\u00e9\u00e9", null));
		producer.push(event("b", null));
		producer.stop();
		assertEquals(asList(asList("a", "\u00e9\u00e9"), asList("b")), bodies());
	}

	@Test
	public void timeRangeFromTheFirstEventOfTheDoc() throws Exception {
		// b lies 1000 ms after a and stays; c lies 1001 ms after a and opens a new doc.
		DocProducer producer = new DocProducer(100, 1 << 20, 1000, 60000, 10, collect);
		producer.start();
		producer.push(event("a", "1000000000000000000"));
		producer.push(event("b", "1000000001000000000"));
		producer.push(event("c", "1000000001001000000"));
		// without a timestamp, the time it was pushed: far from c's
		producer.push(event("d", null));
		producer.stop();
		assertEquals(asList(asList("a", "b"), asList("c"), asList("d")), bodies());
	}

	@Test
	public void lifespanClosesTheDocWithoutFurtherEvents() throws Exception {
		DocProducer producer = new DocProducer(100, 1 << 20, 60000, 300, 10, collect);
		producer.start();
		long start = System.currentTimeMillis();
		producer.push(event("a", null));
		awaitDocs(1);
		// Allows 10 ms below the 300 ms lifespan.
		assertTrue(System.currentTimeMillis() - start >= 290);
		assertEquals(asList(asList("a")), bodies());
		producer.stop();
		// The doc closed by its lifespan is not written again on stop.
		assertEquals(1, docs.size());
	}

	@Test
	public void aWriterErrorComesOutOfStop() throws Exception {
		DocProducer producer = new DocProducer(100, 1 << 20, 60000, 60000, 10, msg -> {
			throw new IOException("down");
		});
		producer.start();
		producer.push(event("a", null));
		try {
			producer.stop();
			fail();
		} catch (IOException e) {
			assertEquals("down", e.getMessage());
		}
	}
}
