/*
 * Encodes the two safe title area sizes as 0 for 80 percent and 1 for 90 percent, and decodes
 * single codes or JSON arrays.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum SafeTitleArea {
    Percent_80(0),
    Percent_90(1);

    private final int value;
    SafeTitleArea(int value){
        this.value = value;
    }

    public final int getValue() { return this.value; }

    public static SafeTitleArea parseValue(int value) {
        switch(value){
            case 0: return Percent_80;
            case 1: return Percent_90;
            default: throw new IllegalArgumentException("No SafeTitleArea with value "+value);
        }
    }

    /**
     * Returns the same collection it was given with the decoded values appended; invalid input
     * throws after the earlier elements were added.
     */
    public static <T extends Collection<SafeTitleArea>> T parseJsonArray(String jsonString, T values) throws JSONException {
        JSONArray source = new JSONArray(jsonString);
        for(int i = 0; i < source.length(); i++){
            values.add(parseValue(source.getInt(i)));
        }
        return values;
    }

}
