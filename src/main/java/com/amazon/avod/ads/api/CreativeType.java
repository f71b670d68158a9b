package com.amazon.avod.ads.api;

/**
 * The kinds of {@link Creative}.
 */
public enum CreativeType {
    linear,
    nonLinear
}
