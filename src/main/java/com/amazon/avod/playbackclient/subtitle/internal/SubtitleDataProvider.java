/*
 * Opens a downloaded subtitle file as a buffered byte stream for a parser to read.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.google.common.base.Preconditions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * Gives the bytes of a downloaded subtitle file.
 */
public class SubtitleDataProvider {
    /**
     * The caller owns the returned stream and must close it; a null file throws
     * NullPointerException before anything is opened.
     */
    @Nonnull
    public InputStream open(@Nonnull final File file) throws IOException {
        return new BufferedInputStream(new FileInputStream(Preconditions.checkNotNull(file, "file")));
    }
}
