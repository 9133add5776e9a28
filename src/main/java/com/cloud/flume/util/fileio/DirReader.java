/*
 * Reads log lines in modification-time order from the files of a directory whose names match a
 * regular expression, and can resume after a restart. FileProvider picks the file,
 * StrictLineReader returns its complete lines, and on save DirReaderRecord stores that file's
 * modification time and the count of lines read. On the next start that record selects the first
 * file again, and that many lines are skipped.
 */
package com.cloud.flume.util.fileio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * 读取文件夹下的日志文件内容(支持记录)
 */
public class DirReader implements FlumeFileReader {
    private DirReaderRecord rcd;
    private FileProvider fileProvider;
    private StrictLineReader sr;
    private File currentFile;
    private long currentLineNum;
    private Charset charset;

    public DirReader(String dir, String fileNameRegex, Charset charset) throws IOException {
        if (dir == null || fileNameRegex == null) {
            throw new IllegalArgumentException("Dir & fileNameRegex cannot be null.");
        }
        // The directory and the regex together key the shared record, so readers built with the
        // same pair resume from the same position.
        String uid = dir + fileNameRegex;
        this.rcd = DirReaderRecord.get(uid);
        this.fileProvider = new FileProvider(rcd.mTime, new FileSetProvider(dir, fileNameRegex));
        this.charset = charset;

        currentFile = null;
        // -1 means no file has been opened yet, which stops save from writing.
        currentLineNum = -1;
    }

    @Override
    public String readLine() throws IOException {
        if (currentFile == null && !initial()) {
            return null;
        }
        String line = sr.readLine();
        if (line == null) {
            // The current file is at its end: the provider gives either a newer file or the same
            // path if the file behind it was replaced, and either is read from its first line.
            File attemptFile = fileProvider.next();
            if (attemptFile == null) {
                return null;
            } else {
                currentFile = attemptFile;
                currentLineNum = 0;
                refreshReader();
                line = sr.readLine();
            }
        }
        // A file just switched to may have no complete line yet; that is not a line read.
        if (line != null) {
            currentLineNum++;
        }
        return line;
    }

    @Override
    public void close() throws IOException {
        if(sr != null){
            sr.close();
        }
        rcd.close();
    }

    @Override
    public void save() throws IOException {
        if (currentFile != null && currentLineNum != -1) {
            rcd.write(currentFile.lastModified(), currentLineNum);
        }
    }

    private boolean initial() throws IOException {
        currentFile = fileProvider.next();
        if (currentFile == null) {
            return false;
        }
        // Only the first file resumes from the saved count: a saved count of 5 skips five lines
        // before the first returned line.
        currentLineNum = rcd.lineNum;
        refreshReader();
        return true;
    }


    private void refreshReader() throws IOException {
        if (currentFile == null) {
            throw new UnsupportedOperationException("Dose not exist a newer file to read.");
        }
        if (sr != null) {
            sr.close();
        }
        sr = new StrictLineReader(new BufferedReader(new InputStreamReader(new FileInputStream(currentFile), charset)));
        // skip the lines that were already read
        for (long i = 0; i < currentLineNum; i++) {
            sr.readLine();
        }
    }
}
