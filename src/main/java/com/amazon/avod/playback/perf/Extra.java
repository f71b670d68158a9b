package com.amazon.avod.playback.perf;

/**
 * This {@link Extra} provides the ability to specify multiple related {@link Marker}
 * that do not require any special handling of the actual value.
 * 
 *
 */
public class Extra {
    
    /** The name of the {@link Extra} */
    private final String mName;
    
    /**
     * Creates a new {@link Extra} with the given name.
     * 
     * @param   name    the name of this {@link Extra}.
     */
    public Extra(final String name) {
        // Used only by toString; Conditional compares extras by reference, so two Extras with the
        // same name never match each other.
        mName = name;
    }

    @Override
    public String toString() {
        return String.format("Extra[%s]", mName);
    }
}
