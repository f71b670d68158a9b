/*
 * Gives the font style choices the integer codes 0 to 8, with Default at 0, and decodes codes one
 * at a time or from a JSON array into a collection the caller supplies.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum FontStyle {
    Default(0),
    MonospacedSerifs(1),
    ProportionalSerifs(2),
    Monospaced(3),
    Proportional(4),
    Casual(5),
    Cursive(6),
    SmallCaps(7),
    CustomFont(8);

    private final int value;
    FontStyle(int value){
        this.value = value;
    }

    public final int getValue() { return this.value; }

    /**
     * Any code outside 0..8 throws IllegalArgumentException, so a new style needs a case here as
     * well as a constant above.
     */
    public static FontStyle parseValue(int value) {
        switch(value){
            case 0: return Default;
            case 1: return MonospacedSerifs;
            case 2: return ProportionalSerifs;
            case 3: return Monospaced;
            case 4: return Proportional;
            case 5: return Casual;
            case 6: return Cursive;
            case 7: return SmallCaps;
            case 8: return CustomFont;
            default: throw new IllegalArgumentException("No FontStyle with value "+value);
        }
    }

    /**
     * Elements are read with getInt, so a non-numeric entry throws JSONException; results keep
     * array order unless the collection reorders them.
     */
    public static <T extends Collection<FontStyle>> T parseJsonArray(String jsonString, T values) throws JSONException {
        JSONArray source = new JSONArray(jsonString);
        for(int i = 0; i < source.length(); i++){
            values.add(parseValue(source.getInt(i)));
        }
        return values;
    }

}
