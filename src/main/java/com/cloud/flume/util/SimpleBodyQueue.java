/*
 * Each line passes through unchanged as its own body. The queue holds 100, so put waits when it is
 * full and take waits when it is empty.
 */
package com.cloud.flume.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class SimpleBodyQueue implements BodyQueue {
	
	private BlockingQueue<String> resultQueue;
	
	public SimpleBodyQueue(){
		resultQueue = new ArrayBlockingQueue<String>(100);
	}

	@Override
	public void put(String body) throws InterruptedException {
		resultQueue.put(body);
	}

	@Override
	public String take() throws InterruptedException {
		return resultQueue.take();
	}

}
