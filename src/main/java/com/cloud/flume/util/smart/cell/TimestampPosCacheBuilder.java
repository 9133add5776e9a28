/*
 * Counts how often each start and end position pair is recorded and ranks the pairs by that count.
 * add refuses and returns false, storing nothing, on the call that brings the call count to size
 * or whenever keySize distinct pairs are already stored. build returns the distinct pairs, most
 * frequent first.
 */
package com.cloud.flume.util.smart.cell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimestampPosCacheBuilder {
    private int size;
    private int keySize;
    /**
     * Counts refused calls too.
     */
    private int addCount;
    private Map<PosItem,int[]> piMap;

    public TimestampPosCacheBuilder(int size, int keySize) {
        this.size=size;
        this.keySize=keySize;
        this.piMap=new HashMap<PosItem, int[]>();
    }

    public boolean add(int sPos,int tPos){
        addCount++;
        // With size 3 the first two calls are stored and the third is refused; a full map refuses
        // even pairs it already holds.
        if(addCount==size||piMap.size()==keySize) {
            return false;
        }
        else{
            PosItem pi=new PosItem(sPos, tPos);
            int[]total=piMap.get(pi);
            if(total==null){
                // A one-element array lets the count be raised in place without putting the key
                // again.
                total=new int[1];
                piMap.put(pi,total);
            }
            total[0]++;
            return true;
        }
    }

    public List<PosItem>build(){
        List<Map.Entry<PosItem,int[]>> pieList=new ArrayList<Map.Entry<PosItem,int[]>>(piMap.entrySet());
        // Ties keep the map's iteration order, since the list sort is stable.
        Collections.sort(pieList,new PIComparator());
        List<PosItem> piList=new ArrayList<PosItem>(pieList.size());
        for (Map.Entry<PosItem,int[]> e : pieList) {
            piList.add(e.getKey());
        }
        return piList;
    }

    /**
     * Compared by value so it works as a map key and with List.contains.
     */
    public static class PosItem{
        public final int sPos;
        public final int tPos;

        public PosItem(int sPos, int tPos) {
            this.sPos = sPos;
            this.tPos = tPos;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PosItem posItem = (PosItem) o;

            if (sPos != posItem.sPos) return false;
            if (tPos != posItem.tPos) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result =sPos;
            result = 31 * result + tPos;
            return result;
        }
    }

    public static class PIComparator implements Comparator<Map.Entry<PosItem,int[]>> {
        @Override
        public int compare(Map.Entry<PosItem,int[]> o1, Map.Entry<PosItem,int[]> o2) {
            // Higher counts sort first.
            return o2.getValue()[0]-o1.getValue()[0];
        }

        @Override
        public boolean equals(Object obj) {
            return false;
        }
    }

}
