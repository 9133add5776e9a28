/*
 * Line source: readLine gives the next line or null; save stores the position.
 */
package com.cloud.flume.util.fileio;

import java.io.Closeable;
import java.io.IOException;

public interface FlumeFileReader extends Closeable {

    String readLine() throws IOException;

    void save() throws IOException;
}
