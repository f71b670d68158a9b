package com.amazon.avod.content.dash.quality.heuristic;

/**
 * Fragment type indicate quality level of fragment being set.
 */
public enum FragmentType {
    DEFAULT(0),
    BASELINE(1),
    UPGRADE(2);

    private final int mValue;

    /**
     * Convert an integer value to FragmentType.
     * @param value Integer value representing fragment type.
     * @return FragmentType.
     * @throws IllegalArgumentException Unknown value.
     */
    static public FragmentType valueOf(int value) {
        // Matches on the stored int value, not on the ordinal. This overloads the built-in
        // valueOf(String).
        for (final FragmentType type : FragmentType.values()) {
            if (type.mValue == value) {
                return type;
            }
        }

        // Any value other than 0, 1 or 2 is rejected.
        throw new IllegalArgumentException(
                String.format("There is no fragment type with value %s", value));
    }

    FragmentType(final int value) {
        mValue = value;
    }

    /**
     * Gets the fragment type value.
     * @return The fragment type value.
     */
    public int getValue() {
        return mValue;
    }
}
