package com.cloud.util;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

/**
 * CPU load and heap use of this JVM.
 */
public class ResourceUsage {

	private final OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

	/**
	 * The process's recent CPU load, from 0.0 to 1.0; negative when the platform cannot tell.
	 */
	public double getCpuUsage() {
		return os.getProcessCpuLoad();
	}

	public long getUsedMemory() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.totalMemory() - runtime.freeMemory();
	}

	public long getTotalMemory() {
		return Runtime.getRuntime().totalMemory();
	}
}
