/*
 * Kafka producer partitioner for String keys; the VerifiableProperties passed in are ignored.
 */
package com.cloud.flume.sink;

import kafka.common.KafkaException;
import kafka.producer.Partitioner;
import kafka.utils.VerifiableProperties;

public class KafkaPartitioner implements Partitioner<String> {

	public KafkaPartitioner(VerifiableProperties props) {

	}

	// Picks the partition from the numeric suffix after the last '.' in the key
	@Override
	public int partition(String key, int partitionNum) throws KafkaException {

		int partition = 0;
		int offset = key.lastIndexOf('.');
		// For example, key "app.7" with 4 partitions gives 7 % 4 = 3. Keys with no '.', or only a
		// leading one, go to partition 0, and a non-numeric suffix raises KafkaException.
		if (offset > 0) {
			try {
				partition = Integer.parseInt(key.substring(offset + 1)) % partitionNum;
			} catch (Exception e) {
				throw new KafkaException(e.getClass().getName() + " : " + e.getMessage());
			}
		}
		return partition;
	}
}
