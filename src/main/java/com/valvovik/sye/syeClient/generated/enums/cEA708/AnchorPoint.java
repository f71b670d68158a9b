/*
 * Names the nine positions of a three-by-three grid with the codes 0 to 8 and converts codes back,
 * one at a time or from a JSON array.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum AnchorPoint {
    TopLeft(0),
    TopCenter(1),
    TopRight(2),
    Left(3),
    Center(4),
    Right(5),
    BottomLeft(6),
    BottomCenter(7),
    BottomRight(8);

    private final int value;
    AnchorPoint(int value){
        this.value = value;
    }

    public final int getValue() { return this.value; }

    /**
     * Codes run row by row, so code = row*3 + column: BottomCenter (row 2, column 1) is 2*3+1 = 7.
     * Any code below 0 or above 8 throws IllegalArgumentException.
     */
    public static AnchorPoint parseValue(int value) {
        switch(value){
            case 0: return TopLeft;
            case 1: return TopCenter;
            case 2: return TopRight;
            case 3: return Left;
            case 4: return Center;
            case 5: return Right;
            case 6: return BottomLeft;
            case 7: return BottomCenter;
            case 8: return BottomRight;
            default: throw new IllegalArgumentException("No AnchorPoint with value "+value);
        }
    }

    /**
     * Adds the decoded anchors to values in array order and returns it; a bad element stops the
     * loop with the earlier ones already added.
     */
    public static <T extends Collection<AnchorPoint>> T parseJsonArray(String jsonString, T values) throws JSONException {
        JSONArray source = new JSONArray(jsonString);
        for(int i = 0; i < source.length(); i++){
            values.add(parseValue(source.getInt(i)));
        }
        return values;
    }

}
