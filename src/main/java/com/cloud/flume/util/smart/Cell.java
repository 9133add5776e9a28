/*
 * Base for a chain of line analysers: each cell's analyse works on a line and may hand it on
 * through push to every cell linked after it, all filling the same DataPack. main builds a
 * two-cell chain over a sample syslog line and prints the result.
 */
package com.cloud.flume.util.smart;

import com.cloud.flume.util.smart.cell.TimeStampConverter;
import com.cloud.flume.util.smart.cell.TimeStampSelector;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class Cell {
    private List<Cell> nextCellList = new ArrayList<>();

    public void linkTo(Cell backCell) {
        nextCellList.add(backCell);
    }

    protected boolean push(String line, DataPack dataPack) throws Exception {
        boolean suc=false;
        // Every linked cell is called even after one succeeds; the result is true if any of them
        // returned true, and false when none are linked.
        for (Cell nextCell : nextCellList) {
            if (nextCell.analyse(line, dataPack)) {
                suc=true;
            }
        }
        return suc;
    }

    public abstract boolean analyse(String line, DataPack dataPack) throws Exception;

    public static void main(String[] args) throws Exception {
        Cell cell = new TimeStampSelector(100, 100);
        cell.linkTo(new TimeStampConverter());
        DataPack dataPack = new DataPack();
        cell.analyse("Jun  8 13:48:10 loghost.example sshd[8122]: pam_unix(sshd:session): session opened for user root by (uid=0)", dataPack);
        System.out.println(dataPack);

        DateTimeFormatter formatter = DateTimeFormat.forPattern("MMM  d HH:mm:ss");
        System.out.println(formatter.parseDateTime("Jun  1 13:48:10"));
    }
}
