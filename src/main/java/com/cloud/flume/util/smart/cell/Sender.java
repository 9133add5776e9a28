/*
 * Passes each input string unchanged to the inherited push with the pack, then always returns
 * false.
 */
package com.cloud.flume.util.smart.cell;

import com.cloud.flume.util.smart.Cell;
import com.cloud.flume.util.smart.DataPack;

public class Sender extends Cell {
    @Override
    public boolean analyse(String str, DataPack pack) throws Exception {
        push(str, pack);
        return false;
    }
}
