/*
 * Wraps another content store and gates its write operations on a writable flag. begin turns the
 * flag on before starting the delegate's session, end turns it off before ending it, and
 * setIsWritable can change it directly. The manifest, fragment, validated-fragment and stat-file
 * store methods check the flag, and when it is off they log and return without writing or
 * throwing. Reads and the other operations are not gated here. The flag is an AtomicBoolean, so
 * threads calling begin, end and the store methods see each other's updates.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.util.DLog;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WriterScopedContentStore extends AbstractDecoratingContentStore {

    private final SmoothStreamingContentStore mDelegate;
    /**
     * Starts false, so every store call made before begin is dropped.
     */
    private final AtomicBoolean mIsWritable = new AtomicBoolean(false);

    public WriterScopedContentStore(final SmoothStreamingContentStore delegate) {
        mDelegate = delegate;
    }

    @Override
    protected SmoothStreamingContentStore getDelegate(final ContentSessionType type) {
        return mDelegate;
    }

    @Override
    public void begin(final PlayableContent content, 
            final ContentSessionType type,
            final ContentManagementEventBus eventBus,
            @Nullable final ContentSessionContext parentContext) throws ContentException {
        // Set before delegating, so if the delegate's begin throws, the flag stays true.
        mIsWritable.set(true);
        mDelegate.begin(content, type, eventBus, parentContext);
    }

    @Override
    public void end(@Nonnull final ContentSessionType sessionType, @Nonnull final PlayableContent content) throws ContentException {
        // Cleared before the delegate ends the session, so a write arriving after this point is
        // dropped. A store call that has already passed its check still proceeds.
        mIsWritable.set(false);
        mDelegate.end(sessionType, content);
    }

    @Override
    public void storeManifest(@Nonnull final ContentSessionType type,
                              @Nullable final File sessionPath,
                              @Nonnull final PlayableContent content,
                              @Nullable final String encodeId,
                              @Nonnull final InputStream inputStream,
                              final int contentLength)
            throws ContentException {
        // A dropped write returns normally, so the caller cannot tell from the result that nothing
        // was stored.
        if (!mIsWritable.get()) {
            DLog.devf("Can't store manifest for %s - content store not writable!", content);
        } else {
            // Goes through the base class instead of calling mDelegate directly; getDelegate
            // returns the same store for every session type.
            super.storeManifest(type, sessionPath, content, encodeId, inputStream, contentLength);
        }
    }

    @Override
    public void storeFragment(@Nonnull final ContentSessionContext context,
            @Nonnull final SmoothStreamingURI fragmentUri,
            @Nonnull final InputStream inputStream,
            final int expectedFragmentSize,
            @Nullable final String encodeId) throws ContentException {
        if (!mIsWritable.get()) {
            DLog.devf("Can't store fragment %s for %s - content store not writable!", fragmentUri, context.getContent());
        } else {
            super.storeFragment(context, fragmentUri, inputStream, expectedFragmentSize, encodeId);
        }
    }

    @Override
    public void validateAndStoreFragment(@Nonnull final ContentSessionContext context,
                                         @Nonnull final SmoothStreamingURI fragmentUri,
                                         @Nonnull final InputStream inputStream,
                                         final int expectedFragmentSize,
                                         @Nonnull final FragmentValidator validator,
                                         @Nullable final String encodeId)
            throws ContentException {
        if (!mIsWritable.get()) {
            DLog.devf("Can't store fragment %s for %s - content store not writable!", fragmentUri, context.getContent());
        } else {
            super.validateAndStoreFragment(context, fragmentUri, inputStream, expectedFragmentSize,
                    validator, encodeId);
        }
    }

    @Override
    public void storeStatFile(@Nonnull final ContentSessionContext context,
            @Nonnull final StreamIndex streamIndex,
            @Nonnull final InputStream inputStream,
            final int expectedStatFileSize) throws ContentException {
        if (!mIsWritable.get()) {
            // Logs only the stream index's type, not the stream index itself.
            DLog.devf("Can't store stat file %s for %s - content store not writable!", streamIndex.getType(), context.getContent());
        } else {
            super.storeStatFile(context, streamIndex, inputStream, expectedStatFileSize);
        }
    }

    /**
     * Lets a caller open or close writes without starting or ending the delegate's session.
     */
    public void setIsWritable(final boolean writable) {
        mIsWritable.set(writable);   
    }
}
