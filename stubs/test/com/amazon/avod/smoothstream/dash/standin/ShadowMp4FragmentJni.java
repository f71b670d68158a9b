// Stand-in for the playback native library's MP4 fragment parser (Mp4FragmentJni's natives).
// On for every Robolectric run (src/test/resources/robolectric.properties).
package com.amazon.avod.smoothstream.dash.standin;

import com.amazon.avod.content.smoothstream.EventMessage;
import com.amazon.avod.playback.drm.EncryptedBufferRegion;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.smoothstream.dash.Mp4FragmentJni;
import com.google.common.io.BaseEncoding;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the playback native library's MP4 fragment parser ({@link Mp4FragmentJni}), which a
 * JVM doesn't have: a test-side device stand-in that reads ISO-BMFF fragments in plain Java. Every
 * call parses the buffer it is given (its whole capacity), so nothing is kept between calls.
 * <ul>
 * <li>Samples come from moof/traf (tfhd, tfdt, trun) with their data in mdat; times and durations
 * are in the track's own timescale, as the manifest's segment timescale the callers convert with.</li>
 * <li>Encryption from senc (null for clear samples), pssh boxes whole, emsg boxes as event messages.</li>
 * <li>Codec private data from an init segment's sample entry, as hex: AVC as Annex-B SPS and PPS,
 * (E-)AC-3 as the dec3/dac3 payload; none for AAC (the callers make its config from the manifest)
 * and none from a media fragment.</li>
 * <li>A broken box structure: -1 samples, and the other calls throw IllegalArgumentException.</li>
 * </ul>
 */
@Implements(value = Mp4FragmentJni.class, isInAndroidSdk = false)
public class ShadowMp4FragmentJni {
    private static final byte[] PLAYREADY_SYSTEM_ID = BaseEncoding.base16().decode("9A04F07998404286AB92E65BE0885F95");
    private static final byte[] WIDEVINE_SYSTEM_ID = BaseEncoding.base16().decode("EDEF8BA979D64ACEA3C827DCD51D21ED");
    private static final List<String> CONTAINERS = Arrays.asList("moov", "trak", "mdia", "minf", "stbl", "moof");
    private static final List<String> FULL_BOXES = Arrays.asList("tfhd", "tfdt", "trun", "senc", "emsg", "stsd");

    @Implementation
    protected int getSampleCount(final ByteBuffer fragment, final int flags) {
        try {
            return new Parsed(fragment).mSamples.size();
        } catch (final IllegalArgumentException | IndexOutOfBoundsException e) {
            return -1;
        }
    }

    @Implementation
    protected long getSampleSize(final ByteBuffer fragment, final int sampleIndex, final int flags) {
        return new Parsed(fragment).mSamples.get(sampleIndex).mSize;
    }

    @Implementation
    protected long getSampleDuration(final ByteBuffer fragment, final int sampleIndex, final int flags) {
        return new Parsed(fragment).mSamples.get(sampleIndex).mDuration;
    }

    @Implementation
    protected long getFragmentPresentationTime(final ByteBuffer fragment, final int flags) {
        return new Parsed(fragment).mBaseDecodeTime;
    }

    @Implementation
    protected long getPresentationTime(final ByteBuffer fragment, final int sampleIndex, final int flags) {
        final Sample sample = new Parsed(fragment).mSamples.get(sampleIndex);
        return sample.mDecodeTime + sample.mCompositionOffset;
    }

    @Implementation
    protected ByteBuffer getSampleData(final ByteBuffer fragment, final int sampleIndex, final int flags) {
        final Sample sample = new Parsed(fragment).mSamples.get(sampleIndex);
        return slice(fragment, sample.mOffset, sample.mSize);
    }

    @Implementation
    protected SampleEncryptionInfo getEncryptionInfo(final ByteBuffer fragment, final int sampleIndex, final int flags) {
        return new Parsed(fragment).mSamples.get(sampleIndex).mEncryption;
    }

    @Implementation
    protected ByteBuffer getPssh(final ByteBuffer fragment, final boolean isPlayReady, final int flags) {
        final byte[] systemId = isPlayReady ? PLAYREADY_SYSTEM_ID : WIDEVINE_SYSTEM_ID;
        for (final ByteBuffer pssh : new Parsed(fragment).mPsshBoxes) {
            final byte[] boxSystemId = new byte[systemId.length];
            pssh.duplicate().position(12).get(boxSystemId);
            if (Arrays.equals(boxSystemId, systemId)) {
                return pssh;
            }
        }
        return null;
    }

    @Implementation
    protected Collection<EventMessage> getEventMessages(final ByteBuffer fragment, final int flags) {
        return new Parsed(fragment).mEvents;
    }

    @Implementation
    protected String getCodecPrivateData(final ByteBuffer fragment, final boolean isAudio, final int flags) {
        final Parsed parsed = new Parsed(fragment);
        return isAudio ? parsed.mAudioCodecData : parsed.mVideoCodecData;
    }

    @Implementation
    protected void releaseFragment() {
        // Nothing is kept between calls.
    }

    private static ByteBuffer slice(final ByteBuffer data, final int offset, final long length) {
        check(offset >= 0 && length >= 0 && offset + length <= data.capacity(), "range beyond the data");
        final ByteBuffer view = data.duplicate();
        view.clear().position(offset);
        view.limit(offset + (int) length);
        return view.slice();
    }

    private static void check(final boolean condition, final String problem) {
        if (!condition) {
            throw new IllegalArgumentException("Malformed MP4 fragment: " + problem);
        }
    }

    private static final class Sample {
        int mOffset;
        long mSize;
        long mDuration;
        long mDecodeTime;
        long mCompositionOffset;
        SampleEncryptionInfo mEncryption;
    }

    /** One pass over the boxes of a fragment or init segment; mAt is the read position. */
    private static final class Parsed {
        private final ByteBuffer mData;
        final List<Sample> mSamples = new ArrayList<>();
        final List<ByteBuffer> mPsshBoxes = new ArrayList<>();
        final List<EventMessage> mEvents = new ArrayList<>();
        long mBaseDecodeTime;
        String mVideoCodecData;
        String mAudioCodecData;
        private boolean mHasBaseDecodeTime;
        private int mAt;
        private int mMoofStart;
        private String mHandler;
        // The current traf: its base offset, the next sample's data offset and decode time, its defaults.
        private long mBaseOffset;
        private long mDataPosition;
        private long mTrackTime;
        private long mDefaultDuration;
        private long mDefaultSize;
        private int mTrafFirstSample;
        private List<SampleEncryptionInfo> mTrafEncryption;

        Parsed(final ByteBuffer fragment) {
            mData = fragment.duplicate().order(ByteOrder.BIG_ENDIAN);
            mData.clear();
            walk(0, mData.capacity(), true);
        }

        private void walk(final int start, final int end, final boolean topLevel) {
            int position = start;
            while (position + 8 <= end) {
                mAt = position;
                long size = u32();
                final String type = new String(bytes(4), StandardCharsets.US_ASCII);
                if (size == 1) {
                    size = u64();
                } else if (size == 0 || topLevel && "mdat".equals(type) && position + size > end) {
                    // To the end: a truncated mdat still parses; samples beyond the data fail when read.
                    size = end - position;
                }
                check(size >= mAt - position && position + size <= end, type + " box size " + size);
                box(type, position, (int) (position + size));
                position += (int) size;
            }
            check(position == end || !topLevel, "trailing bytes");
        }

        private void box(final String type, final int boxStart, final int end) {
            if ("moof".equals(type)) {
                mMoofStart = boxStart;
            }
            if ("traf".equals(type)) {
                mTrafFirstSample = mSamples.size();
                mTrafEncryption = null;
                walk(mAt, end, false);
                applyEncryption();
            } else if (CONTAINERS.contains(type)) {
                walk(mAt, end, false);
            } else if ("pssh".equals(type)) {
                mPsshBoxes.add(slice(mData, boxStart, end - boxStart));
            } else if ("hdlr".equals(type)) {
                mAt += 8;
                mHandler = new String(bytes(4), StandardCharsets.US_ASCII);
            } else if (FULL_BOXES.contains(type)) {
                final long versionAndFlags = u32();
                fullBox(type, (int) (versionAndFlags >>> 24), (int) versionAndFlags & 0xFFFFFF, end);
            }
        }

        private void fullBox(final String type, final int version, final int flags, final int end) {
            if ("tfhd".equals(type)) {
                mAt += 4;
                mBaseOffset = (flags & 0x1) != 0 ? u64() : mMoofStart;
                mDataPosition = mBaseOffset;
                mAt += (flags & 0x2) != 0 ? 4 : 0;
                mDefaultDuration = (flags & 0x8) != 0 ? u32() : 0;
                mDefaultSize = (flags & 0x10) != 0 ? u32() : 0;
            } else if ("tfdt".equals(type)) {
                mTrackTime = version == 1 ? u64() : u32();
                if (!mHasBaseDecodeTime) {
                    mBaseDecodeTime = mTrackTime;
                    mHasBaseDecodeTime = true;
                }
            } else if ("trun".equals(type)) {
                trun(version, flags, end);
            } else if ("senc".equals(type)) {
                senc(flags, end);
            } else if ("emsg".equals(type)) {
                emsg(version, end);
            } else {
                mAt += 4;
                stsd(end);
            }
        }

        private void trun(final int version, final int flags, final int end) {
            final long count = u32();
            if ((flags & 0x1) != 0) {
                mDataPosition = mBaseOffset + (int) u32();
            }
            mAt += (flags & 0x4) != 0 ? 4 : 0;
            check(mAt + count * 4 * Integer.bitCount(flags & 0xF00) <= end, "trun sample table");
            for (long i = 0; i < count; i++) {
                final Sample sample = new Sample();
                sample.mDuration = (flags & 0x100) != 0 ? u32() : mDefaultDuration;
                sample.mSize = (flags & 0x200) != 0 ? u32() : mDefaultSize;
                mAt += (flags & 0x400) != 0 ? 4 : 0;
                sample.mCompositionOffset = (flags & 0x800) == 0 ? 0 : version == 0 ? u32() : (int) u32();
                sample.mOffset = (int) mDataPosition;
                sample.mDecodeTime = mTrackTime;
                mDataPosition += sample.mSize;
                mTrackTime += sample.mDuration;
                mSamples.add(sample);
            }
        }

        /** Per-sample IVs of 8 or 16 bytes (the size that fills the box) and, with flag 2, subsamples. */
        private void senc(final int flags, final int end) {
            final long count = u32();
            final int entries = mAt;
            for (final int ivSize : new int[] {8, 16}) {
                mAt = entries;
                final List<SampleEncryptionInfo> infos = new ArrayList<>();
                while (infos.size() < count && mAt + ivSize <= end) {
                    final byte[] iv = bytes(ivSize);
                    EncryptedBufferRegion[] regions = null;
                    if ((flags & 0x2) != 0) {
                        regions = new EncryptedBufferRegion[mAt + 2 <= end ? u16() : 0];
                        for (int r = 0; r < regions.length && mAt + 6 <= end; r++) {
                            regions[r] = new EncryptedBufferRegion(u16(), (int) u32());
                        }
                    }
                    infos.add(new SampleEncryptionInfo(regions, iv, ivSize));
                }
                if (mAt == end && infos.size() == count) {
                    mTrafEncryption = infos;
                    return;
                }
            }
            check(false, "senc entries");
        }

        /** The traf's senc entries go to its samples; a sample without subsamples is encrypted whole. */
        private void applyEncryption() {
            for (int i = 0; mTrafEncryption != null && i < mTrafEncryption.size()
                    && mTrafFirstSample + i < mSamples.size(); i++) {
                final Sample sample = mSamples.get(mTrafFirstSample + i);
                sample.mEncryption = mTrafEncryption.get(i);
                if (sample.mEncryption.getEncryptedRegions() == null) {
                    sample.mEncryption.setEncryptedRegions(
                            new EncryptedBufferRegion[] {new EncryptedBufferRegion(0, (int) sample.mSize)});
                }
            }
        }

        private void emsg(final int version, final int end) {
            String scheme = version == 0 ? cstring(end) : null;
            String value = version == 0 ? cstring(end) : null;
            final long timescale = u32();
            // Version 0 has a time relative to the fragment, version 1 an absolute one: passed on as they are.
            final long time = version == 0 ? u32() : u64();
            final long duration = u32();
            final long id = u32();
            if (version != 0) {
                scheme = cstring(end);
                value = cstring(end);
            }
            check(mAt <= end, "emsg fields");
            mEvents.add(new EventMessage(scheme, value, timescale, time, duration, id, bytes(end - mAt)));
        }

        /** The first sample entry's codec configuration: avcC as Annex-B SPS and PPS, dec3/dac3 whole. */
        private void stsd(final int end) {
            final boolean video = "vide".equals(mHandler);
            if (mAt + 8 > end || !video && !"soun".equals(mHandler)) {
                return;
            }
            final long entryEnd = Math.min(end, mAt + u32());
            int position = mAt + 4 + (video ? 78 : 28);
            while (position + 8 <= entryEnd) {
                mAt = position;
                final long size = u32();
                final String child = new String(bytes(4), StandardCharsets.US_ASCII);
                if (size < 8 || position + size > entryEnd) {
                    return;
                }
                if (video && "avcC".equals(child)) {
                    mVideoCodecData = annexB();
                } else if (!video && ("dec3".equals(child) || "dac3".equals(child))) {
                    mAudioCodecData = BaseEncoding.base16().encode(bytes((int) size - 8));
                }
                position += (int) size;
            }
        }

        private String annexB() {
            mAt += 5;
            final StringBuilder hex = new StringBuilder();
            for (int set = 0; set < 2; set++) {
                for (int count = u8() & (set == 0 ? 0x1F : 0xFF); count > 0; count--) {
                    hex.append("00000001").append(BaseEncoding.base16().encode(bytes(u16())));
                }
            }
            return hex.toString();
        }

        private String cstring(final int end) {
            int zero = mAt;
            while (zero < end && mData.get(zero) != 0) {
                zero++;
            }
            check(zero < end, "unterminated string");
            final String text = new String(bytes(zero - mAt), StandardCharsets.UTF_8);
            mAt++;
            return text;
        }

        private int u8() {
            return mData.get(mAt++) & 0xFF;
        }

        private int u16() {
            mAt += 2;
            return mData.getShort(mAt - 2) & 0xFFFF;
        }

        private long u32() {
            mAt += 4;
            return mData.getInt(mAt - 4) & 0xFFFFFFFFL;
        }

        private long u64() {
            mAt += 8;
            return mData.getLong(mAt - 8);
        }

        private byte[] bytes(final int count) {
            check(count >= 0 && mAt + count <= mData.capacity(), "field beyond the data");
            final byte[] result = new byte[count];
            mData.get(mAt, result);
            mAt += count;
            return result;
        }
    }
}
