package com.amazon.avod.media.playback;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;

/**
 * A base class for VideoPresentationFactory implementations that can handle more than one mime type. It
 * stores the collection of mime types that the created video presentations can accept and provides
 * supportsMimeType to check a content mime type against it.
 */
public abstract class VideoPresentationFactoryBase implements VideoPresentationFactory {

    private final HashSet<String> mSupportedMimeTypes;

    public VideoPresentationFactoryBase(final List<String> supportedMimeTypes) {
        // Copied into a new set, so later changes to the caller's list have no effect here and
        // duplicates collapse. A null list throws.
        mSupportedMimeTypes = Sets.newHashSet(supportedMimeTypes);
    }

    /**
     * @return Returns a generic VideoPlayerLifecyleEventHandler; subclasses may override to return another
     * implementation.
     */
    @Deprecated
    protected VideoPlayerLifecyleEventHandler newLifecycleEventHandler() {
        return new VideoPlayerLifecyleEventHandler();
    }

    protected boolean supportsMimeType(final String contentMimeType) {
        // Only the queried value is lowercased. Supported types must therefore be given in lower
        // case to match. A null content type throws.
        return mSupportedMimeTypes.contains(contentMimeType.toLowerCase());
    }
}
