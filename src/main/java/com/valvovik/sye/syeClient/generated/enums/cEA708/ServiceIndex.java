/*
 * Names caption services 1 to 6, with the primary and secondary language first, and decodes codes
 * one at a time or from a JSON array.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum ServiceIndex {
    PrimaryLanguage(1),
    SecondaryLanguage(2),
    Service3(3),
    Service4(4),
    Service5(5),
    Service6(6);

    private final int value;
    ServiceIndex(int value){
        this.value = value;
    }

    public final int getValue() { return this.value; }

    /**
     * Numbering starts at 1, so code 0 throws IllegalArgumentException just like 7 or any negative
     * code.
     */
    public static ServiceIndex parseValue(int value) {
        switch(value){
            case 1: return PrimaryLanguage;
            case 2: return SecondaryLanguage;
            case 3: return Service3;
            case 4: return Service4;
            case 5: return Service5;
            case 6: return Service6;
            default: throw new IllegalArgumentException("No ServiceIndex with value "+value);
        }
    }

    /**
     * Decodes each array element in order into values and returns that collection; for example
     * "[1,2]" adds PrimaryLanguage and then SecondaryLanguage.
     */
    public static <T extends Collection<ServiceIndex>> T parseJsonArray(String jsonString, T values) throws JSONException {
        JSONArray source = new JSONArray(jsonString);
        for(int i = 0; i < source.length(); i++){
            values.add(parseValue(source.getInt(i)));
        }
        return values;
    }

}
