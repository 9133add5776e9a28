package com.cloud.flume.util;

import java.util.Comparator;
import java.util.Map;

import org.apache.flume.Event;

/**
 * Orders flume events by their <i>timestamp</i> header. Equal timestamps
 * compare as 0, and {@code equals} always returns false.
 * <p>
 * Generally, flume event with feature <i>timestamp</i> could use this comparator to sort;
 * 
 */
public class EventComparator implements Comparator<Event> {


	@Override
	public int compare(Event e1, Event e2) {
		// The main idea is to compare the time when the event was generated.
		if(e1!=null && e2!=null && e1.getHeaders()!=null && e2.getHeaders()!=null) {
			Map<String, String> headerOfe1 = e1.getHeaders();
			Map<String, String> headerOfe2 = e2.getHeaders();
			
			// Using the header key {@code timestamp} is important.
			if(headerOfe1.containsKey("timestamp") && headerOfe2.containsKey("timestamp")) {
				String timeOfe1 = headerOfe1.get("timestamp");
				String timeOfe2 = headerOfe2.get("timestamp");
				
				// Lexicographic string comparison. Numeric timestamps order correctly only when
				// they have the same digit count; for example, "999" sorts after "1000".
				return timeOfe1.compareTo(timeOfe2);
			} else {
				throw new IllegalArgumentException("Missing the feature to compare");
			}
		} else {
			throw new IllegalArgumentException("Neigther of the elements could be null");
		}
	}
		
	
	@Override
	public boolean equals(Object e){
		return false;
	}

}
