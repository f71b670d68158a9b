package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.content.ContentException;

import javax.annotation.Nonnull;

/**
 * Something that is replaced in place by a newer version of itself, as a live manifest is on
 * each refresh.
 */
interface Refreshable<T> {
    void refresh(@Nonnull T newer) throws ContentException;
}
