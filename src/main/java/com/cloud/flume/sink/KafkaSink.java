/*
 * Flume sink that drains the channel in transactions of up to batch-size events and wraps each one
 * as a SimpleEventAdaptor. It pushes the wrapped events into a DocProducer, whose MsgWriter sends
 * every string it writes to one Kafka topic. configure must run before start, because it builds
 * both the producer and the DocProducer. start then starts the DocProducer, and stop halts it
 * before closing the Kafka producer.
 */
package com.cloud.flume.sink;

import com.cloud.format.DocProducer;
import com.cloud.format.io.MsgWriter;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Properties;

import kafka.common.KafkaException;
import kafka.javaapi.producer.Producer;
import kafka.producer.DefaultPartitioner;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

import org.apache.flume.Channel;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.EventDeliveryException;
import org.apache.flume.Sink;
import org.apache.flume.Transaction;
import org.apache.flume.conf.Configurable;
import org.apache.flume.sink.AbstractSink;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaSink extends AbstractSink implements Configurable {

    private final static Logger LOGGER = LoggerFactory.getLogger(KafkaSink.class);

    private String topic;
    private Producer<String, String> kafkaProducer;
    private Charset charset;
    private DocProducer docProducer;
    private int batchSize;

    @Override
    public void configure(Context context) {

        Properties props = new Properties();

        // The broker list is the one required setting, so a missing one fails configuration at
        // once rather than at the first send.
        String brokerList = context.getString("kafka.broker.list");
        if (brokerList == null)
            throw new IllegalArgumentException("Kafka broker list not found. Using key \"kafka.broker.list\" to set it in config file.");

        String compressionType = context.getString("compression.codec", "none");
        // Any codec outside these three is rejected before the producer is built.
        if (!compressionType.equals("none") && !compressionType.equals("gzip") && !compressionType.equals("snappy"))
            throw new IllegalArgumentException("The compression.codec can be only specified as one of the following 3 values: \"none\" for disable compression, \"gzip\" for gzip, \"snappy\" for snappy.");

        props.put("metadata.broker.list", brokerList);
        props.put("serializer.class", "kafka.serializer.StringEncoder");
        props.put("partitioner.class", DefaultPartitioner.class.getName());
        // With acks set to "1", the partition leader acknowledges each produce request.
        props.put("request.required.acks", "1");
        props.put("compression.codec", compressionType);

        kafkaProducer = new Producer<String, String>(new ProducerConfig(props));

        topic = context.getString("kafka.topic", "test");
        charset = Charset.forName(context.getString("charset", "utf-8"));
        batchSize = context.getInteger("batch-size", 500);
        int docCapacity = context.getInteger("doc-capacity", 500);
        // 20 * 1024 * 1024 = 20,971,520 bytes.
        int docByteCapacity = context.getInteger("doc-bytecapacity", 20 * 1024 * 1024);//20M
        long docTimeRange = context.getLong("doc-timerange", 1000L);
        long docLifespan = context.getLong("doc-lifespan", 5000L);
        int cacheCapacity = context.getInteger("cache-capacity", 5000);

        this.docProducer = new DocProducer(docCapacity, docByteCapacity, docTimeRange, docLifespan, cacheCapacity, new MsgWriter() {

            public void writeMsg(String msg) throws IOException {
                // The message text is also its key, so DefaultPartitioner places messages by their
                // content, and identical messages land in the same partition.
                KeyedMessage<String, String> data = new KeyedMessage<String, String>(topic, msg, msg);
                kafkaProducer.send(data);
            }
        });
    }


    @Override
    public void start() {
        LOGGER.info("Starting sink " + this.getName() + "...");

        // kafkaProducer is set only by configure, so starting an unconfigured sink fails here.
        if (kafkaProducer == null)
            throw new KafkaException("Producer is null.");

        docProducer.start();
        super.start();

        LOGGER.info("Sink " + this.getName() + " started.");
    }

    @Override
    public void stop() {
        LOGGER.info("Stopping sink " + this.getName() + "...");
        // The DocProducer writes its last doc through the producer, so it stops first.
        try {
            docProducer.stop();
        } catch (IOException e) {
            LOGGER.warn("Failed to halt kafka sink. ", e);
        } catch (InterruptedException e) {
            // This restores the interrupt flag and still goes on to close the producer and stop
            // the sink.
            Thread.currentThread().interrupt();
        }
        if (kafkaProducer != null)
            kafkaProducer.close();

        super.stop();
        LOGGER.info("Sink " + this.getName() + " stopped.");

    }

    @Override
    public Status process() throws EventDeliveryException {

        Status status = Status.READY;
        Channel channel = getChannel();
        Transaction tx = channel.getTransaction();
        Event event = null;

        try {

            tx.begin();
            // Each of the batchSize iterations calls take, even after one returns null. Any null
            // turns the result into BACKOFF, even if other events were pushed.
            for (int i = 0; i < batchSize; i++) {
                event = channel.take();
                if (event != null) {
                    this.docProducer.push(new SimpleEventAdaptor(event, charset));
                } else {
                    status = Status.BACKOFF;
                }
            }
            // Committing removes the taken events from the channel once they have been handed to
            // the DocProducer. Any Throwable before this point, including one from push, rolls
            // back and returns them to the channel.
            tx.commit();
        } catch (Throwable e) {

            // event holds the last event taken, which is null if the first take itself failed.
            LOGGER.error("Failed to deliver event: " + event, e);
            try {
                tx.rollback();
            } catch (Throwable rollbackE) {
                LOGGER.error("Failed to rollback transaction, exception follows.", rollbackE);
            }
            // The runner counts the failure and backs off before the next try.
            throw new EventDeliveryException("Failed to deliver event: " + event, e);
        } finally {
            try {
                // close runs on success and failure alike, and its own errors are only logged so
                // they do not replace the status or the EventDeliveryException.
                tx.close();
            } catch (Throwable e) {
                LOGGER.error("Failed to close transaction, exception follows.", e);
            }
        }
        return status;
    }
}
