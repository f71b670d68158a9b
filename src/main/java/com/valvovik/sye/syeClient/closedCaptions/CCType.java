/*
 * Maps the two closed-caption kinds to the codes 0 and 1 and back again; parseValue throws
 * IllegalArgumentException for any other code.
 */
package com.valvovik.sye.syeClient.closedCaptions;

public enum CCType {
    NTSCC(0),
    DTVCC(1);

    private final int value;
    CCType(int value){
        this.value = value;
    }

    public final int getValue() { return this.value; }

    public static CCType parseValue(int value) {
        switch(value){
            case 0: return NTSCC;
            case 1: return DTVCC;
            default: throw new IllegalArgumentException("No ServiceIndex with value "+value);
        }
    }
}
