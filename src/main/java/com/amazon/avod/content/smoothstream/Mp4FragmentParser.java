package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.smoothstream.dash.DashFragment;
import com.amazon.avod.smoothstream.dash.Mp4FragmentJni;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parses downloaded MP4 fragments (moof/mdat) with the playback library's fragment parser into {@link Fragment}s,
 * and hands the event messages (emsg boxes) found in them to the registered listeners.
 */
public class Mp4FragmentParser {
    /**
     * Told of the event messages of every fragment parsed that carries some.
     */
    public interface EventMessageListener {
        void onEventMessage(@Nonnull Collection<EventMessage> messages);
    }

    private static final int BEHAVIOR_FLAGS = 0;

    private final PlaybackNativeLibrariesLoader mLibraryLoader;
    private final Mp4FragmentJni mFragmentJni = new Mp4FragmentJni();
    private final Set<EventMessageListener> mEventMessageListeners = new CopyOnWriteArraySet<>();

    public Mp4FragmentParser(@Nonnull final PlaybackNativeLibrariesLoader libraryLoader) {
        mLibraryLoader = Preconditions.checkNotNull(libraryLoader, "libraryLoader");
    }

    public void addEventMessageListener(@Nonnull final EventMessageListener listener) {
        mEventMessageListeners.add(Preconditions.checkNotNull(listener, "listener"));
    }

    public void removeEventMessageListener(@Nonnull final EventMessageListener listener) {
        mEventMessageListeners.remove(listener);
    }

    /**
     * Parses a fragment held in a direct buffer, in place.
     */
    @Nonnull
    public Fragment parse(@Nonnull final ByteBuffer fragmentData, final boolean isAudio) throws ContentException {
        Preconditions.checkNotNull(fragmentData, "fragmentData");
        return parseFragment(Mp4FragmentJni.getDirectByteBuffer(fragmentData), isAudio, null);
    }

    /**
     * Copies {@code length} bytes of {@code data} from {@code offset} into {@code parsingBuffer} (growing it as
     * needed) and parses them there; the fragment keeps the buffer until it is released.
     */
    @Nonnull
    public Fragment parse(@Nonnull final byte[] data, final int offset, final int length, final boolean isAudio,
                          @Nonnull final DirectBuffer parsingBuffer) throws ContentException {
        return parseFragment(copyToDirectBuffer(data, offset, length, parsingBuffer), isAudio, parsingBuffer);
    }

    /**
     * Checks that the bytes form a fragment the parser reads: with {@code headerOnly} that its boxes parse, else
     * also that every sample lies within the data.
     */
    public boolean validate(@Nonnull final byte[] data, final int offset, final int length, final boolean headerOnly,
                            final boolean contiguityEnsured, @Nonnull final DirectBuffer validationBuffer)
            throws ContentException {
        return checkFragment(copyToDirectBuffer(data, offset, length, validationBuffer), !headerOnly);
    }

    /**
     * Checks that the fragment parses and that its samples lie within the data.
     */
    public boolean validate(@Nonnull final ByteBuffer fragmentData, final boolean isLive) throws ContentException {
        return checkFragment(Mp4FragmentJni.getDirectByteBuffer(fragmentData), true);
    }

    /**
     * Stops telling listeners of event messages and lets the native parser free its last fragment.
     */
    public void release() {
        mEventMessageListeners.clear();
        mFragmentJni.releaseFragment();
    }

    private boolean checkFragment(@Nonnull final ByteBuffer fragmentData, final boolean checkSamples) throws ContentException {
        waitForLibraries();
        try {
            final int sampleCount = mFragmentJni.getSampleCount(fragmentData, BEHAVIOR_FLAGS);
            if (sampleCount < 0) {
                return false;
            }
            if (checkSamples) {
                long totalSampleBytes = 0;
                for (int i = 0; i < sampleCount; i++) {
                    totalSampleBytes += mFragmentJni.getSampleSize(fragmentData, i, BEHAVIOR_FLAGS);
                }
                return totalSampleBytes <= fragmentData.capacity();
            }
            return true;
        } catch (final RuntimeException e) {
            throw new ContentException(ContentException.ContentError.CDN_ERROR, "fragment could not be parsed", e);
        } finally {
            mFragmentJni.releaseFragment();
        }
    }

    @Nonnull
    private Fragment parseFragment(@Nonnull final ByteBuffer fragmentData, final boolean isAudio,
                                   @Nullable final DirectBuffer parsingBuffer) throws ContentException {
        waitForLibraries();
        final Fragment fragment;
        final Collection<EventMessage> eventMessages;
        try {
            fragment = new DashFragment(mFragmentJni, fragmentData, isAudio, BEHAVIOR_FLAGS, parsingBuffer, false).initialize();
            eventMessages = fragment.getEventMessages();
        } catch (final RuntimeException e) {
            throw new ContentException(ContentException.ContentError.CDN_ERROR, "fragment could not be parsed", e);
        }
        if (!eventMessages.isEmpty()) {
            for (final EventMessageListener listener : mEventMessageListeners) {
                listener.onEventMessage(eventMessages);
            }
        }
        return fragment;
    }

    @Nonnull
    private static ByteBuffer copyToDirectBuffer(@Nonnull final byte[] data, final int offset, final int length,
                                                 @Nonnull final DirectBuffer buffer) {
        Preconditions.checkNotNull(data, "data");
        Preconditions.checkPositionIndexes(offset, offset + length, data.length);
        buffer.ensureCapacity(length);
        final ByteBuffer target = buffer.getByteBuffer();
        target.clear();
        target.put(data, offset, length);
        target.flip();
        // The native parser reads a buffer's whole capacity, so it gets a view of exactly the copied bytes.
        return target.slice();
    }

    private void waitForLibraries() throws ContentException {
        if (!mLibraryLoader.waitForInitialization()) {
            throw new ContentException(ContentException.ContentError.ERROR_LOADING_NATIVE_LIBRARIES,
                    "playback native libraries are not loaded");
        }
    }
}
