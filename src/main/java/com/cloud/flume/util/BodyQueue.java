/*
 * Passes line bodies between threads. Both calls can block and can be interrupted.
 */
package com.cloud.flume.util;

public interface BodyQueue {
	void put(String body) throws InterruptedException;
	String take() throws InterruptedException;
}
