package com.amazon.avod.clickstream;

/**
 * Turns a ref marker fragment into the reported ref marker.
 */
public interface RefMarkerFormatter {
    String apply(String input);
}
