/*
 * Holds a VMAP document's version string and its ad breaks in the order the document lists them;
 * the list is kept as it was passed.
 */
package com.amazon.avod.ads.parser.vmap;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A VMAP document: its ad breaks in document order.
 */
public class VmapDocument {
    private final String mVersion;
    private final List<VmapAdBreak> mAdBreaks;

    public VmapDocument(final String version, @Nonnull final List<VmapAdBreak> adBreaks) {
        mVersion = version;
        mAdBreaks = adBreaks;
    }

    public String getVersion() {
        return mVersion;
    }

    @Nonnull
    public List<VmapAdBreak> getAdBreaks() {
        return mAdBreaks;
    }
}
