/*
 * Reads the complete lines of one file from its start through StrictLineReader; no position is
 * kept between runs, so save does nothing.
 */
package com.cloud.flume.util.fileio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * 读取单个文件内容(不支持记录)
 */
public class SingleFileReader implements FlumeFileReader {

    private StrictLineReader sr;

    public SingleFileReader(String path, Charset charset) throws FileNotFoundException {
        this.sr= new StrictLineReader(new BufferedReader(new InputStreamReader(new FileInputStream(new File(path)), charset)));
    }

    @Override
    public String readLine() throws IOException {
        String line = sr.readLine();
        // Lines shorter than 10 characters are also printed to standard output before being
        // returned.
        if(line!= null && line.length() < 10) {
            System.out.println(line);
        }
        return line;
    }

    @Override
    public void close() throws IOException {
        sr.close();
    }

    @Override
    public void save() throws IOException {

    }
}
