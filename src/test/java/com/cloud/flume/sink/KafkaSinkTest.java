package com.cloud.flume.sink;

import static com.cloud.flume.TestSupport.channel;
import static com.cloud.flume.TestSupport.context;
import static com.cloud.flume.TestSupport.freePort;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.api.FetchRequestBuilder;
import kafka.common.KafkaException;
import kafka.javaapi.TopicMetadata;
import kafka.javaapi.TopicMetadataRequest;
import kafka.javaapi.consumer.SimpleConsumer;
import kafka.message.MessageAndOffset;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;

import org.apache.flume.Transaction;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.event.EventBuilder;
import org.apache.zookeeper.server.NIOServerCnxn;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** KafkaSink against a real ZooKeeper and Kafka broker on 127.0.0.1. */
public class KafkaSinkTest {

	private static final String TOPIC = "docs";

	/**
	 * A class rule, so the folder lasts until the broker and ZooKeeper are shut down after every
	 * test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static NIOServerCnxn.Factory zookeeper;
	private static KafkaServerStartable kafka;
	private static int kafkaPort;

	@BeforeClass
	public static void startBroker() throws Exception {
		File zkDir = tmp.newFolder("zookeeper");
		// Port 0 lets ZooKeeper pick its port; getLocalPort then gives it to the broker's
		// zookeeper.connect.
		zookeeper = new NIOServerCnxn.Factory(new InetSocketAddress("127.0.0.1", 0));
		// One folder serves as both snapshot and log directory, with a tick time of 500 ms.
		zookeeper.startup(new ZooKeeperServer(zkDir, zkDir, 500));
		// The broker's config needs a concrete port, so a free one is found before it starts.
		kafkaPort = freePort();
		Properties props = new Properties();
		props.put("broker.id", "0");
		props.put("host.name", "127.0.0.1");
		props.put("port", String.valueOf(kafkaPort));
		props.put("log.dir", tmp.newFolder("kafka").getPath());
		props.put("zookeeper.connect", "127.0.0.1:" + zookeeper.getLocalPort());
		kafka = new KafkaServerStartable(new KafkaConfig(props));
		kafka.startup();
	}

	@AfterClass
	public static void stopBroker() {
		kafka.shutdown();
		// The broker is waited for before ZooKeeper, which it is connected to, goes down.
		kafka.awaitShutdown();
		zookeeper.shutdown();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void writesTheChannelsEventsAsDocsTheLastOnStop() throws Exception {
		// Arguments are host, port, a 10000 ms socket timeout, a 1 MiB buffer and the client id.
		SimpleConsumer consumer = new SimpleConsumer("127.0.0.1", kafkaPort, 10000, 1 << 20, "test");
		// A metadata request creates the topic; the sink's first send then finds its leader.
		for (int i = 0; i < 100 && !hasLeader(consumer); i++) {
			// Up to 100 tries at 100 ms each, about ten seconds, for the topic to get a leader.
			Thread.sleep(100);
		}
		MemoryChannel channel = channel();
		KafkaSink sink = new KafkaSink();
		sink.setChannel(channel);
		// A doc capacity of 2 splits the three events into docs of two and one; a batch size of 10
		// lets a single process call take all three.
		sink.configure(context("kafka.broker.list", "127.0.0.1:" + kafkaPort, "kafka.topic", TOPIC,
				"doc-capacity", "2", "batch-size", "10"));
		sink.start();
		Transaction tx = channel.getTransaction();
		tx.begin();
		for (int i = 0; i < 3; i++) {
			channel.put(EventBuilder.withBody("body" + i, StandardCharsets.UTF_8, Collections.singletonMap("n", "" + i)));
		}
		tx.commit();
		tx.close();
		// One process call moves all three events; the first doc is written as soon as it holds
		// two, and the third event stays in an open doc.
		sink.process();
		// Stop writes the doc still open, holding the third event.
		sink.stop();

		List<String> events = new ArrayList<String>();
		// Only partition 0 is fetched, from offset 0 with up to 1 MiB, so every doc must land
		// there for the assertion to hold.
		for (MessageAndOffset m : consumer.fetch(new FetchRequestBuilder().clientId("test").addFetch(TOPIC, 0, 0L, 1 << 20).build())
				.messageSet(TOPIC, 0)) {
			ByteBuffer payload = m.message().payload();
			byte[] bytes = new byte[payload.remaining()];
			payload.get(bytes);
			// Gson parses into a Map, so "events" comes back as a list of maps with headers and
			// body.
			List<Map<String, Object>> doc = (List<Map<String, Object>>) new Gson().fromJson(new String(bytes, StandardCharsets.UTF_8), Map.class).get("events");
			List<String> texts = new ArrayList<String>();
			for (Map<String, Object> e : doc) {
				// Each event becomes "n:body"; the first doc gives [0:body0, 1:body1].
				texts.add(((Map<String, String>) e.get("headers")).get("n") + ":" + e.get("body"));
			}
			events.add(texts.toString());
		}
		consumer.close();
		// Docs and the events inside them keep the order the events were put in.
		assertEquals("[[0:body0, 1:body1], [2:body2]]", events.toString());
	}

	private static boolean hasLeader(SimpleConsumer consumer) {
		// One topic is asked for, so the first metadata entry is its; until the topic exists it
		// has no partitions or no leader.
		TopicMetadata metadata = consumer.send(new TopicMetadataRequest(Collections.singletonList(TOPIC))).topicsMetadata().get(0);
		return !metadata.partitionsMetadata().isEmpty() && metadata.partitionsMetadata().get(0).leader() != null;
	}

	@Test(expected = IllegalArgumentException.class)
	public void configureWithoutBrokerListFails() {
		// No kafka.broker.list must fail at configure rather than later at start.
		new KafkaSink().configure(context("kafka.topic", TOPIC));
	}

	@Test(expected = IllegalArgumentException.class)
	public void configureWithAnUnknownCodecFails() {
		// An unknown compression.codec such as lz4 is rejected at configure.
		new KafkaSink().configure(context("kafka.broker.list", "127.0.0.1:" + kafkaPort, "compression.codec", "lz4"));
	}

	@Test
	public void partitionerTakesTheNumberAfterTheLastDot() {
		KafkaPartitioner partitioner = new KafkaPartitioner(null);
		// The number 7 after the last dot gives partition 3 of 4.
		assertEquals(3, partitioner.partition("host.7", 4));
		// With no dot at all the key goes to partition 0.
		assertEquals(0, partitioner.partition("host", 4));
		try {
			// A non-numeric suffix throws KafkaException; if it returned, the AssertionError is
			// not caught and the test fails.
			partitioner.partition("host.x", 4);
			throw new AssertionError();
		} catch (KafkaException expected) {
		}
	}
}
