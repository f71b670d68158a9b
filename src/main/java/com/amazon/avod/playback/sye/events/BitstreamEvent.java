/*
 * Turns Sye statistics JSON into a bitstream media event. Factory parses a JSON string, converts
 * the cumulative counters into per-call deltas using totals it keeps between calls, resolves the
 * CDN host to an IP address, and builds an Asset and an Update holding server, byte, packet and
 * frame figures. BitstreamEvent pairs that Asset and Update and reports itself as the Bitstream
 * media event type. Calls to one Factory share its stored totals, so each call's deltas depend on
 * the call before it.
 */
package com.amazon.avod.playback.sye.events;

import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.sye.resources.SyeCdn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class to represent a bitstream update event. Only the Video and Audio asset types are reported.
 */
public class BitstreamEvent implements MediaEvent {

    /**
     * Both parts are required; the constructor throws NullPointerException if either is null.
     */
    private final Asset mAsset;
    private final Update mUpdate;


    public BitstreamEvent(@Nonnull final Asset asset, @Nonnull final Update update) {
        this.mAsset = Preconditions.checkNotNull(asset, "asset");
        this.mUpdate = Preconditions.checkNotNull(update, "update");
    }

    @Nonnull
    public Update getUpdate() {
        return mUpdate;
    }

    @Nonnull
    public Asset getAsset() {
        return mAsset;
    }

    @Nonnull
    @Override
    public MediaEventType getMediaEventType() {
        return MediaEventType.Bitstream;
    }

    /**
     * Building a {@link BitstreamEvent} from a statistics {@link String}.
     * this class keeps a state of the previous statistics to calculate deltas (the statistics
     * contain totals and not deltas).
     */
    public static class Factory {
        /**
         * Running totals from the previous call, used as the baseline for the next delta; all
         * start at zero, so the first call's deltas equal the reported totals.
         */
        private long mBytesReceived;
        private int mPktReceived;
        private int mPktLost;
        private int mPktRetransmitted;
        private int mFramesReceived;
        private int mFramesDecrypted;
        private int mDamagedVideo;
        private int mDamagedAudio;
        private final ObjectMapper mObjectMapper;

        public Factory() {
            // Uses the static mapper from JacksonCache, so every factory shares one instance.
            mObjectMapper = JacksonCache.OBJECT_MAPPER;
            mBytesReceived = 0;
            mPktReceived = 0;
            mPktLost = 0;
            mPktRetransmitted = 0;
            mFramesReceived = 0;
            mFramesDecrypted = 0;
            mDamagedVideo = 0;
            mDamagedAudio = 0;
        }

        /**
         * Parses one statistics string and returns an event for the interval since the previous
         * call. Throws IOException for unparsable JSON or a host that cannot be resolved, and
         * URISyntaxException for a malformed CDN URL; a missing statistics field makes get return
         * null, so the matching asInt or asLong call throws NullPointerException.
         */
        @Nonnull
        public BitstreamEvent fromStatistics(@Nonnull final String stats, @Nonnull final SyeCdn cdn) throws IOException, URISyntaxException {

            JsonNode jsonNode = mObjectMapper.readTree(stats);

            // Bitrate and roundtrip are current readings, so they are passed through as reported
            // rather than turned into deltas.
            int totalBitsPerSecond = jsonNode.get("totalBitsPerSecond").asInt();
            int roundtrip = jsonNode.get("currentRoundtripMillis").asInt();
            // Each delta is the new total minus the stored one: with 1000 bytes stored and a
            // reported total of 1500, numReceivedBytes is 500. A reported total lower than the
            // stored one gives a negative delta.
            long numReceivedBytes = jsonNode.get("numReceivedBytes").asLong() - mBytesReceived;
            int numReceivedPackets = jsonNode.get("numReceivedPackets").asInt() - mPktReceived;
            int numLostPackets = jsonNode.get("numLostPackets").asInt() - mPktLost;
            int numRetransmitPackets = jsonNode.get("numRetransmitPackets").asInt() - mPktRetransmitted;
            int numReceivedFrames = jsonNode.get("numReceivedFrames").asInt() - mFramesReceived;
            int numDecryptedFrames = jsonNode.get("numDecryptedFrames").asInt() - mFramesDecrypted;
            int numDamagedVideoFrames = jsonNode.get("numDamagedVideoFrames").asInt() - mDamagedVideo;
            int numDamagedAudioFrames = jsonNode.get("numDamagedAudioFrames").asInt() - mDamagedAudio;

            // Adding the delta back makes each stored total equal the reported total, 1000 + 500 =
            // 1500 in the example. These updates run before the URI and DNS steps, so if those
            // throw, the totals have still moved on and the next call's deltas start from the new
            // totals.
            mBytesReceived += numReceivedBytes;
            mPktReceived += numReceivedPackets;
            mPktLost += numLostPackets;
            mPktRetransmitted += numRetransmitPackets;
            mFramesReceived += numReceivedFrames;
            mFramesDecrypted += numDecryptedFrames;
            mDamagedVideo += numDamagedVideoFrames;
            mDamagedAudio += numDamagedAudioFrames;

            // Audio and Video are always reported together, whatever the statistics contain; the
            // CDN's urlSetId becomes the consumption id.
            List<Asset.Type> assetTypes = Arrays.asList(Asset.Type.Audio, Asset.Type.Video);
            Asset asset = new Asset(assetTypes, cdn.getUrlSetId());

            URI uri = new URI(cdn.getUrl());
            // Resolves the host through DNS on the calling thread, which may block; an unknown
            // host throws UnknownHostException, which is an IOException.
            InetAddress inetAddress = InetAddress.getByName(uri.getHost());
            // The resolved address is stored as the IPv4 value, and IPv6 is always null here.
            Update.Server server = new Update.Server(uri.getHost(), inetAddress.getHostAddress(), null);
            Update.Bytes bytes = new Update.Bytes(numReceivedBytes);
            Update.Packets packets = new Update.Packets(numReceivedPackets, numLostPackets, numRetransmitPackets);
            Update.Frames frames = new Update.Frames(numReceivedFrames, numDamagedVideoFrames, numDamagedAudioFrames, numDecryptedFrames);
            // The event URL is the full CDN URL, not just its host.
            Update update = new Update(cdn.getUrl(), server, totalBitsPerSecond, roundtrip, bytes, packets, frames);
            return new BitstreamEvent(asset, update);
        }
    }

    /**
     * The media types and consumption id the event applies to; both are required.
     */
    static class Asset {
        private final List<Type> mTypes;
        private final String mConsumptionId;

        public Asset(@Nonnull final List<Type> types, @Nonnull final String consumptionId) {
            mTypes = Preconditions.checkNotNull(types, "types");
            mConsumptionId = Preconditions.checkNotNull(consumptionId, "consumptionId");
        }

        @Nonnull
        public List<Type> getTypes() {
            return mTypes;
        }

        @Nonnull
        public String getConsumptionId() {
            return mConsumptionId;
        }

        /**
         * Factory only uses Video and Audio; TimedText and DRMLicense are never set in this file.
         */
        enum Type {
            Video, Audio, TimedText, DRMLicense
        }
    }

    /**
     * Per-interval report: URL, server, bitrate and roundtrip as read, plus byte, packet and frame
     * counts, which are deltas when built by Factory.
     */
    static class Update {
        private final String mUrl;
        private final Server mServer;
        private final Integer mBitrate;
        private final Integer mRoundtrip;
        private final Bytes mBytes;
        private final Packets mPackets;
        private final Frames mFrames;

        /**
         * All seven arguments must be non-null; the boxed values are checked too, so autoboxed
         * primitives from Factory always pass.
         */
        Update(@Nonnull final String url, @Nonnull final Server server, @Nonnull final Integer bitrate,
               @Nonnull final Integer roundtrip, @Nonnull final Bytes bytes,
               @Nonnull final Packets packets, @Nonnull final Frames frames) {
            mUrl = Preconditions.checkNotNull(url, "url");
            mServer = Preconditions.checkNotNull(server, "server");
            mBitrate = Preconditions.checkNotNull(bitrate, "bitrate");
            mRoundtrip = Preconditions.checkNotNull(roundtrip, "roundtrip");
            mBytes = Preconditions.checkNotNull(bytes, "bytes");
            mPackets = Preconditions.checkNotNull(packets, "packets");
            mFrames = Preconditions.checkNotNull(frames, "frames");
        }

        @Nonnull
        public String getUrl() {
            return mUrl;
        }

        @Nonnull
        public Server getServer() {
            return mServer;
        }

        @Nonnull
        public Integer getBitrate() {
            return mBitrate;
        }

        @Nonnull
        public Integer getRoundtrip() {
            return mRoundtrip;
        }

        @Nonnull
        public Bytes getBytes() {
            return mBytes;
        }

        @Nonnull
        public Packets getPackets() {
            return mPackets;
        }

        @Nonnull
        public Frames getFrames() {
            return mFrames;
        }

        /**
         * Address of the CDN server; hostname and IPv4 are required, while IPv6 may be null.
         */
        static class Server {
            private final String mHostname;
            private final String mIpv4;
            private final String mIpv6;

            Server(@Nonnull final String hostname, @Nonnull final String ipv4, @Nullable final String ipv6) {
                mHostname = Preconditions.checkNotNull(hostname, "hostname");
                mIpv4 = Preconditions.checkNotNull(ipv4, "ipv4");
                mIpv6 = ipv6;
            }

            @Nonnull
            public String getHostname() {
                return mHostname;
            }

            @Nonnull
            public String getIpv4() {
                return mIpv4;
            }


            @Nullable
            public String getIpv6() {
                return mIpv6;
            }
        }

        /**
         * Bytes received in the interval, kept as a Long because byte totals are read with asLong.
         */
        static class Bytes {
            private final Long mReceived;

            Bytes(@Nonnull final Long received) {
                mReceived = Preconditions.checkNotNull(received, "received");
            }

            public Long getReceived() {
                return mReceived;
            }
        }

        /**
         * Packet counts for the interval: received, lost and retransmitted, each the difference of
         * two totals.
         */
        static class Packets {
            private final Integer mReceived;
            private final Integer mLost;
            private final Integer mRetransmitted;

            Packets(@Nonnull final Integer received, @Nonnull final Integer lost, @Nonnull final Integer retransmitted) {
                mReceived = Preconditions.checkNotNull(received, "received");
                mLost = Preconditions.checkNotNull(lost, "lost");
                mRetransmitted = Preconditions.checkNotNull(retransmitted, "retransmitted");
            }

            @Nonnull
            public Integer getReceived() {
                return mReceived;
            }

            @Nonnull
            public Integer getLost() {
                return mLost;
            }

            @Nonnull
            public Integer getRetransmitted() {
                return mRetransmitted;
            }
        }

        /**
         * Frame counts for the interval; damaged frames are split into video and audio, and
         * decrypted frames are counted apart from received ones.
         */
        static class Frames {
            private final Integer mReceived;
            private final Integer mDamagedVideo;
            private final Integer mDamagedAudio;
            private final Integer mDecrypted;

            Frames(@Nonnull final Integer received, @Nonnull final Integer damagedVideo,
                   @Nonnull final Integer damagedAudio, @Nonnull final Integer decrypted) {
                mReceived = Preconditions.checkNotNull(received, "received");
                mDamagedVideo = Preconditions.checkNotNull(damagedVideo, "damagedVideo");
                mDamagedAudio = Preconditions.checkNotNull(damagedAudio, "damagedAudio");
                mDecrypted = Preconditions.checkNotNull(decrypted, "decrypted");
            }

            @Nonnull
            public Integer getReceived() {
                return mReceived;
            }

            @Nonnull
            public Integer getDamagedVideo() {
                return mDamagedVideo;
            }

            @Nonnull
            public Integer getDamagedAudio() {
                return mDamagedAudio;
            }

            @Nonnull
            public Integer getDecrypted() {
                return mDecrypted;
            }

        }

    }
}
