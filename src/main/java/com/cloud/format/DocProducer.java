package com.cloud.format;

import com.cloud.format.event.Event;
import com.cloud.format.io.MsgWriter;
import com.cloud.util.LoggerExceptionHandler;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gathers pushed events, in order, into docs, and writes each doc as one JSON message:
 * {"events":[{"headers":{...},"body":"..."}, ...]}.
 * <p>
 * The open doc is written and a new one opened once it holds docCapacity events; before an event
 * whose body would take the doc's bodies past docByteCapacity UTF-8 bytes; before an event whose
 * time lies more than docTimeRange ms from the time of the doc's first event; and once the doc has
 * been open docLifespan ms.
 */
public class DocProducer {

	private static final Logger LOGGER = LoggerFactory.getLogger(DocProducer.class);
	private static final Item STOP = new Item(null, null, 0);

	private final int docCapacity, docByteCapacity;
	private final long docTimeRange, docLifespan;
	private final BlockingQueue<Item> queue;
	private final MsgWriter writer;
	private final Gson gson = new Gson();
	private final Thread thread;

	private Doc doc = new Doc();
	private long docBytes, docFirstTime, docOpenedAt;

	public DocProducer(int docCapacity, int docByteCapacity, long docTimeRange, long docLifespan, int cacheCapacity, MsgWriter writer) {
		this.docCapacity = docCapacity;
		this.docByteCapacity = docByteCapacity;
		this.docTimeRange = docTimeRange;
		this.docLifespan = docLifespan;
		this.queue = new ArrayBlockingQueue<Item>(cacheCapacity);
		this.writer = writer;
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						long left = docOpenedAt + docLifespan - System.currentTimeMillis();
						if (!doc.events.isEmpty() && left <= 0) {
							writeLogged();
						}
						Item item = queue.poll(doc.events.isEmpty() ? docLifespan : left, TimeUnit.MILLISECONDS);
						if (item == STOP) {
							return;
						} else if (item != null) {
							add(item);
						}
					}
				} catch (InterruptedException e) {
					// Only stop ends this thread, with STOP; nothing interrupts it.
				}
			}
		}, "DocProducer");
		thread.setUncaughtExceptionHandler(LoggerExceptionHandler.getInstance());
	}

	public void start() {
		thread.start();
	}

	/**
	 * Queues the event; blocks while cacheCapacity events wait.
	 */
	public void push(Event event) throws InterruptedException {
		String timestamp = event.getHeaders().get("timestamp");
		// The timestamp header is in nanoseconds.
		long time = timestamp != null ? Long.parseLong(timestamp) / 1000000 : System.currentTimeMillis();
		queue.put(new Item(event.getHeaders(), event.getBody(), time));
	}

	/**
	 * Ends the thread, waits for it, then writes the doc still open.
	 */
	public void stop() throws IOException, InterruptedException {
		// A marker behind the queued events, rather than an interrupt, which the writer may swallow
		// or turn into a failed write.
		if (thread.isAlive()) {
			queue.put(STOP);
		}
		thread.join();
		if (!doc.events.isEmpty()) {
			write();
		}
	}

	private void add(Item item) {
		int bytes = item.body.getBytes(StandardCharsets.UTF_8).length;
		if (!doc.events.isEmpty() && (docBytes + bytes > docByteCapacity || Math.abs(item.time - docFirstTime) > docTimeRange)) {
			writeLogged();
		}
		if (doc.events.isEmpty()) {
			docFirstTime = item.time;
			docOpenedAt = System.currentTimeMillis();
		}
		doc.events.add(item);
		docBytes += bytes;
		if (doc.events.size() >= docCapacity) {
			writeLogged();
		}
	}

	/**
	 * Writes the open doc and opens a new one, even when the writer fails.
	 */
	private void write() throws IOException {
		String msg = gson.toJson(doc);
		doc = new Doc();
		docBytes = 0;
		writer.writeMsg(msg);
	}

	private void writeLogged() {
		try {
			write();
		} catch (Exception e) {
			// The doc is lost, and the thread goes on with the next.
			LOGGER.error("Failed to write a doc, exception follows.", e);
		}
	}

	private static class Doc {
		private final List<Item> events = new ArrayList<Item>();
	}

	private static class Item {
		private final Map<String, String> headers;
		private final String body;
		private final transient long time;

		private Item(Map<String, String> headers, String body, long time) {
			this.headers = headers;
			this.body = body;
			this.time = time;
		}
	}
}
