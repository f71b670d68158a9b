package com.amazon.avod.ads.parser.vast;

/**
 * Values of the "type" attribute of the VAST Extension elements the player understands.
 */
public final class VastExtensionType {
    public static final String SKIPPABLE = "skippable";
    public static final String WATCHLIST = "watchlist";

    private VastExtensionType() {
    }
}
