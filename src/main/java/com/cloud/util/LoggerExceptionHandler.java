package com.cloud.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One shared handler that logs an exception that ended a thread, with the thread's name.
 */
public class LoggerExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(LoggerExceptionHandler.class);
	private static final LoggerExceptionHandler INSTANCE = new LoggerExceptionHandler();

	private LoggerExceptionHandler() {
	}

	public static LoggerExceptionHandler getInstance() {
		return INSTANCE;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		LOGGER.error("Thread " + t.getName() + " ended by an uncaught exception.", e);
	}
}
