/*
 * Checks that EventComparator orders Flume events by their timestamp header, giving 0 for equal
 * stamps, and throws IllegalArgumentException when an event lacks the header or is null.
 */
package com.cloud.flume.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.flume.Event;
import org.apache.flume.event.EventBuilder;
import org.junit.Test;

public class EventComparatorTest {

	private static Event event(String timestamp) {
		// The body repeats the timestamp so the sorted order can be read from the bodies.
		return EventBuilder.withBody(timestamp.getBytes(), Collections.singletonMap("timestamp", timestamp));
	}

	@Test
	public void sortsByTheTimestampHeader() {
		List<Event> events = new ArrayList<Event>(asList(event("1003"), event("1001"), event("1002")));
		// Sorting input given as 1003, 1001, 1002 must yield 1001, 1002, 1003.
		Collections.sort(events, new EventComparator());
		assertEquals("1001", new String(events.get(0).getBody()));
		assertEquals("1002", new String(events.get(1).getBody()));
		assertEquals("1003", new String(events.get(2).getBody()));
		assertEquals(0, new EventComparator().compare(event("1001"), event("1001")));
	}

	@Test
	public void aMissingHeaderOrEventIsRejected() {
		// The second event of each pair either has no headers at all or is null.
		Event[][] pairs = { { event("1"), EventBuilder.withBody(new byte[0]) }, { event("1"), null } };
		for (Event[] pair : pairs) {
			try {
				new EventComparator().compare(pair[0], pair[1]);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
