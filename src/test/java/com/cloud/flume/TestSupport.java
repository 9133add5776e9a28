/*
 * Helpers the plug-in tests share: a Flume Context built from key/value pairs, a started memory
 * channel with a processor that feeds it, polling a channel for events until a deadline, reading
 * bodies back as strings, finding a free port, and capturing what is written to System.err while
 * an action runs. Tests hand processor(channel) to a source and then drain that same channel with
 * take, so one channel joins the plug-in under test to the assertions.
 */
package com.cloud.flume;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.flume.Channel;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.Transaction;
import org.apache.flume.channel.ChannelProcessor;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.channel.ReplicatingChannelSelector;
import org.apache.flume.conf.Configurables;

/** Channels, ports and log capture, as the tests join the plug-ins to Flume. */
public final class TestSupport {

	/**
	 * Unlike Runnable, run may throw checked exceptions, so log can wrap source::start or a lambda
	 * that sleeps.
	 */
	public interface Action {
		void run() throws Exception;
	}

	public static Context context(String... keyValues) {
		Context context = new Context();
		// Arguments are read as key, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key, and an empty call gives an empty
		// Context.
		for (int i = 0; i < keyValues.length; i += 2) {
			context.put(keyValues[i], keyValues[i + 1]);
		}
		return context;
	}

	public static MemoryChannel channel() {
		MemoryChannel channel = new MemoryChannel();
		// A capacity of 1000 holds every event any of these tests puts; keep-alive 0 means a put
		// or take does not wait for room or for events.
		Configurables.configure(channel, context("capacity", "1000", "transactionCapacity", "1000", "keep-alive", "0"));
		channel.start();
		return channel;
	}

	public static ChannelProcessor processor(Channel channel) {
		ReplicatingChannelSelector selector = new ReplicatingChannelSelector();
		selector.setChannels(Collections.singletonList(channel));
		return new ChannelProcessor(selector);
	}

	/** Takes events until n are taken or timeoutMillis have passed. */
	public static List<Event> take(Channel channel, int n, long timeoutMillis) throws InterruptedException {
		List<Event> events = new ArrayList<Event>();
		long end = System.currentTimeMillis() + timeoutMillis;
		// Each pass takes at most one event in its own transaction; on timeout fewer than n come
		// back, and callers assert on the list, so a short list fails as an unequal value rather
		// than an exception.
		while (events.size() < n && System.currentTimeMillis() < end) {
			Transaction tx = channel.getTransaction();
			tx.begin();
			Event event = channel.take();
			tx.commit();
			tx.close();
			if (event != null) {
				events.add(event);
			} else {
				// An empty channel is polled again after 20 ms rather than in a tight loop.
				Thread.sleep(20);
			}
		}
		return events;
	}

	public static List<String> bodies(List<Event> events) {
		List<String> bodies = new ArrayList<String>();
		for (Event event : events) {
			// Bodies are decoded with the platform default charset, matching how the tests encode
			// them with getBytes().
			bodies.add(new String(event.getBody()));
		}
		return bodies;
	}

	public static int freePort() throws IOException {
		// Port 0 lets the OS pick a free port; the socket closes on return so the caller can bind
		// that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** What the plug-ins log while the action runs: slf4j-simple writes to System.err. */
	public static String log(Action action) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Every thread's output to System.err is captured, not only the caller's; finally restores
		// the old stream even when the action throws.
		System.setErr(new PrintStream(out, true));
		try {
			action.run();
		} finally {
			System.setErr(err);
		}
		return out.toString();
	}
}
