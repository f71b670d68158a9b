package com.amazon.avod.content.smoothstream;

/**
 * How downloaded fragments are checked before they are stored: not at all, their headers only, or
 * in full.
 */
public enum FragmentValidationMode {
    NONE,
    HEADER_ONLY,
    FULL
}
