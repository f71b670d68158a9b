package com.amazon.avod.qos.reporter;

/**
 * The state a reported user interface component moved to.
 */
public enum InterfaceState {
    Show,
    Hide;
}
