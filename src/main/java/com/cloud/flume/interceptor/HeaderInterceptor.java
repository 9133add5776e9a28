/*
 * Fills in missing Flume event headers for log type, timestamp, source and hostname, and never
 * overwrites a header that is already present. The Builder reads the agent context, and the
 * constructor turns the optional JSON log-type rule into a lookup map once. For each event,
 * intercept takes the log type from the first configured header the event carries, or else from
 * the default. It then sets a timestamp that is either found in the body text or taken from the
 * clock.
 */
package com.cloud.flume.interceptor;

import com.cloud.flume.util.smart.Cell;
import com.cloud.flume.util.smart.DataPack;
import com.cloud.flume.util.smart.cell.TimeStampConverter;
import com.cloud.flume.util.smart.cell.TimeStampSelector;
import com.google.gson.Gson;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.interceptor.Interceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeaderInterceptor implements Interceptor {

	private String source, logType, logTypeMappingRule, hostname;
	private Map<String, Map<String, String>> logTypeMap;
	private final static Logger LOGGER = LoggerFactory.getLogger(HeaderInterceptor.class);

	private Cell tsSeeker;
	private boolean enableSmartTS;
	private DataPack dp;
	private Gson gson;

	private HeaderInterceptor(Builder builder) {

		this.source = builder.source;
		this.logType = builder.logType;
		this.logTypeMappingRule = builder.logTypeMappingRule;
		this.hostname = builder.hostname;
		// Any mode other than "smart", including the default "auto", stamps events with the
		// current clock time.
		this.enableSmartTS = builder.timestampMode.equals("smart");
		this.gson = new Gson();
		if (this.logTypeMappingRule != null) {
			this.createLogTypeMap();
		}
	}

	@Override
	public void initialize() {

	}

	// Inverts the rule {headerKey: {logType: [headerValues]}} into {headerKey: {headerValue: logType}}
	private void createLogTypeMap() {
		logTypeMap = new HashMap<String, Map<String, String>>();
		// Gson parses the rule into nested maps and lists, so every listed header value must be a
		// JSON string for the casts to hold. For example, {"path":{"nginx":["a.log","b.log"]}}
		// becomes {"path":{"a.log":"nginx","b.log":"nginx"}}. A value listed under two log types
		// keeps whichever is put last.
		Map m = gson.fromJson(logTypeMappingRule, Map.class);
		for (Object aboutKey : m.keySet()) {
			Map<String, String> reversedInnerMap = new HashMap<String, String>();
			logTypeMap.put((String) aboutKey, reversedInnerMap);
			Map allLogTypes = (Map) m.get(aboutKey);
			for (Object logType : allLogTypes.keySet()) {
				List aboutValues = (List) allLogTypes.get(logType);
				for (Object aboutValue : aboutValues) {
					reversedInnerMap.put((String) aboutValue, (String) logType);
				}
			}
		}
	}

	@Override
	public Event intercept(Event event) {

		Map<String, String> headers = event.getHeaders();
		if (!headers.containsKey("logtype")) {
			String mappedType = null;
			// logTypeMap is a HashMap, so its keys are tried in no fixed order. The loop stops at
			// the first header key the event carries, even when that header's value has no
			// mapping; the default log type is then used.
			if (logTypeMappingRule != null)
				for (Map.Entry<String, Map<String, String>> entry : logTypeMap.entrySet()) {
					String value = headers.get(entry.getKey());
					if (value != null) {
						mappedType = entry.getValue().get(value);
						break;
					}
				}
			if (mappedType != null)
				headers.put("logtype", mappedType);
			else
				headers.put("logtype", this.logType);
		}

		if (!headers.containsKey("timestamp")) {
			if (enableSmartTS) {

				// The selector chain and its DataPack are built on the first smart-mode event and
				// reused for every later one.
				if (tsSeeker == null) {
					tsSeeker = new TimeStampSelector(1000, 20);
					tsSeeker.linkTo(new TimeStampConverter());
				}
				if (dp == null)
					dp = new DataPack();

				try {
					tsSeeker.analyse(new String(event.getBody(), "utf-8"), dp);
				} catch (Exception e) {
					LOGGER.error("Failed to seek timestamp, exception follows.", e);
				}
				String timestamp;

				// Only a first entry named "_time" counts as a found timestamp. Clearing the list
				// afterwards keeps this value from being read again for the next event.
				if (!dp.getFVList().isEmpty() && dp.getFVList().get(0).field.equals("_time")) {
					timestamp = dp.getFVList().get(0).value;
					dp.getFVList().clear();

				} else {
					LOGGER.warn("Unable to find any timestamp, use current instead: " + new String(event.getBody()));
					// Appending six zeros multiplies the millisecond clock by a million, giving
					// nanoseconds; for example, 1234 becomes "1234000000".
					timestamp = String.valueOf(System.currentTimeMillis()) + "000000";
				}
				headers.put("timestamp", timestamp);

			} else {
				String timestamp = String.valueOf(System.currentTimeMillis()) + "000000";
				headers.put("timestamp", timestamp);
			}
		}
		if (!headers.containsKey("tspos")) {
		}
		if (!headers.containsKey("source") && this.source != null) {
			headers.put("source", this.source);
		}

		if (!headers.containsKey("hostname") && this.hostname != null) {
			headers.put("hostname", this.hostname);
		}

		return event;
	}

	@Override
	public List<Event> intercept(List<Event> list) {

		for (Event e : list) {
			intercept(e);
		}
		return list;
	}

	@Override
	public void close() {

	}

	public static class Builder implements Interceptor.Builder {

		private String source, logType, logTypeMappingRule, timestampMode, hostname;

		@Override
		public Interceptor build() {
			return new HeaderInterceptor(this);
		}

		@Override
		public void configure(Context context) {
			String localHostName = null;
			try {
				// getHostAddress yields the local address as text, not a name. If the lookup
				// fails, the value stays null and no hostname header is added unless one is
				// configured.
				localHostName = Inet4Address.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				LOGGER.error("Failed to get hostname, exception follows.", e);
			}
			this.timestampMode = context.getString("timestamp-mode", "auto");
			this.logType = context.getString("sourcetype", "unknown-logtype");
			this.logTypeMappingRule = context.getString("sourcetypemap", null);
			this.source = context.getString("source", "unknown-source");
			this.hostname = context.getString("hostname", localHostName);

		}

	}

}
