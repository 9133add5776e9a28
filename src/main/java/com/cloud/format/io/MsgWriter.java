package com.cloud.format.io;

import java.io.IOException;

/**
 * Where DocProducer writes each finished doc.
 */
public interface MsgWriter {

	void writeMsg(String msg) throws IOException;
}
