/*
 * Keeps the resume position (modification time and line count) for each reader key, cached in a
 * static map and backed by a record file under the system temp directory. get reads the last
 * complete pair from the file, falling back to zeros. write then rewrites the same file, and
 * opening the writer empties it, so get must run before the first write.
 */
package com.cloud.flume.util.fileio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 保存每次成功读取文件日志记录
 */
class DirReaderRecord {
    public long mTime;
    public long lineNum;
    private String uid;
    private File cfgFile;
    private static Map<String, DirReaderRecord> recordMap = new HashMap<>();

    private DirReaderRecord(String uid) {
        this.uid = uid;
    }

    private File getCfgFile() throws IOException {
        if (cfgFile == null) {
            // The name comes from the key's hash code, so the same key maps to the same file
            // across restarts.
            String fileName = "fs" + String.valueOf(uid.hashCode()) + ".rcd";
            String dirStr = System.getProperty("java.io.tmpdir") +
                    File.separator + "file-source-rcd" + File.separator;
            File dir = new File(dirStr);
            if (!dir.exists()) {
                boolean b = dir.mkdir();
                if (!b) {
                    throw new IOException("Cannot make a directory to save file source record files: " + dirStr);
                }
            }
            String cfgPath = dirStr + fileName;
            cfgFile = new File(cfgPath);
            if (!cfgFile.exists()) {
                boolean b = cfgFile.createNewFile();
                if (!b) {
                    throw new IOException("Cannot create file source record files: " + cfgPath);
                }
            }
        }
        return cfgFile;
    }

    public static DirReaderRecord get(String uid) throws IOException {
        DirReaderRecord cfg;
        if (recordMap.get(uid) == null) {
            cfg = new DirReaderRecord(uid);
            recordMap.put(uid, cfg);
        } else {
            cfg = recordMap.get(uid);
        }
        // The file is read again on every get, even for a cached record, so the fields reflect the
        // last saved pair.
        boolean recoverable = cfg.initialRead();
        if (!recoverable) {
            cfg.mTime = 0;
            cfg.lineNum = 0;
        }
        return cfg;
    }

    /**
     * Reads the last complete pair of lines (mTime, lineNum) from the record file.
     */
    private boolean initialRead() throws IOException {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(getCfgFile())))) {
            String timeLine = br.readLine();
            String numLine = br.readLine();
            if (timeLine == null || numLine == null) {
                return false;
            }
            String line;
            boolean legal = true;
            while ((line = br.readLine()) != null) {
                timeLine = numLine;
                numLine = line;
                legal = !legal;
            }
            if (!legal) {
                return false;
            }
            // A non-numeric line throws NumberFormatException out of get.
            mTime = Long.parseLong(timeLine);
            lineNum = Long.parseLong(numLine);
            return true;
        }
    }

    private FileWriter fw;
    private int outCount;

    public void write(long mTime, long lineNum) throws IOException {
        // FileWriter without append truncates the file, so the first write starts it anew and
        // after 10001 pairs it is emptied again, which keeps it from growing without bound.
        if (fw == null || outCount > 10000) {
            if (fw != null) {
                fw.close();
            }
            fw = new FileWriter(getCfgFile());
            outCount = 0;
        }
        fw.write(String.valueOf(mTime) + System.lineSeparator());
        fw.write(String.valueOf(lineNum) + System.lineSeparator());
        // Flushing after each pair keeps the file current; a stop between the two writes leaves an
        // odd line count, which initialRead rejects.
        fw.flush();
        outCount++;
    }

    public void close() throws IOException {
        if(fw != null){
            fw.close();
            // The record stays cached for the next reader of the same uid, which opens a new writer.
            fw = null;
        }
        // The record file is kept, so the next start goes on where this one stopped.
    }
}
