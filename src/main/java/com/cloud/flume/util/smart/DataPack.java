/*
 * Collects the field and value pairs produced while analysing one line, in insertion order and
 * with duplicate fields kept.
 */
package com.cloud.flume.util.smart;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据包装：存储从日志分析得到的Key-Values数据
 */
public class DataPack {
    private List<FV> data;

    public DataPack() {
        data = new ArrayList<>();
    }

    public List<FV> getFVList() {
        // The live list is returned, so callers' changes reach the pack.
        return data;
    }

    public void add(String field, String value) {
        data.add(new FV(field, value));
    }

    @Override
    public String toString() {
        // An empty pack prints as a single dash; otherwise each pair is numbered from 0, as in
        // "[0] ---- |f| ---- |v|".
        if(data.isEmpty()){
            return "-";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("========== Details ==========").append(System.lineSeparator());
        for (int i = 0; i < data.size(); i++) {
            sb.append('[').append(i).append("] ---- |").append(data.get(i).field).append("| ---- |").append(data.get(i).value).append('|').append(System.lineSeparator());
        }
        sb.append("========== Details ==========");
        return sb.toString();
    }

    public static class FV {
        public final String field;
        public final String value;

        /**
         * Only DataPack.add creates pairs.
         */
        private FV(String field, String value) {
            this.field = field;
            this.value = value;
        }
    }
}
