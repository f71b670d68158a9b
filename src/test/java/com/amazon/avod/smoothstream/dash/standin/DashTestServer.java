package com.amazon.avod.smoothstream.dash.standin;

import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * A DASH VOD title served from a MockWebServer on this machine, in the shape the DASH model
 * (DashManifest, DashStreamIndex, DashQualityLevel) reads: one static period; every
 * representation is one fMP4 file ({@link Mp4TestMedia}: init segment, then its fragments) at
 * {@code /media/<id>.mp4}, addressed by a SegmentList of byte ranges, with the adaptation set's
 * SegmentDurations. Clear content (no ContentProtection).
 * <ul>
 * <li>video (AVC, 25 fps, timescale 90000): {@link #VIDEO_IDS} at {@link #VIDEO_BITRATES},
 * 320x240 and 1280x720 (HD), codec private data in the manifest;</li>
 * <li>audio (AAC-LC 48 kHz stereo, {@link #AUDIO_BITRATE}): one adaptation set per language of
 * {@link #AUDIO_LANGUAGES}, audio track ids {@link #AUDIO_TRACK_IDS}.</li>
 * </ul>
 * Fragments last 2 s (audio: 94 AAC frames, 2.005 s). Usage:
 * <pre>
 * DashTestServer title = new DashTestServer(3);          // 3 fragments = 6 s
 * server.setDispatcher(title);                            // or title.answer(request) in your own dispatcher
 * String url = title.manifestUrl(server);                 // http://127.0.0.1:PORT/title.mpd
 * ... title.mediaRequests() ...                           // e.g. ["video-1500k 0-1499", "audio-en 760-3999", ...]
 * </pre>
 * Parsed by the DASH manifest and MP4 fragment parsers' stand-ins in stubs/test, on for every run.
 */
public class DashTestServer extends Dispatcher {
    public static final String MANIFEST_PATH = "/title.mpd";
    public static final String[] VIDEO_IDS = {"video-300k", "video-1500k"};
    public static final int[] VIDEO_BITRATES = {300_000, 1_500_000};
    public static final int[][] VIDEO_SIZES = {{320, 240}, {1280, 720}};
    public static final String[] AUDIO_LANGUAGES = {"en-US", "de-DE"};
    public static final String[] AUDIO_TRACK_IDS = {"en-US_dialog_0", "de-DE_dialog_0"};
    public static final int AUDIO_BITRATE = 128_000;
    public static final String WIDEVINE_KEY_ID = "kid-1";

    private static final int VIDEO_TIMESCALE = 90_000;
    private static final int FRAMES_PER_FRAGMENT = 50;
    private static final int FRAME_DURATION = 3_600;
    private static final int AUDIO_RATE = 48_000;
    private static final int AAC_FRAMES_PER_FRAGMENT = 94;
    private static final int AAC_FRAME_DURATION = 1_024;

    private final int mFragments;
    private final String mManifest;
    /** Each representation's file. */
    private final Map<String, byte[]> mFiles = new LinkedHashMap<>();
    private final List<String> mMediaRequests = Collections.synchronizedList(new ArrayList<>());

    /** A clear title of {@code fragments} fragments of 2 s per stream. */
    public DashTestServer(final int fragments) {
        this(fragments, false);
    }

    /** A title of {@code fragments} fragments of 2 s per stream, protected for Widevine or clear. */
    public DashTestServer(final int fragments, final boolean widevine) {
        mFragments = fragments;
        final String protection = !widevine ? "" : "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"><cenc:pssh>"
                + BaseEncoding.base64().encode(Mp4TestMedia.concat(new byte[] {0x12, (byte) WIDEVINE_KEY_ID.length()},
                        WIDEVINE_KEY_ID.getBytes(StandardCharsets.UTF_8)))
                + "</cenc:pssh></ContentProtection>\n";
        final StringBuilder mpd = new StringBuilder()
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\" type=\"static\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\"")
                .append(" minBufferTime=\"PT2S\" mediaPresentationDuration=\"PT").append(fragments * 2).append("S\">\n")
                .append("<Period id=\"0\" start=\"PT0S\">\n");
        mpd.append("<AdaptationSet mimeType=\"video/mp4\" contentType=\"video\" par=\"16:9\" segmentAlignment=\"true\"")
                .append(" startWithSAP=\"1\" frameRate=\"25\" codecs=\"").append(Mp4TestMedia.AVC_CODECS).append("\">\n")
                .append(protection);
        mpd.append(durations(VIDEO_TIMESCALE, FRAMES_PER_FRAGMENT * FRAME_DURATION));
        for (int i = 0; i < VIDEO_IDS.length; i++) {
            final int width = VIDEO_SIZES[i][0];
            final int height = VIDEO_SIZES[i][1];
            final int sampleSize = VIDEO_BITRATES[i] / 8 / 25;
            final byte[][] parts = new byte[fragments + 1][];
            parts[0] = Mp4TestMedia.avcInitSegment(width, height, VIDEO_TIMESCALE);
            for (int f = 0; f < fragments; f++) {
                parts[f + 1] = Mp4TestMedia.videoFragment(f + 1, (long) f * FRAMES_PER_FRAGMENT * FRAME_DURATION,
                        FRAMES_PER_FRAGMENT, FRAME_DURATION, sampleSize);
            }
            mpd.append("<Representation id=\"").append(VIDEO_IDS[i]).append("\" bandwidth=\"").append(VIDEO_BITRATES[i])
                    .append("\" width=\"").append(width).append("\" height=\"").append(height)
                    .append("\" codecPrivateData=\"").append(Mp4TestMedia.avcCodecPrivateData(width, height)).append("\">\n")
                    .append(representation(VIDEO_IDS[i], VIDEO_TIMESCALE, parts)).append("</Representation>\n");
        }
        mpd.append("</AdaptationSet>\n");
        final int aacFrameSize = AUDIO_BITRATE / 8 * AAC_FRAME_DURATION / AUDIO_RATE;
        for (int i = 0; i < AUDIO_LANGUAGES.length; i++) {
            final String id = "audio-" + AUDIO_LANGUAGES[i].substring(0, 2);
            final byte[][] parts = new byte[fragments + 1][];
            parts[0] = Mp4TestMedia.aacInitSegment(AUDIO_RATE, 2);
            for (int f = 0; f < fragments; f++) {
                parts[f + 1] = Mp4TestMedia.audioFragment(f + 1, (long) f * AAC_FRAMES_PER_FRAGMENT * AAC_FRAME_DURATION,
                        AAC_FRAMES_PER_FRAGMENT, AAC_FRAME_DURATION, aacFrameSize);
            }
            mpd.append("<AdaptationSet mimeType=\"audio/mp4\" contentType=\"audio\" lang=\"").append(AUDIO_LANGUAGES[i])
                    .append("\" audioTrackId=\"").append(AUDIO_TRACK_IDS[i]).append("\" codecs=\"")
                    .append(Mp4TestMedia.AAC_CODECS).append("\" audioSamplingRate=\"").append(AUDIO_RATE).append("\">\n").append(protection)
                    .append("<AudioChannelConfiguration schemeIdUri=\"urn:mpeg:dash:23003:3:audio_channel_configuration:2011\" value=\"2\"/>\n")
                    .append(durations(AUDIO_RATE, AAC_FRAMES_PER_FRAGMENT * AAC_FRAME_DURATION))
                    .append("<Representation id=\"").append(id).append("\" bandwidth=\"").append(AUDIO_BITRATE).append("\">\n")
                    .append(representation(id, AUDIO_RATE, parts)).append("</Representation>\n</AdaptationSet>\n");
        }
        mManifest = mpd.append("</Period>\n</MPD>\n").toString();
    }

    /** @return the manifest's URL on {@code server} (whose dispatcher is this, or calls {@link #answer}). */
    public String manifestUrl(final MockWebServer server) {
        return server.url(MANIFEST_PATH).toString();
    }

    /** @return the MPD text served at {@link #MANIFEST_PATH}. */
    public String manifest() {
        return mManifest;
    }

    /**
     * @return the media requests so far, in order, as "representation-id first-last" (the byte
     * range asked for), e.g. "video-1500k 0-1499".
     */
    public List<String> mediaRequests() {
        synchronized (mMediaRequests) {
            return new ArrayList<>(mMediaRequests);
        }
    }

    /**
     * @return the answer to a request for the manifest or a representation's file (whole, or the
     * byte range of its Range header: 206), or null for any other path.
     */
    public MockResponse answer(final RecordedRequest request) {
        final String path = request.getPath();
        if (MANIFEST_PATH.equals(path)) {
            return new MockResponse().setHeader("Content-Type", "application/dash+xml").setBody(mManifest);
        }
        if (path == null || !path.startsWith("/media/") || !path.endsWith(".mp4")) {
            return null;
        }
        final String id = path.substring("/media/".length(), path.length() - ".mp4".length());
        final byte[] file = mFiles.get(id);
        if (file == null) {
            return null;
        }
        final String range = request.getHeader("Range");
        long first = 0;
        long last = file.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            final String[] bounds = range.substring("bytes=".length()).split("-");
            first = Long.parseLong(bounds[0].trim());
            if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
                last = Math.min(last, Long.parseLong(bounds[1].trim()));
            }
        }
        mMediaRequests.add(id + " " + first + "-" + last);
        final MockResponse response = new MockResponse().setHeader("Content-Type", "video/mp4")
                .setBody(new Buffer().write(file, (int) first, (int) (last - first + 1)));
        if (range != null) {
            response.setResponseCode(206).setHeader("Content-Range", "bytes " + first + "-" + last + "/" + file.length);
        }
        return response;
    }

    @Override
    public MockResponse dispatch(final RecordedRequest request) {
        final MockResponse answer = answer(request);
        return answer != null ? answer : new MockResponse().setResponseCode(404);
    }

    /** The adaptation set's SegmentDurations: every fragment lasts {@code duration}. */
    private String durations(final int timescale, final int duration) {
        return "<SegmentDurations timescale=\"" + timescale + "\"><S t=\"0\" d=\"" + duration + "\" r=\""
                + (mFragments - 1) + "\"/></SegmentDurations>\n";
    }

    /** Stores the representation's file and returns its BaseURL and SegmentList of byte ranges. */
    private String representation(final String id, final int timescale, final byte[][] parts) {
        mFiles.put(id, Mp4TestMedia.concat(parts));
        final StringBuilder list = new StringBuilder("<BaseURL>media/").append(id).append(".mp4</BaseURL>\n")
                .append("<SegmentList timescale=\"").append(timescale).append("\">\n")
                .append("<Initialization range=\"0-").append(parts[0].length - 1).append("\"/>\n");
        long offset = parts[0].length;
        for (int f = 1; f < parts.length; f++) {
            list.append("<SegmentURL mediaRange=\"").append(offset).append('-').append(offset + parts[f].length - 1)
                    .append("\"/>\n");
            offset += parts[f].length;
        }
        return list.append("</SegmentList>\n").toString();
    }
}
