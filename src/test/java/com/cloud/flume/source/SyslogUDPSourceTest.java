/*
 * Sends syslog lines as UDP datagrams from a local socket to a SyslogUDPSource on a free port and
 * reads the events back from a memory channel, with the unwrap setting off and on.
 */
package com.cloud.flume.source;

import static com.cloud.flume.TestSupport.bodies;
import static com.cloud.flume.TestSupport.channel;
import static com.cloud.flume.TestSupport.context;
import static com.cloud.flume.TestSupport.freePort;
import static com.cloud.flume.TestSupport.processor;
import static com.cloud.flume.TestSupport.take;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

import org.apache.flume.Event;
import org.apache.flume.channel.MemoryChannel;
import org.junit.Test;

public class SyslogUDPSourceTest {

	private static final String MESSAGE = "<13>Jun  8 13:48:10 host app: hello";

	/**
	 * Each call builds its own channel and source and stops the source once take returns, waiting
	 * up to 3 s for one event per message sent.
	 */
	private static List<Event> receive(boolean unwrap, String... messages) throws Exception {
		MemoryChannel channel = channel();
		int port = freePort();
		SyslogUDPSource source = new SyslogUDPSource();
		source.configure(context("port", "" + port, "batch-timeout", "100", "unwrap", "" + unwrap));
		source.setChannelProcessor(processor(channel));
		source.start();
		try (DatagramSocket socket = new DatagramSocket()) {
			for (String message : messages) {
				// Encoded with the platform charset, the same one new String uses when the tests
				// read bodies back.
				byte[] data = message.getBytes();
				socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
			}
		}
		List<Event> events = take(channel, messages.length, 3000);
		source.stop();
		return events;
	}

	@Test
	public void aDatagramBecomesAnEvent() throws Exception {
		Event event = receive(false, MESSAGE).get(0);
		assertEquals(MESSAGE, new String(event.getBody()));
		// The hostname header is the datagram's sender address, and source is the fixed value
		// "syslog".
		assertEquals("127.0.0.1", event.getHeaders().get("hostname"));
		assertEquals("syslog", event.getHeaders().get("source"));
	}

	@Test
	public void unwrapDropsTheFirstFourFields() throws Exception {
		// With unwrap, "<13>Jun", "8", the time and "host" are dropped, the double space counting
		// as one separator, leaving "app: hello"; a message with only three fields passes
		// unchanged.
		assertEquals(asList("app: hello", "<13>Jun 8 host"), bodies(receive(true, MESSAGE, "<13>Jun 8 host")));
	}
}
