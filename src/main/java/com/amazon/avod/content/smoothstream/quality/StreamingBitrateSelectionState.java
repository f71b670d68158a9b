package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;

/**
 * The fragment a quality level is being selected for. One instance is reused for every request of
 * a downloader, so callers set and read it under one lock.
 */
public class StreamingBitrateSelectionState {
    private StreamIndex mStream;
    private int mFragmentNumber;
    private FragmentType mFragmentType;

    public void set(final StreamIndex stream, final int fragmentNumber, final FragmentType fragmentType) {
        mStream = stream;
        mFragmentNumber = fragmentNumber;
        mFragmentType = fragmentType;
    }

    public StreamIndex getStream() {
        return mStream;
    }

    public int getFragmentNumber() {
        return mFragmentNumber;
    }

    public FragmentType getFragmentType() {
        return mFragmentType;
    }
}
