package com.amazon.avod.content.downloading;

/**
 * Handed by a content session to the stream states it builds: where the session keeps what has been viewed of
 * its content. Its callers only pass it along.
 */
public interface ContentViewPersistence {
}
