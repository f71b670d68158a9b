package com.amazon.avod.smoothstream.dash.standin;

import com.google.common.io.BaseEncoding;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Fragmented MP4 (ISO-BMFF, DASH on-demand profile) test media made in code: init segments of one
 * AVC video or one AAC-LC audio track, and media fragments (moof + mdat) of samples of one size
 * and duration. Every track has id 1. A representation's file is its init segment followed by its
 * fragments ({@link #concat}); the byte ranges are the running sums of the parts' lengths.
 */
public final class Mp4TestMedia {
    /** The codecs attribute of {@link #avcInitSegment}'s track: baseline profile, level 3.0. */
    public static final String AVC_CODECS = "avc1.42C01E";
    /** The codecs attribute of {@link #aacInitSegment}'s track: AAC-LC. */
    public static final String AAC_CODECS = "mp4a.40.2";

    private static final int TRACK_ID = 1;
    /** A baseline picture parameter set: CAVLC, one slice group, deblocking filter control present. */
    private static final byte[] PPS = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
    private static final int[] AAC_SAMPLE_RATES =
            {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    private static final int[] MATRIX = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
    private static final int SYNC_SAMPLE_FLAGS = 0x02000000;
    private static final int NON_SYNC_SAMPLE_FLAGS = 0x01010000;

    private Mp4TestMedia() {
    }

    /**
     * @return ftyp + moov of one AVC video track of the given timescale, whose avcC holds a
     * baseline SPS for {@code width} x {@code height} (multiples of 16) and a PPS.
     */
    public static byte[] avcInitSegment(final int width, final int height, final int timescale) {
        final byte[] sps = sps(width, height);
        final byte[] avcC = box("avcC", new Out().u8(1).u8(sps[1]).u8(sps[2]).u8(sps[3]).u8(0xFF)
                .u8(0xE1).u16(sps.length).bytes(sps).u8(1).u16(PPS.length).bytes(PPS).done());
        final byte[] avc1 = box("avc1", new Out().zeros(6).u16(1).zeros(16).u16(width).u16(height)
                .u32(0x00480000).u32(0x00480000).u32(0).u16(1).zeros(32).u16(0x18).u16(0xFFFF)
                .bytes(avcC).done());
        return initSegment("vide", timescale, width, height, fullBox("vmhd", 0, 1, new Out().zeros(8).done()), avc1);
    }

    /**
     * @return ftyp + moov of one AAC-LC audio track whose timescale is {@code sampleRate}, with
     * its AudioSpecificConfig in esds.
     */
    public static byte[] aacInitSegment(final int sampleRate, final int channels) {
        int rateIndex = 0;
        while (AAC_SAMPLE_RATES[rateIndex] != sampleRate) {
            rateIndex++;
        }
        final byte[] config = {(byte) ((2 << 3) | (rateIndex >> 1)), (byte) (((rateIndex & 1) << 7) | (channels << 3))};
        final byte[] decoderConfig = new Out().u8(4).u8(13 + 2 + config.length).u8(0x40).u8(0x15).zeros(3)
                .u32(128000).u32(128000).u8(5).u8(config.length).bytes(config).done();
        final byte[] esds = fullBox("esds", 0, 0, new Out().u8(3).u8(3 + decoderConfig.length + 3).u16(TRACK_ID)
                .u8(0).bytes(decoderConfig).u8(6).u8(1).u8(2).done());
        final byte[] mp4a = box("mp4a", new Out().zeros(6).u16(1).zeros(8).u16(channels).u16(16).zeros(4)
                .u32(sampleRate << 16).bytes(esds).done());
        return initSegment("soun", sampleRate, 0, 0, fullBox("smhd", 0, 0, new Out().zeros(4).done()), mp4a);
    }

    /**
     * @return moof + mdat of {@code sampleCount} video samples of {@code sampleDuration} (track
     * timescale) and {@code sampleSize} bytes (at least 5), decoding from {@code baseDecodeTime};
     * sample 0 is a sync (IDR) sample. Each sample is one NAL unit with a 4-byte length prefix.
     */
    public static byte[] videoFragment(final int sequenceNumber, final long baseDecodeTime, final int sampleCount,
                                       final int sampleDuration, final int sampleSize) {
        return fragment(true, sequenceNumber, baseDecodeTime, sampleCount, sampleDuration, sampleSize);
    }

    /**
     * @return moof + mdat of {@code sampleCount} audio samples of {@code sampleDuration} (track
     * timescale, i.e. the sample rate) and {@code sampleSize} bytes, decoding from
     * {@code baseDecodeTime}; every sample is a sync sample.
     */
    public static byte[] audioFragment(final int sequenceNumber, final long baseDecodeTime, final int sampleCount,
                                       final int sampleDuration, final int sampleSize) {
        return fragment(false, sequenceNumber, baseDecodeTime, sampleCount, sampleDuration, sampleSize);
    }

    /** @return the parts one after the other, e.g. an init segment and its fragments as one file. */
    public static byte[] concat(final byte[]... parts) {
        final Out out = new Out();
        for (final byte[] part : parts) {
            out.bytes(part);
        }
        return out.done();
    }

    /**
     * @return the codec private data the fragment parser reads from {@link #avcInitSegment} of
     * that size: hex of "00000001" + SPS + "00000001" + PPS.
     */
    public static String avcCodecPrivateData(final int width, final int height) {
        return BaseEncoding.base16().encode(concat(new byte[] {0, 0, 0, 1}, sps(width, height), new byte[] {0, 0, 0, 1}, PPS));
    }

    private static byte[] fragment(final boolean video, final int sequenceNumber, final long baseDecodeTime,
                                   final int sampleCount, final int sampleDuration, final int sampleSize) {
        final Out mdat = new Out();
        for (int i = 0; i < sampleCount; i++) {
            final int start = mdat.size();
            if (video) {
                mdat.u32(sampleSize - 4).u8(i == 0 ? 0x65 : 0x41);
            }
            while (mdat.size() < start + sampleSize) {
                mdat.u8(mdat.size());
            }
        }
        byte[] moof = moof(video, sequenceNumber, baseDecodeTime, sampleCount, sampleDuration, sampleSize, 0);
        moof = moof(video, sequenceNumber, baseDecodeTime, sampleCount, sampleDuration, sampleSize, moof.length + 8);
        return concat(moof, box("mdat", mdat.done()));
    }

    private static byte[] moof(final boolean video, final int sequenceNumber, final long baseDecodeTime,
                               final int sampleCount, final int sampleDuration, final int sampleSize, final int dataOffset) {
        final Out trun = new Out().u32(sampleCount).u32(dataOffset);
        if (video) {
            trun.u32(SYNC_SAMPLE_FLAGS);
        }
        for (int i = 0; i < sampleCount; i++) {
            trun.u32(sampleDuration).u32(sampleSize);
        }
        final Out tfhd = new Out().u32(TRACK_ID);
        if (video) {
            tfhd.u32(NON_SYNC_SAMPLE_FLAGS);
        }
        return box("moof", fullBox("mfhd", 0, 0, new Out().u32(sequenceNumber).done()),
                box("traf", fullBox("tfhd", 0, 0x020000 | (video ? 0x20 : 0), tfhd.done()),
                        fullBox("tfdt", 1, 0, new Out().u64(baseDecodeTime).done()),
                        fullBox("trun", 0, 0x301 | (video ? 0x4 : 0), trun.done())));
    }

    private static byte[] initSegment(final String handler, final int timescale, final int width, final int height,
                                      final byte[] mediaHeader, final byte[] sampleEntry) {
        final byte[] ftyp = box("ftyp", new Out().ascii("iso6").u32(0).ascii("iso6").ascii("dash").done());
        final Out mvhd = new Out().zeros(8).u32(timescale).u32(0).u32(0x00010000).u16(0x0100).zeros(10);
        final Out tkhd = new Out().zeros(8).u32(TRACK_ID).zeros(16).u16(0).u16(0).u16("soun".equals(handler) ? 0x0100 : 0).u16(0);
        for (final int value : MATRIX) {
            mvhd.u32(value);
            tkhd.u32(value);
        }
        mvhd.zeros(24).u32(TRACK_ID + 1);
        tkhd.u32(width << 16).u32(height << 16);
        final byte[] stbl = box("stbl", fullBox("stsd", 0, 0, new Out().u32(1).bytes(sampleEntry).done()),
                fullBox("stts", 0, 0, new Out().u32(0).done()), fullBox("stsc", 0, 0, new Out().u32(0).done()),
                fullBox("stsz", 0, 0, new Out().u32(0).u32(0).done()), fullBox("stco", 0, 0, new Out().u32(0).done()));
        final byte[] dinf = box("dinf", fullBox("dref", 0, 0, new Out().u32(1).bytes(fullBox("url ", 0, 1)).done()));
        final byte[] mdia = box("mdia",
                fullBox("mdhd", 0, 0, new Out().zeros(8).u32(timescale).u32(0).u16(0x55C4).u16(0).done()),
                fullBox("hdlr", 0, 0, new Out().u32(0).ascii(handler).zeros(12).ascii("track").u8(0).done()),
                box("minf", mediaHeader, dinf, stbl));
        final byte[] trex = fullBox("trex", 0, 0, new Out().u32(TRACK_ID).u32(1).u32(0).u32(0).u32(0).done());
        return concat(ftyp, box("moov", fullBox("mvhd", 0, 0, mvhd.done()),
                box("trak", fullBox("tkhd", 0, 3, tkhd.done()), mdia), box("mvex", trex)));
    }

    /** A baseline SPS (NAL type 7, profile 66, constraint flags 0xC0, level 30) of width x height. */
    private static byte[] sps(final int width, final int height) {
        // Fields: ids, frame number size, picture order type 2, one reference frame, no gaps, the size in
        // macroblocks, frames only, direct 8x8 inference, no cropping, no VUI, the stop bit.
        final String bits = ue(0) + ue(0) + ue(2) + ue(1) + "0" + ue(width / 16 - 1) + ue(height / 16 - 1) + "11001";
        final byte[] rbsp = new byte[(bits.length() + 7) / 8];
        for (int i = 0; i < bits.length(); i++) {
            rbsp[i / 8] |= bits.charAt(i) == '1' ? 0x80 >> (i % 8) : 0;
        }
        return concat(new byte[] {0x67, 66, (byte) 0xC0, 30}, rbsp);
    }

    /** An unsigned Exp-Golomb code, as bits. */
    private static String ue(final int value) {
        final String code = Integer.toBinaryString(value + 1);
        return "0".repeat(code.length() - 1) + code;
    }

    private static byte[] box(final String type, final byte[]... payload) {
        final byte[] body = concat(payload);
        return new Out().u32(8 + body.length).ascii(type).bytes(body).done();
    }

    private static byte[] fullBox(final String type, final int version, final int flags, final byte[]... payload) {
        return box(type, concat(new byte[] {(byte) version, (byte) (flags >> 16), (byte) (flags >> 8), (byte) flags}, concat(payload)));
    }

    /** Big-endian byte writer. */
    private static final class Out extends ByteArrayOutputStream {
        Out u8(final int value) {
            write(value);
            return this;
        }

        Out u16(final int value) {
            return u8(value >> 8).u8(value);
        }

        Out u32(final int value) {
            return u16(value >>> 16).u16(value);
        }

        Out u64(final long value) {
            return u32((int) (value >>> 32)).u32((int) value);
        }

        Out zeros(final int count) {
            return bytes(new byte[count]);
        }

        Out ascii(final String text) {
            return bytes(text.getBytes(StandardCharsets.US_ASCII));
        }

        Out bytes(final byte[] data) {
            write(data, 0, data.length);
            return this;
        }

        byte[] done() {
            return toByteArray();
        }
    }
}
