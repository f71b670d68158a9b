package com.amazon.avod.qos.reporter;

/**
 * Where a user interface change reported to Aloysius came from.
 */
public enum InterfaceSource {
    Player;
}
