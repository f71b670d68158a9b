/*
 * Encodes the two aspect ratio choices as 0 for 16:9 and 1 for 4:3, and decodes a single code or a
 * JSON array of codes.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum AspectRatio {
    Aspect_16_9(0),
    Aspect_4_3(1);

    private final int value;
    AspectRatio(int value){
        this.value = value;
    }

    public final int getValue() { return this.value; }

    public static AspectRatio parseValue(int value) {
        switch(value){
            case 0: return Aspect_16_9;
            case 1: return Aspect_4_3;
            default: throw new IllegalArgumentException("No AspectRatio with value "+value);
        }
    }

    /**
     * Fills and returns the given collection; an unknown code throws IllegalArgumentException
     * after the earlier codes were added.
     */
    public static <T extends Collection<AspectRatio>> T parseJsonArray(String jsonString, T values) throws JSONException {
        JSONArray source = new JSONArray(jsonString);
        for(int i = 0; i < source.length(); i++){
            values.add(parseValue(source.getInt(i)));
        }
        return values;
    }

}
