/*
 * Lists the regular files of one directory whose whole names match a pattern, held in a set sorted
 * by modification time. Each refresh rebuilds that same set object, so a set returned by get
 * changes on the next refresh.
 */
package com.cloud.flume.util.fileio;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * 提供指定目录下与日志文件名匹配且按lastModified时间顺序排列好的日志文件列表
 */
class FileSetProvider {
    private final String dir;
    private final Pattern fileNamePattern;
    private TreeSet<File> fileSet;

    public FileSetProvider(String dir, String fileNameRegex) {
        this.dir = dir;
        this.fileNamePattern = Pattern.compile(fileNameRegex);
    }

    public TreeSet<File> get() throws FileNotFoundException {
        refresh();
        return fileSet;
    }


    private static class MTimeComparator implements Comparator<File> {

        @Override
        public int compare(File o1, File o2) {
            if (o1.lastModified() > o2.lastModified()) {
                return 1;
            } else if (o1.lastModified() < o2.lastModified()) {
                return -1;
            } else {
                // Equal times fall back to path order, so two files with the same time are both
                // kept rather than treated as one.
                return o1.compareTo(o2);
            }
        }
    }

    public void refresh() throws FileNotFoundException {
        File[] fList = new File(dir).listFiles();
        // listFiles gives null when the path is not a directory or cannot be read.
        if(fList == null){
            throw new FileNotFoundException("Cannot fetch files in target directory.");
        }
        if(fileSet == null) {
            fileSet = new TreeSet<>(new MTimeComparator());
        }else {
            fileSet.clear();
        }
        for (File file : fList) {
            if (!file.isFile() || !fileNamePattern.matcher(file.getName()).matches()) {
                continue;
            }
            fileSet.add(file);
        }
    }
}
