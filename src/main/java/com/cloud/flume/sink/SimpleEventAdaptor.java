/*
 * Adapts a Flume event to the DocProducer's Event interface, passing its headers through and
 * decoding its body bytes with the given charset.
 */
package com.cloud.flume.sink;

import com.cloud.format.event.Event;

import java.nio.charset.Charset;
import java.util.Map;

public class SimpleEventAdaptor implements Event {

	private org.apache.flume.Event flumeEvent;
	private Charset charset;

	public SimpleEventAdaptor(org.apache.flume.Event flumeEvent, Charset charset) {

		if (flumeEvent == null)
			throw new NullPointerException();
		this.flumeEvent = flumeEvent;
		this.charset = charset;
	}

	public Map<String, String> getHeaders() {

		return flumeEvent.getHeaders();
	}

	public String getBody() {

		// The body is decoded afresh on each call; nothing is cached.
		return new String(flumeEvent.getBody(), this.charset);
	}
}
