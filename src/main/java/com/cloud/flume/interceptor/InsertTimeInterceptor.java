/*
 * Prefixes each event body with the current local time as "yyyy-MM-dd HH:mm:ss " and returns a new
 * UTF-8 event carrying the old headers. The batch form builds a fresh list that leaves out null
 * events and events with empty bodies.
 */
package com.cloud.flume.interceptor;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.event.EventBuilder;
import org.apache.flume.interceptor.Interceptor;

public class InsertTimeInterceptor implements Interceptor {

	private SimpleDateFormat format;

	public InsertTimeInterceptor() {
		format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	public void initialize() {

	}

	public Event intercept(Event event) {

		String time = format.format(new Date());
		// The body is decoded and re-encoded as UTF-8, so bytes that are not valid UTF-8 come out
		// as replacement characters.
		String body = new StringBuilder(new String(event.getBody(), Charset.forName("utf-8"))).insert(0, time + " ").toString();
		return EventBuilder.withBody(body, Charset.forName("utf-8"), event.getHeaders());
	}

	public List<Event> intercept(List<Event> events) {

		List<Event> newEvents = new ArrayList<Event>();
		for (Event event : events) {
			if (event != null && !new String(event.getBody()).isEmpty())
				newEvents.add(intercept(event));
		}

		return newEvents;
	}

	public void close() {

	}

	public static class Builder implements Interceptor.Builder {

		public Interceptor build() {

			return new InsertTimeInterceptor();
		}

		public void configure(Context context) {

		}

	}

}
