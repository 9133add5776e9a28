/*
 * Stand-in for the collector runner of the monitoring module, which is not part of this project.
 * EmptySource with category collector loads this class by name. The real runner starts the collector's
 * monitoring; this one starts nothing and only logs that it was started.
 */
package com.cloud.jmx.util;

import org.slf4j.LoggerFactory;

public class CollectorRunner {

	static {
		LoggerFactory.getLogger(CollectorRunner.class).info("Collector runner started.");
	}
}
