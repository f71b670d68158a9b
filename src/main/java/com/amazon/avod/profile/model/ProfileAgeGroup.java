package com.amazon.avod.profile.model;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

/**
 * Wire values are exactly the constant names, so renaming a constant changes what is sent and
 * accepted.
 */
public enum ProfileAgeGroup implements NamedEnum {
    ADULT,
    CHILD,
    TEEN;

    @Nonnull
    @Override
    public String getValue() {
        // toString is not overridden, so this is the constant name.
        return this.toString();
    }

    /** @return true if this {@link ProfileAgeGroup} is {@link ProfileAgeGroup#CHILD}., false otherwise. */
    public boolean isChild() {
        return this == CHILD;
    }

    /** @return true if this {@link ProfileAgeGroup} is {@link ProfileAgeGroup#TEEN}., false otherwise. */
    public boolean isTeen() {
        return this == TEEN;
    }

    /** @return true if this {@link ProfileAgeGroup} is {@link ProfileAgeGroup#ADULT}., false otherwise. */
    public boolean isAdult() {
        return this == ADULT;
    }
}
