/*
 * Chooses which matching file a DirReader reads next. The first call takes the earliest file in
 * modification-time order whose time is at least the saved one. Later calls move to the next file
 * in that order, or, when there is none, return the same path again only if the file behind it has
 * been replaced, judged by its file key. Each choice is logged with the whole file list.
 */
package com.cloud.flume.util.fileio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileProvider {
    private long mTime;
    private File currentFile;
    private FileSetProvider fileSetProvider;
    private static final Logger LOGGER = LoggerFactory.getLogger(FileProvider.class);
    private String unixFileKey;

    public FileProvider(long mTime, FileSetProvider fileSetProvider) {
        this.mTime = mTime;
        this.fileSetProvider = fileSetProvider;
        unixFileKey = null;
    }

    public File next() throws IOException {
        fileSetProvider.refresh();
        TreeSet<File> fileSet = fileSetProvider.get();
        if (currentFile == null) {
            long lastMTime = mTime;
            for (File file : fileSet) {
                // With a saved time of 0 this takes the earliest matching file.
                if (file.lastModified() >= lastMTime) {
                    currentFile = file;
                    unixFileKey = getUnixFileKey(currentFile);
                    break;
                }
            }
        } else {
            File attemptFile = fileSet.higher(currentFile);
            if (attemptFile == null) {
                // same path but a different file key means the file was replaced (e.g. rotated)
                String thisKey = getUnixFileKey(currentFile);
                // An unchanged key means there is nothing new, and null makes the reader return
                // null and retry the current file on its next call; a deleted path makes
                // readAttributes throw.
                if(thisKey.equals(unixFileKey)){
                    return null;
                }else {
                   unixFileKey = thisKey;
                }
            } else {
                currentFile = attemptFile;
                unixFileKey = getUnixFileKey(currentFile);
            }
        }
        if (currentFile != null) {
            StringBuilder sb = new StringBuilder();
            for (File file : fileSet) {
                if (currentFile.equals(file)) {
                    sb.append(System.lineSeparator()).append("-->[").append(file).append(']').append(" ").append(file.lastModified());
                } else {
                    sb.append(System.lineSeparator()).append("   [").append(file).append(']').append(" ").append(file.lastModified());
                }
            }
            LOGGER.info("Current file: " + sb.toString());
        }
        return currentFile;
    }

    private String getUnixFileKey(File file) throws IOException {
        // On Unix file systems the file key identifies the underlying file (device and inode), so
        // it changes when a path is renamed away and recreated.
        return Files.readAttributes(Paths.get(file.getAbsolutePath()), "fileKey").get("fileKey").toString();
    }
}
