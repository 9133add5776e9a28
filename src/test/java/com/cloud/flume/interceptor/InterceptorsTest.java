/*
 * Tests three Flume interceptors, each configured through its Builder, initialised and fed
 * hand-made events. HeaderInterceptor fills logtype, source, hostname and a nanosecond timestamp
 * only where an event lacks them, and in smart mode takes the time from the body;
 * InsertTimeInterceptor prefixes a date-time and drops null and empty events;
 * LoadRecordInterceptor logs a per-second count and ends its counter thread on close.
 */
package com.cloud.flume.interceptor;

import static com.cloud.flume.TestSupport.context;
import static com.cloud.flume.TestSupport.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.event.EventBuilder;
import org.apache.flume.interceptor.Interceptor;
import org.junit.Test;

public class InterceptorsTest {

	/**
	 * Configure, build, then initialize: the interceptor is returned ready to intercept.
	 */
	private static Interceptor build(Interceptor.Builder builder, Context context) {
		builder.configure(context);
		Interceptor interceptor = builder.build();
		interceptor.initialize();
		return interceptor;
	}

	/**
	 * Headers are given as alternating keys and values, e.g. event("x", "k", "v") gives {k=v}.
	 */
	private static Event event(String body, String... headers) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < headers.length; i += 2) {
			map.put(headers[i], headers[i + 1]);
		}
		return EventBuilder.withBody(body.getBytes(), map);
	}

	/**
	 * The timestamp header is in nanoseconds, so both millisecond bounds are scaled by 1000000;
	 * e.g. before = 1000 ms gives a lower bound of 1000000000 ns.
	 */
	private static void assertNow(long before, Event event) {
		long nanos = Long.parseLong(event.getHeaders().get("timestamp"));
		assertTrue(nanos >= before * 1000000 && nanos <= System.currentTimeMillis() * 1000000);
	}

	@Test
	public void headerInterceptorFillsOnlyMissingHeaders() {
		Interceptor interceptor = build(new HeaderInterceptor.Builder(), context("sourcetypemap",
				"{\"source\":{\"web\":[\"nginx\",\"apache\"]}}", "sourcetype", "plain", "source", "src", "hostname", "h1"));
		long before = System.currentTimeMillis();
		// "apache" is listed under "web" in sourcetypemap, so logtype becomes web while the
		// event's own source header is kept and the missing hostname comes from the config.
		Map<String, String> mapped = interceptor.intercept(event("x", "source", "apache")).getHeaders();
		assertEquals("web", mapped.get("logtype"));
		assertEquals("apache", mapped.get("source"));
		assertEquals("h1", mapped.get("hostname"));
		// With no headers, logtype falls back to sourcetype "plain" and source to the configured
		// "src"; outside smart mode the date in the body is ignored and the current time is used.
		Event fresh = interceptor.intercept(event("2016-03-04T05:06:07+08:00 x"));
		assertEquals("plain", fresh.getHeaders().get("logtype"));
		assertEquals("src", fresh.getHeaders().get("source"));
		assertNow(before, fresh);
		// Headers the event already carries win over the configured ones, even a timestamp as odd
		// as "7".
		Map<String, String> own = interceptor.intercept(event("x", "logtype", "mine", "hostname", "h2", "timestamp", "7")).getHeaders();
		assertEquals("mine", own.get("logtype"));
		assertEquals("h2", own.get("hostname"));
		assertEquals("7", own.get("timestamp"));
	}

	@Test
	public void smartTimestampIsFoundInTheBody() {
		Interceptor interceptor = build(new HeaderInterceptor.Builder(), context("timestamp-mode", "smart"));
		Event timed = interceptor.intercept(event("GET / 2016-03-04T05:06:07+08:00 200"));
		// The body's ISO time comes out as that instant in nanoseconds since the epoch, the same
		// value CellsTest expects for it.
		assertEquals("1457039167000000000", timed.getHeaders().get("timestamp"));
		long before = System.currentTimeMillis();
		// Without a time in the body, smart mode falls back to the current time.
		assertNow(before, interceptor.intercept(event("no time in here")));
	}

	@Test
	public void insertTimeInterceptorPrefixesTheTimeAndDropsEmptyEvents() {
		Interceptor interceptor = build(new InsertTimeInterceptor.Builder(), context());
		// Of four inputs the null and the empty-body event are dropped, leaving two in their
		// original order.
		List<Event> events = interceptor.intercept(Arrays.asList(event("a", "k", "v"), null, event(""), event("b")));
		assertEquals(2, events.size());
		// The prefix is a date and time to the second and a space; the event's headers are kept.
		assertTrue(new String(events.get(0).getBody()).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d a"));
		assertEquals("v", events.get(0).getHeaders().get("k"));
		assertTrue(new String(events.get(1).getBody()).endsWith(" b"));
	}

	@Test
	public void loadRecordInterceptorLogsTheCountEachSecond() throws Exception {
		String log = log(() -> {
			Interceptor interceptor = build(new LoadRecordInterceptor.Builder(), context());
			interceptor.intercept(event("a"));
			interceptor.intercept(Arrays.asList(event("b"), event("c")));
			// Sleeping past a full second lets at least one record be logged; the expected speed
			// and total of 3 count the single call and the list call together.
			Thread.sleep(1500);
			interceptor.close();
			// Gives the counter thread time to end after close before the thread check below.
			Thread.sleep(200);
		});
		assertTrue(log, log.contains("[LOAD_RECORD]{\"eventSpeed\":3,\"eventTotal\":3,"));
		// The counter thread is found by name, so its absence shows close stopped it.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			assertFalse(thread.getName().equals("LoadRecordInterceptor - counter"));
		}
	}
}
