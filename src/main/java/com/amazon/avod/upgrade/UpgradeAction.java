package com.amazon.avod.upgrade;

/**
 * One step of an upgrade of an instance of type {@code T}, e.g. a database schema change.
 */
public interface UpgradeAction<T> {
    void applyUpgrade(T instance);
}
