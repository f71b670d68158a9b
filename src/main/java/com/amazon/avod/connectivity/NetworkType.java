package com.amazon.avod.connectivity;

/**
 * The kind of network the device is connected through.
 */
public enum NetworkType {
    NO_CONNECTION,
    WIFI,
    WAN,
    ETHERNET,
    OTHER
}
