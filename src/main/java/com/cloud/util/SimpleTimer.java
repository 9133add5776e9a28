package com.cloud.util;

/**
 * A period that update restarts: await blocks until timeoutMillis have passed since the latest
 * update, so an update made while another thread waits pushes the end back.
 */
public class SimpleTimer {

	private final long timeoutMillis;
	private long end;

	public SimpleTimer(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	public synchronized void update() {
		end = System.currentTimeMillis() + timeoutMillis;
	}

	public synchronized void await() throws InterruptedException {
		long left;
		while ((left = end - System.currentTimeMillis()) > 0) {
			wait(left);
		}
	}
}
