/*
 * Stand-in for the agent runner of the monitoring module, which is not part of this project.
 * EmptySource with category agent loads this class by name. The real runner starts the agent's
 * monitoring; this one starts nothing and only logs that it was started.
 */
package com.cloud.jmx.util;

import org.slf4j.LoggerFactory;

public class AgentRunner {

	static {
		LoggerFactory.getLogger(AgentRunner.class).info("Agent runner started.");
	}
}
