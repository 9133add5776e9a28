/*
 * Tags a string with dictionary values found in it by plain substring search, writing each found
 * value to the pack under one field name. An optional list of field words acts as a gate: when it
 * is non-empty, at least one of them must occur in the string or nothing is added. Value words are
 * grouped under value names in insertion order, and the Builder pairs setValueName with the
 * following setValueWords call to fill those groups. When no value word occurs, a configured
 * default value is added instead.
 */
package com.cloud.flume.util.smart.cell;

import com.cloud.flume.util.smart.Cell;
import com.cloud.flume.util.smart.DataPack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimpleStrDict extends Cell {

    private String fieldName;
    private List<String> fieldWords;
    private String defaultValueName;
    /**
     * Keys are value names and may be null; a null key makes each matched word be reported as
     * itself.
     */
    private Map<String, List<String>> valueMap;

    @Override
    public boolean analyse(String str, DataPack pack) throws Exception {
        if(str==null) throw new NullPointerException("Parameter str can not be null.");
        // Values already written during this call; a new value is skipped when any of them
        // contains it as a substring, e.g. after "disk full" was added, "disk" is not added again.
        List<String> mValues=new ArrayList<String>();
        if(!fieldWords.isEmpty()){
            boolean fFlag=true;
            for (String fieldWord : fieldWords) {
                if(str.contains(fieldWord)){
                    fFlag=false;
                    break;
                }
            }
            if(fFlag) return false;
        }
        // Set on any value-word hit, even one skipped as a duplicate, so such a hit still returns
        // true and suppresses the default.
        boolean vFlag=false;
        for (Map.Entry<String, List<String>> entry : valueMap.entrySet()) {
            valueWords: for (String valueWord : entry.getValue()) {
                if(str.contains(valueWord)){
                    vFlag=true;
                    final String value=entry.getKey()!=null?entry.getKey():valueWord;
                    for (String mValue : mValues) {
                        if(mValue.contains(value)){
                            continue valueWords;
                        }
                    }
                    pack.add(fieldName,value);
                    mValues.add(value);
                }
            }
        }
        if(vFlag) return true;
        if(defaultValueName!=null){
            pack.add(fieldName,defaultValueName);
            return true;
        }else {
            return false;
        }
    }



    /**
     * Keeps the builder's own list and map rather than copies, so setter calls on the same builder
     * after build also change this dictionary.
     */
    private SimpleStrDict(Builder builder) {
        this.fieldName=builder.fieldName;
        this.fieldWords =builder.fieldWords;
        this.valueMap=builder.valueMap;
        this.defaultValueName =builder.defaultValueName;
    }

    public static class Builder{
        private String fieldName;
        private String defaultValueName;
        private List<String> fieldWords=new ArrayList<String>();
        private Map<String, List<String>> valueMap=new LinkedHashMap<String, List<String>>();
        private String cacheName;

        public Builder() {
            defaultValueName=null;
            fieldName=null;
            cacheName=null;
        }

        public Builder setFieldName(String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public Builder setDefaultValueName(String defaultValueName) {
            this.defaultValueName = defaultValueName;
            return this;
        }

        public Builder setFieldWords(String... fieldWords) {
            this.fieldWords.addAll(Arrays.asList(fieldWords));
            return this;
        }

        /**
         * Only remembered until the next setValueWords call, which consumes and clears it.
         */
        public Builder setValueName(String name){
            cacheName=name;
            return this;
        }

        /**
         * Words go under the name from the preceding setValueName, or under the null key when none
         * was set; a repeated name appends to its existing list.
         */
        public Builder setValueWords(String... values) {
            if(valueMap.containsKey(cacheName)){
                valueMap.get(cacheName).addAll(Arrays.asList(values));
            }else {
                valueMap.put(cacheName,new ArrayList<String>(Arrays.asList(values)));
            }
            cacheName=null;
            return this;
        }

        /**
         * Requires a field name and at least one value group or a default; a default is only
         * accepted together with a non-empty field-word list.
         */
        public SimpleStrDict build() {
            if(fieldName==null) throw new NullPointerException("String dictionary must have a field name.");
            if(fieldWords.isEmpty()&&defaultValueName!=null) throw new IllegalArgumentException("Field words can not be empty when default value name was defined.");
            if(valueMap.isEmpty()&&defaultValueName==null) throw new IllegalArgumentException("Must set value or default value!");
            return new SimpleStrDict(this);
        }
    }
}
