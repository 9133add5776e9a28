/*
 * Searches a string for a substring that looks like a timestamp and stops at the first one the
 * inherited push accepts. Candidates start at the beginning of a letter-or-digit run and end at
 * the end of a later run, span 10 to 34 characters, and must pass doubleCheck before push is
 * tried. Positions of successful candidates are counted in a TimestampPosCacheBuilder; once it
 * refuses an addition, its ranking by frequency becomes the cache that later strings try first,
 * and a fresh builder starts counting.
 */
package com.cloud.flume.util.smart.cell;

import com.cloud.flume.util.smart.Cell;
import com.cloud.flume.util.smart.DataPack;

import java.util.List;

public class TimeStampSelector extends Cell {
    /**
     * Start and end positions ranked by past hits; null until the first builder fills.
     */
    private List<TimestampPosCacheBuilder.PosItem> cache;
    private TimestampPosCacheBuilder cacheBuilder;

    private int posCacheSize;
    private int posCacheKeySize;
    public TimeStampSelector(int posCacheSize,int posCacheKeySize) {
        this.posCacheSize=posCacheSize;
        this.posCacheKeySize=posCacheKeySize;
        this.cacheBuilder=new TimestampPosCacheBuilder(posCacheSize,posCacheKeySize);
    }

    @Override
    public boolean analyse(String str, DataPack pack) throws Exception {
        final char[] chArr = str.toCharArray();
        if (cache != null) {
            for (TimestampPosCacheBuilder.PosItem pi : cache) {
                final int sPos = pi.sPos;
                final int tPos = pi.tPos;
                // Cached positions come from earlier strings and may exceed this one's length.
                if (sPos < str.length() && tPos <= str.length()) {
                    final String strSub = str.substring(sPos, tPos);
                    if(tryPush(pack,sPos,tPos,strSub)) return true;
                }
            }
        }
        // The inner search begins at sPos + 10, so candidates are at least 10 characters, and
        // stops once a candidate would reach 35; shorter candidates at the same start are tried
        // before longer ones.
        for (int sPos = indexOfTimeStartChar(chArr, 0); sPos != -1; sPos = indexOfTimeStartChar(chArr, sPos+1)) {
            for (int tPos =indexOfTimeEndChar(chArr, sPos + 10); tPos!=-1&&tPos - sPos < 35;tPos=indexOfTimeEndChar(chArr,tPos+1)) {
                // Skips pairs the cache loop above already tried.
                if (cache == null || !cache.contains(new TimestampPosCacheBuilder.PosItem(sPos,tPos))){
                    final String strSub = str.substring(sPos,tPos);
                    if(tryPush(pack,sPos,tPos,strSub)) return true;
                }
            }
        }
        return false;
    }

    /**
     * doubleCheck runs first so push is only called for plausible strings. The hit that makes add
     * return false is counted in neither builder, since add refuses without storing.
     */
    private boolean tryPush(DataPack pack, int sPos, int tPos, String strSub) throws Exception {
        if (doubleCheck(strSub)&&push(strSub, pack)) {
            if(!cacheBuilder.add(sPos,tPos)) {
                this.cache=cacheBuilder.build();
                this.cacheBuilder=new TimestampPosCacheBuilder(posCacheSize,posCacheKeySize);
            }
            return true;
        }
        return false;
    }

    //------------------Utils
    private boolean isNumChar(char c) {
        return c >= '0' && c <= '9';
    }

    private boolean isLetterChar(char c) {
        return ( (c >= 'a'&&c <='z')||(c >= 'A'&&c <='Z') );
    }
    private boolean isNumOrLetterChar(char c) {
        return isNumChar(c)||isLetterChar(c);
    }

    @SuppressWarnings("Contract")
    private boolean isEmbodyTimeChar(char c) {
       return isNumOrLetterChar(c)||isTimeSplitChar(c);
    }
    @SuppressWarnings("Contract")
    private boolean isTimeSplitChar(char c) {
        return  c == ':'||c=='-'||c=='.'||c=='+'||c=='/'||c==',';
    }

    private boolean isLegalTimeChar(char c) {
        return isEmbodyTimeChar(c)||c==' '||c=='\t' ;
    }

    /**
     * 不许越过字母数字
     */
    private int indexOfTimeStartChar(char[]chArr,int offset) {
        if(offset<0||offset>=chArr.length) return -1;
        for(int i=offset;i<chArr.length;i++){
            if(isNumOrLetterChar(chArr[i])&&(i==0||!isNumOrLetterChar(chArr[i-1]))){
                return i;
            }
        }
        return -1;
    }

    /**
     * 时间结束位 +，表明是index+1
     */
    private int indexOfTimeEndChar(char[] chArr,int offset) {
        if(offset<0||offset>chArr.length) return -1;
        for(int i=offset;i<=chArr.length;i++){
            if(isNumOrLetterChar(chArr[i-1])&&(i==chArr.length||!isNumOrLetterChar(chArr[i]))){
                return i;
            }
        }
        return -1;
    }

    /**
     * Accepts only letters, digits, the separators : - . + / , and spaces or tabs, with a letter
     * or digit at both ends, more than 6 digits and fewer letters than other characters. A run of
     * more than 6 digits is allowed only when the whole string is that run, so "1400000000" passes
     * but "ab1234567" fails, while "May 3 16:53:20" passes with 3 letters and 7 digits.
     */
    private boolean doubleCheck(String timeStr) {
        int letterCount = 0;
        int numCount = 0;
        int successiveNumCount = 0;
        boolean needAllNum = false;
        for (int s = 0; s < timeStr.length(); s++) {
            final char c = timeStr.charAt(s);
            if (!isLegalTimeChar(c)) {
                return false;
            }
            if (s == 0 || s == timeStr.length() - 1) {//首尾必须是数字或字母
                if (!isNumChar(c) && !isLetterChar(c)) return false;
            }
            if (isNumChar(c)) {
                numCount++;
                if (++successiveNumCount > 6) {
                    needAllNum = true;
                }
            } else {
                successiveNumCount = 0;
                if (isLetterChar(c)) {
                    letterCount++;
                }
            }
        }
        return (!needAllNum || timeStr.length() == successiveNumCount) && letterCount < timeStr.length() - letterCount && numCount > 6;
    }

}
