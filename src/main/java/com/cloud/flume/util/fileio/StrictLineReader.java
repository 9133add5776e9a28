/*
 * Wraps a BufferedReader to hand out lines only once their '\n' has arrived, so a file read while
 * it grows never yields a half line.
 */
package com.cloud.flume.util.fileio;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;

public class StrictLineReader implements Closeable {
    private BufferedReader br;
    private StringBuilder sb;

    public StrictLineReader(BufferedReader br) {
        this.br = br;
        sb = new StringBuilder();
    }

    /**
     * Returns only lines terminated by '\n'; an unterminated tail is kept for the next call.
     */
    public String readLine() throws IOException {
        int chi;
        char ch;
        while (true) {
            chi = br.read();
            // At end of input the partial text stays in sb, so if the file later grows, the next
            // call continues the same line.
            if (chi == -1) {
                return null;
            }
            ch = (char) chi;
            if (ch == '\n') {
                // Empty lines are skipped, and a '\r' before '\n' stays in the line.
                if (sb.length() != 0) {
                    String line = sb.toString();
                    sb = new StringBuilder();
                    return line;
                } else {
                    continue;
                }
            }
            sb.append(ch);
        }
    }

    @Override
    public void close() throws IOException {
        br.close();
    }
}
