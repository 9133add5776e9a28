package com.cloud.format.event;

import java.util.Map;

/**
 * An event as DocProducer takes it: headers and a text body.
 */
public interface Event {

	Map<String, String> getHeaders();

	String getBody();
}
