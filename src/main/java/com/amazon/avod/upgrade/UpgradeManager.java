package com.amazon.avod.upgrade;

/**
 * Upgrades an instance of type {@code T} from one version to a newer one.
 */
public interface UpgradeManager<T> {
    void upgrade(T instance, int oldVersion, int newVersion);
}
