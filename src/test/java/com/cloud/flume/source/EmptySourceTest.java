/*
 * Checks that EmptySource with category "agent" starts the agent runner and not the collector one,
 * judged by what it logs during start, and that configure without a category throws
 * IllegalArgumentException.
 */
package com.cloud.flume.source;

import static com.cloud.flume.TestSupport.channel;
import static com.cloud.flume.TestSupport.context;
import static com.cloud.flume.TestSupport.log;
import static com.cloud.flume.TestSupport.processor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmptySourceTest {

	@Test
	public void categoryAgentStartsTheAgentRunner() throws Exception {
		EmptySource source = new EmptySource();
		source.configure(context("category", "agent"));
		source.setChannelProcessor(processor(channel()));
		// Only start runs inside log, so output from stop is not in the captured text.
		String log = log(source::start);
		source.stop();
		assertTrue(log, log.contains("Agent runner started."));
		assertFalse(log, log.contains("Collector runner"));
		// A class that failed to load may only be logged, not thrown, so the log is searched for
		// it too.
		assertFalse(log, log.contains("ClassNotFoundException"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void configureWithoutCategoryFails() {
		new EmptySource().configure(context());
	}
}
