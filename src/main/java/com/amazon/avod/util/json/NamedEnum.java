package com.amazon.avod.util.json;

/**
 * An enum whose JSON form is a string of its own rather than its constant name.
 */
public interface NamedEnum {
    /**
     * @return the string that stands for this constant in JSON.
     */
    String getValue();
}
