/*
 * Holds playback bitrate caps, overhead factors and audio settings as named configuration values
 * with built-in defaults, all reached through one shared instance. A video cap is found in three
 * steps: the FourCC string picks the HEVC or AVC tables, the resolution band picks a per-band
 * table, and the MediaQuality picks the configuration value inside it. Streaming, download and
 * caching each have their own set of tables. A null quality, HIGHEST or a null resolution skips
 * the lookup and yields Integer.MAX_VALUE, meaning no cap. The tables are built once in the
 * constructor and never change, while the numbers they point to are read through getValue() at
 * each getter call.
 */
package com.amazon.avod.media.playback.internal.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extends MediaConfigBase, whose newIntConfigValue, newFloatConfigValue, newBooleanConfigValue and
 * newEnumConfigValue create every setting here from a key string and a default. The key strings
 * decide which configured entry each setting reads, so renaming one changes where its value comes
 * from.
 */
public class MediaQualityConfig extends MediaConfigBase {
    /**
     * Compared after the input is upper-cased with Locale.US, so "hvc1", "Hev1" and "HEV1" all
     * count as HEVC; any other FourCC, for example "avc1", goes to the AVC tables.
     */
    private static final Set<String> HEVC_FOUR_CC_CODES = ImmutableSet.of("HVC1", "HEV1");

    /**
     * Built during class initialisation, before the fields declared below it in text order. The
     * int and String defaults below are compile-time constants, so the constructor still sees
     * their values. Turning one into a non-constant expression, such as a method call, would make
     * the constructor read 0 or null, because ordinary static fields initialise in textual order.
     */
    public static final MediaQualityConfig INSTANCE = new MediaQualityConfig();

    /**
     * The default media quality.
     */
    public static final MediaQuality DEFAULT_MEDIA_QUALITY = MediaQuality.MEDIUM;

    /**
     * These Integer.MAX_VALUE defaults leave the HIGH tier of HD and UHD, for both AVC and HEVC,
     * effectively uncapped for streaming and download until a configured value replaces them. It
     * is the same number the cap getters return for HIGHEST.
     */
    private static final int VIDEO_HD_HIGH_BITRATE_DEFAULT = Integer.MAX_VALUE;
    private static final int VIDEO_HEVC_HD_HIGH_BITRATE_DEFAULT = Integer.MAX_VALUE;
    private static final int VIDEO_UHD_HIGH_BITRATE_DEFAULT = Integer.MAX_VALUE;
    private static final int VIDEO_HEVC_UHD_HIGH_BITRATE_DEFAULT = Integer.MAX_VALUE;
    /**
     * Defaults in bits per second returned by getAudioBitrate: 128000 for stereo and 256000 for
     * Dolby.
     */
    private static final int AUDIO_STEREO_BITRATE_DEFAULT = 128000;
    private static final int AUDIO_DOLBY_BITRATE_DEFAULT = 256000;
    /**
     * The download key names are public constants, unlike the streaming and caching keys, which
     * are inline literals, so code outside this class can name the same keys. The download tables
     * reuse the streaming default numbers for the matching codec, band and tier.
     */
    public static final String DOWNLOAD_BITRATE_AVC_SD_HIGH = "playback_SDDownloadHighVideoBitrate";
    public static final String DOWNLOAD_BITRATE_AVC_SD_MEDIUM = "playback_SDDownloadMediumVideoBitrate";
    public static final String DOWNLOAD_BITRATE_AVC_SD_LOW = "playback_SDDownloadLowVideoBitrate";
    public static final String DOWNLOAD_BITRATE_AVC_SD_LOWEST = "playback_SDDownloadLowestVideoBitrate";
    public static final String DOWNLOAD_BITRATE_AVC_HD_HIGH = "playback_HDDownloadHighVideoBitrate";
    public static final String DOWNLOAD_BITRATE_AVC_HD_MEDIUM = "playback_HDDownloadMediumVideoBitrate";
    public static final String DOWNLOAD_BITRATE_AVC_HD_LOW = "playback_HDDownloadLowVideoBitrate";
    public static final String DOWNLOAD_BITRATE_AVC_HD_LOWEST = "playback_HDDownloadLowestVideoBitrate";
    public static final String DOWNLOAD_BITRATE_AVC_UHD_HIGH = "playback_UHDDownloadHighVideoBitrate";
    public static final String DOWNLOAD_BITRATE_AVC_UHD_MEDIUM = "playback_UHDDownloadMediumVideoBitrate";
    public static final String DOWNLOAD_BITRATE_AVC_UHD_LOW = "playback_UHDDownloadLowVideoBitrate";
    public static final String DOWNLOAD_BITRATE_AVC_UHD_LOWEST = "playback_UHDDownloadLowestVideoBitrate";
    public static final String DOWNLOAD_BITRATE_HEVC_SD_HIGH = "playback_HevcSDDownloadHighVideoBitrate";
    public static final String DOWNLOAD_BITRATE_HEVC_SD_MEDIUM = "playback_HevcSDDownloadMediumVideoBitrate";
    public static final String DOWNLOAD_BITRATE_HEVC_SD_LOW = "playback_HevcSDDownloadLowVideoBitrate";
    public static final String DOWNLOAD_BITRATE_HEVC_SD_LOWEST = "playback_HevcSDDownloadLowestVideoBitrate";
    public static final String DOWNLOAD_BITRATE_HEVC_HD_HIGH = "playback_HevcHDDownloadHighVideoBitrate";
    public static final String DOWNLOAD_BITRATE_HEVC_HD_MEDIUM = "playback_HevcHDDownloadMediumVideoBitrate";
    public static final String DOWNLOAD_BITRATE_HEVC_HD_LOW = "playback_HevcHDDownloadLowVideoBitrate";
    public static final String DOWNLOAD_BITRATE_HEVC_HD_LOWEST = "playback_HevcHDDownloadLowestVideoBitrate";
    public static final String DOWNLOAD_BITRATE_HEVC_UHD_HIGH = "playback_HevcUHDDownloadHighVideoBitrate";
    public static final String DOWNLOAD_BITRATE_HEVC_UHD_MEDIUM = "playback_HevcUHDDownloadMediumVideoBitrate";
    public static final String DOWNLOAD_BITRATE_HEVC_UHD_LOW = "playback_HevcUHDDownloadLowVideoBitrate";
    public static final String DOWNLOAD_BITRATE_HEVC_UHD_LOWEST = "playback_HevcUHDDownloadLowestVideoBitrate";

    /**
     * Audio caps per tier: LOWEST, LOW and MEDIUM share 256000, and only HIGH rises to 448000, so
     * by default only the top mapped tier allows a higher audio bitrate.
     */
    private static final int AUDIO_LOWEST_BITRATE_CAP_DEFAULT = 256000;
    private static final int AUDIO_LOW_BITRATE_CAP_DEFAULT = 256000;
    private static final int AUDIO_MEDIUM_BITRATE_CAP_DEFAULT = 256000;
    private static final int AUDIO_HIGH_BITRATE_CAP_DEFAULT = 448000;

    /**
     * AVC SD defaults rise from LOWEST to HIGH: 100_000, 500_000, 800_000, then 2_400_000. The
     * caching tables reuse the MEDIUM figure for both MEDIUM and HIGH.
     */
    private static final int VIDEO_SD_MEDIUM_BITRATE_DEFAULT = 800_000;
    private static final int VIDEO_SD_LOW_BITRATE_DEFAULT = 500_000;
    private static final int VIDEO_SD_LOWEST_BITRATE_DEFAULT = 100_000;
    private static final int VIDEO_SD_HIGH_BITRATE_DEFAULT = 2_400_000;

    /**
     * HEVC defaults are lower than AVC at LOW, MEDIUM and the SD HIGH tier, for instance 650_000
     * against 800_000 for SD MEDIUM. At LOWEST, HEVC uses 120_000 against 100_000 for AVC.
     */
    private static final int VIDEO_HEVC_SD_HIGH_BITRATE_DEFAULT = 1_000_000;
    private static final int VIDEO_HEVC_SD_MEDIUM_BITRATE_DEFAULT = 650_000;
    private static final int VIDEO_HEVC_SD_LOW_BITRATE_DEFAULT = 450_000;
    private static final int VIDEO_HEVC_SD_LOWEST_BITRATE_DEFAULT = 120_000;

    /**
     * The HD HIGH tier takes VIDEO_HD_HIGH_BITRATE_DEFAULT above. HD LOW and LOWEST equal the SD
     * figures, so by default AVC HD and SD differ only at MEDIUM and HIGH.
     */
    private static final int VIDEO_HD_MEDIUM_BITRATE_DEFAULT = 3_000_000;
    private static final int VIDEO_HD_LOW_BITRATE_DEFAULT = 500_000;
    private static final int VIDEO_HD_LOWEST_BITRATE_DEFAULT = 100_000;

    /**
     * 1_950_000 is also the HEVC UHD LOW default and the HEVC caching default for HD and UHD at
     * both MEDIUM and HIGH.
     */
    private static final int VIDEO_HEVC_HD_MEDIUM_BITRATE_DEFAULT = 1_950_000;
    private static final int VIDEO_HEVC_HD_LOW_BITRATE_DEFAULT = 450_000;
    private static final int VIDEO_HEVC_HD_LOWEST_BITRATE_DEFAULT = 120_000;

    /**
     * The AVC UHD caching table does not use the MEDIUM figure here; its MEDIUM and HIGH entries
     * default to a literal 3_000_000, the HD figure.
     */
    private static final int VIDEO_UHD_MEDIUM_BITRATE_DEFAULT = 8_000_000;
    private static final int VIDEO_UHD_LOW_BITRATE_DEFAULT = 3_000_000;
    private static final int VIDEO_UHD_LOWEST_BITRATE_DEFAULT = 100_000;

    /**
     * LOWEST stays at 120_000, as it does in every HEVC band.
     */
    private static final int VIDEO_HEVC_UHD_MEDIUM_BITRATE_DEFAULT = 5_000_000;
    private static final int VIDEO_HEVC_UHD_LOW_BITRATE_DEFAULT = 1_950_000;
    private static final int VIDEO_HEVC_UHD_LOWEST_BITRATE_DEFAULT = 120_000;

    /**
     * A single factor with default 0.1, returned as-is by getDataConsumptionOverheadFactor; unlike
     * mBitsPerSecondOverheadFactors, it does not vary with quality.
     */
    private final ConfigurationValue<Float> mDataConsumptionOverheadFactor;
    /**
     * Per-quality overhead factors that fall as quality rises: 0.2, 0.15, 0.1 and 0.05 from LOWEST
     * to HIGH. HIGHEST has no entry.
     */
    private final ImmutableMap<MediaQuality, ConfigurationValue<Float>> mBitsPerSecondOverheadFactors;
    /**
     * Each per-band table holds exactly LOWEST, LOW, MEDIUM and HIGH, so getBitrate always finds
     * LOW when it needs its fallback.
     */
    private final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mStreamingAvcSDVideoBitrates;
    private final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mStreamingAvcHDVideoBitrates;
    private final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mStreamingAvcUHDVideoBitrates;
    private final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mStreamingHevcSDVideoBitrates;
    private final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mStreamingHevcHDVideoBitrates;
    private final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mStreamingHevcUHDVideoBitrates;
    /**
     * Download tables have the same shape and default numbers as the streaming ones but read the
     * DOWNLOAD_BITRATE_* keys.
     */
    private final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mDownloadAvcSDVideoBitrates;
    private final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mDownloadAvcHDVideoBitrates;
    private final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mDownloadAvcUHDVideoBitrates;
    private final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mDownloadHevcSDVideoBitrates;
    private final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mDownloadHevcHDVideoBitrates;
    private final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mDownloadHevcUHDVideoBitrates;
    /**
     * Caching tables default LOWEST and LOW like streaming, but MEDIUM and HIGH default to the
     * same number, so by default caching at HIGH is capped no higher than at MEDIUM.
     */
    private final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mCachingAvcSDVideoBitrates;
    private final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mCachingAvcHDVideoBitrates;
    private final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mCachingAvcUHDVideoBitrates;
    private final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mCachingHevcSDVideoBitrates;
    private final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mCachingHevcHDVideoBitrates;
    private final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mCachingHevcUHDVideoBitrates;
    /**
     * Read by getAudioBitrateCap; HIGHEST has no entry, so it falls back to the LOW entry there.
     */
    private final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mAudioBitrateCaps;
    /**
     * Band-to-table indexes, one per codec and purpose. HD_1080P points at the same HD table as
     * HD, so the HD keys set the caps for both bands.
     */
    private final ImmutableMap<VideoResolution.ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>> mAvcStreamingResolutionBitrateMap;
    private final ImmutableMap<VideoResolution.ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>> mHevcStreamingResolutionBitrateMap;
    private final ImmutableMap<VideoResolution.ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>> mAvcCachingResolutionBitrateMap;
    private final ImmutableMap<VideoResolution.ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>> mHevcCachingResolutionBitrateMap;
    private final ImmutableMap<VideoResolution.ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>> mAvcDownloadResolutionBitrateMap;
    private final ImmutableMap<VideoResolution.ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>> mHevcDownloadResolutionBitrateMap;
    /**
     * Plain audio bitrates chosen by getAudioBitrate, independent of quality.
     */
    private final ConfigurationValue<Integer> mAudioStereoBitrate;
    private final ConfigurationValue<Integer> mAudioDolbyBitrate;
    /**
     * Defaults to true; returned as-is by getAtmosSelectionMenuEnabled.
     */
    private final ConfigurationValue<Boolean> mAtmosSelectionMenuEnabled;
    /**
     * Enum-typed setting with default MEDIUM, returned by getLiveCacheQualityCapPrePlayerBind.
     */
    private final ConfigurationValue<MediaQuality> mLiveCacheQualityCapPrePlayerBind;

    /**
     * Private, so INSTANCE is the only object. The band indexes must be built after the per-band
     * maps they reference; the compiler rejects reading a final field before it is assigned.
     */
    private MediaQualityConfig() {
        mDataConsumptionOverheadFactor = newFloatConfigValue("DataConsumptionOverheadFactor", 0.1f);
        // HIGHEST is passed in the separate set rather than given a factor;
        // getBitsPerSecondOverheadFactor answers it with HIGH's factor.
        mBitsPerSecondOverheadFactors = Preconditions2.checkFullKeyMappingWithBlacklist(
                MediaQuality.class,
                ImmutableMap.of(MediaQuality.LOWEST, newFloatConfigValue("LowestQualityOverheadFactor", 0.2f),
                        MediaQuality.LOW, newFloatConfigValue("LowQualityOverheadFactor", 0.15f),
                        MediaQuality.MEDIUM, newFloatConfigValue("MediumQualityOverheadFactor", 0.1f),
                        MediaQuality.HIGH, newFloatConfigValue("HighQualityOverheadFactor", 0.05f)),
                ImmutableSet.of(MediaQuality.HIGHEST));

        // ImmutableMap.builder rejects duplicate keys and null values at build(), so a repeated or
        // null entry fails during class initialisation instead of silently overwriting another.
        mStreamingAvcSDVideoBitrates = ImmutableMap.<MediaQuality, ConfigurationValue<Integer>>builder()
            .put(MediaQuality.LOWEST, newIntConfigValue("playback_SDStreamingLowestVideoBitrate", VIDEO_SD_LOWEST_BITRATE_DEFAULT))
            .put(MediaQuality.LOW, newIntConfigValue("playback_SDStreamingLowVideoBitrate", VIDEO_SD_LOW_BITRATE_DEFAULT))
            .put(MediaQuality.MEDIUM, newIntConfigValue("playback_SDStreamingMediumVideoBitrate", VIDEO_SD_MEDIUM_BITRATE_DEFAULT))
            .put(MediaQuality.HIGH, newIntConfigValue("playback_SDStreamingHighVideoBitrate", VIDEO_SD_HIGH_BITRATE_DEFAULT))
            .build();

        mStreamingAvcHDVideoBitrates = ImmutableMap.<MediaQuality, ConfigurationValue<Integer>>builder()
            .put(MediaQuality.LOWEST, newIntConfigValue("playback_HDStreamingLowestVideoBitrate", VIDEO_HD_LOWEST_BITRATE_DEFAULT))
            .put(MediaQuality.LOW, newIntConfigValue("playback_HDStreamingLowVideoBitrate", VIDEO_HD_LOW_BITRATE_DEFAULT))
            .put(MediaQuality.MEDIUM, newIntConfigValue("playback_HDStreamingMediumVideoBitrate", VIDEO_HD_MEDIUM_BITRATE_DEFAULT))
            .put(MediaQuality.HIGH, newIntConfigValue("playback_HDStreamingHighVideoBitrate", VIDEO_HD_HIGH_BITRATE_DEFAULT))
            .build();

        mStreamingAvcUHDVideoBitrates = ImmutableMap.<MediaQuality, ConfigurationValue<Integer>>builder()
            .put(MediaQuality.LOWEST, newIntConfigValue("playback_UHDStreamingLowestVideoBitrate", VIDEO_UHD_LOWEST_BITRATE_DEFAULT))
            .put(MediaQuality.LOW, newIntConfigValue("playback_UHDStreamingLowVideoBitrate", VIDEO_UHD_LOW_BITRATE_DEFAULT))
            .put(MediaQuality.MEDIUM, newIntConfigValue("playback_UHDStreamingMediumVideoBitrate", VIDEO_UHD_MEDIUM_BITRATE_DEFAULT))
            .put(MediaQuality.HIGH, newIntConfigValue("playback_UHDStreamingHighVideoBitrate", VIDEO_UHD_HIGH_BITRATE_DEFAULT))
            .build();

        mStreamingHevcSDVideoBitrates = ImmutableMap.<MediaQuality, ConfigurationValue<Integer>>builder()
            .put(MediaQuality.LOWEST, newIntConfigValue("playback_HevcSDStreamingLowestVideoBitrate", VIDEO_HEVC_SD_LOWEST_BITRATE_DEFAULT))
            .put(MediaQuality.LOW, newIntConfigValue("playback_HevcSDStreamingLowVideoBitrate", VIDEO_HEVC_SD_LOW_BITRATE_DEFAULT))
            .put(MediaQuality.MEDIUM, newIntConfigValue("playback_HevcSDStreamingMediumVideoBitrate", VIDEO_HEVC_SD_MEDIUM_BITRATE_DEFAULT))
            .put(MediaQuality.HIGH, newIntConfigValue("playback_HevcSDStreamingHighVideoBitrate", VIDEO_HEVC_SD_HIGH_BITRATE_DEFAULT))
            .build();

        mStreamingHevcHDVideoBitrates = ImmutableMap.<MediaQuality, ConfigurationValue<Integer>>builder()
            .put(MediaQuality.LOWEST, newIntConfigValue("playback_HevcHDStreamingLowestVideoBitrate", VIDEO_HEVC_HD_LOWEST_BITRATE_DEFAULT))
            .put(MediaQuality.LOW, newIntConfigValue("playback_HevcHDStreamingLowVideoBitrate", VIDEO_HEVC_HD_LOW_BITRATE_DEFAULT))
            .put(MediaQuality.MEDIUM, newIntConfigValue("playback_HevcHDStreamingMediumVideoBitrate", VIDEO_HEVC_HD_MEDIUM_BITRATE_DEFAULT))
            .put(MediaQuality.HIGH, newIntConfigValue("playback_HevcHDStreamingHighVideoBitrate", VIDEO_HEVC_HD_HIGH_BITRATE_DEFAULT))
            .build();

        mStreamingHevcUHDVideoBitrates = ImmutableMap.<MediaQuality, ConfigurationValue<Integer>>builder()
            .put(MediaQuality.LOWEST, newIntConfigValue("playback_HevcUHDStreamingLowestVideoBitrate", VIDEO_HEVC_UHD_LOWEST_BITRATE_DEFAULT))
            .put(MediaQuality.LOW, newIntConfigValue("playback_HevcUHDStreamingLowVideoBitrate", VIDEO_HEVC_UHD_LOW_BITRATE_DEFAULT))
            .put(MediaQuality.MEDIUM, newIntConfigValue("playback_HevcUHDStreamingMediumVideoBitrate", VIDEO_HEVC_UHD_MEDIUM_BITRATE_DEFAULT))
            .put(MediaQuality.HIGH, newIntConfigValue("playback_HevcUHDStreamingHighVideoBitrate", VIDEO_HEVC_UHD_HIGH_BITRATE_DEFAULT))
            .build();

        // Keys come from the public constants and defaults from the streaming constants, so
        // changing a streaming default also changes the matching download default.
        mDownloadAvcSDVideoBitrates = ImmutableMap.<MediaQuality, ConfigurationValue<Integer>>builder()
            .put(MediaQuality.LOWEST, newIntConfigValue(DOWNLOAD_BITRATE_AVC_SD_LOWEST, VIDEO_SD_LOWEST_BITRATE_DEFAULT))
            .put(MediaQuality.LOW, newIntConfigValue(DOWNLOAD_BITRATE_AVC_SD_LOW, VIDEO_SD_LOW_BITRATE_DEFAULT))
            .put(MediaQuality.MEDIUM, newIntConfigValue(DOWNLOAD_BITRATE_AVC_SD_MEDIUM, VIDEO_SD_MEDIUM_BITRATE_DEFAULT))
            .put(MediaQuality.HIGH, newIntConfigValue(DOWNLOAD_BITRATE_AVC_SD_HIGH, VIDEO_SD_HIGH_BITRATE_DEFAULT))
            .build();

        mDownloadAvcHDVideoBitrates = ImmutableMap.<MediaQuality, ConfigurationValue<Integer>>builder()
            .put(MediaQuality.LOWEST, newIntConfigValue(DOWNLOAD_BITRATE_AVC_HD_LOWEST, VIDEO_HD_LOWEST_BITRATE_DEFAULT))
            .put(MediaQuality.LOW, newIntConfigValue(DOWNLOAD_BITRATE_AVC_HD_LOW, VIDEO_HD_LOW_BITRATE_DEFAULT))
            .put(MediaQuality.MEDIUM, newIntConfigValue(DOWNLOAD_BITRATE_AVC_HD_MEDIUM, VIDEO_HD_MEDIUM_BITRATE_DEFAULT))
            .put(MediaQuality.HIGH, newIntConfigValue(DOWNLOAD_BITRATE_AVC_HD_HIGH, VIDEO_HD_HIGH_BITRATE_DEFAULT))
            .build();

        mDownloadAvcUHDVideoBitrates = ImmutableMap.<MediaQuality, ConfigurationValue<Integer>>builder()
            .put(MediaQuality.LOWEST, newIntConfigValue(DOWNLOAD_BITRATE_AVC_UHD_LOWEST, VIDEO_UHD_LOWEST_BITRATE_DEFAULT))
            .put(MediaQuality.LOW, newIntConfigValue(DOWNLOAD_BITRATE_AVC_UHD_LOW, VIDEO_UHD_LOW_BITRATE_DEFAULT))
            .put(MediaQuality.MEDIUM, newIntConfigValue(DOWNLOAD_BITRATE_AVC_UHD_MEDIUM, VIDEO_UHD_MEDIUM_BITRATE_DEFAULT))
            .put(MediaQuality.HIGH, newIntConfigValue(DOWNLOAD_BITRATE_AVC_UHD_HIGH, VIDEO_UHD_HIGH_BITRATE_DEFAULT))
            .build();

        mDownloadHevcSDVideoBitrates = ImmutableMap.<MediaQuality, ConfigurationValue<Integer>>builder()
            .put(MediaQuality.LOWEST, newIntConfigValue(DOWNLOAD_BITRATE_HEVC_SD_LOWEST, VIDEO_HEVC_SD_LOWEST_BITRATE_DEFAULT))
            .put(MediaQuality.LOW, newIntConfigValue(DOWNLOAD_BITRATE_HEVC_SD_LOW, VIDEO_HEVC_SD_LOW_BITRATE_DEFAULT))
            .put(MediaQuality.MEDIUM, newIntConfigValue(DOWNLOAD_BITRATE_HEVC_SD_MEDIUM, VIDEO_HEVC_SD_MEDIUM_BITRATE_DEFAULT))
            .put(MediaQuality.HIGH, newIntConfigValue(DOWNLOAD_BITRATE_HEVC_SD_HIGH, VIDEO_HEVC_SD_HIGH_BITRATE_DEFAULT))
            .build();

        mDownloadHevcHDVideoBitrates = ImmutableMap.<MediaQuality, ConfigurationValue<Integer>>builder()
            .put(MediaQuality.LOWEST, newIntConfigValue(DOWNLOAD_BITRATE_HEVC_HD_LOWEST, VIDEO_HEVC_HD_LOWEST_BITRATE_DEFAULT))
            .put(MediaQuality.LOW, newIntConfigValue(DOWNLOAD_BITRATE_HEVC_HD_LOW, VIDEO_HEVC_HD_LOW_BITRATE_DEFAULT))
            .put(MediaQuality.MEDIUM, newIntConfigValue(DOWNLOAD_BITRATE_HEVC_HD_MEDIUM, VIDEO_HEVC_HD_MEDIUM_BITRATE_DEFAULT))
            .put(MediaQuality.HIGH, newIntConfigValue(DOWNLOAD_BITRATE_HEVC_HD_HIGH, VIDEO_HEVC_HD_HIGH_BITRATE_DEFAULT))
            .build();

        mDownloadHevcUHDVideoBitrates = ImmutableMap.<MediaQuality, ConfigurationValue<Integer>>builder()
            .put(MediaQuality.LOWEST, newIntConfigValue(DOWNLOAD_BITRATE_HEVC_UHD_LOWEST, VIDEO_HEVC_UHD_LOWEST_BITRATE_DEFAULT))
            .put(MediaQuality.LOW, newIntConfigValue(DOWNLOAD_BITRATE_HEVC_UHD_LOW, VIDEO_HEVC_UHD_LOW_BITRATE_DEFAULT))
            .put(MediaQuality.MEDIUM, newIntConfigValue(DOWNLOAD_BITRATE_HEVC_UHD_MEDIUM, VIDEO_HEVC_UHD_MEDIUM_BITRATE_DEFAULT))
            .put(MediaQuality.HIGH, newIntConfigValue(DOWNLOAD_BITRATE_HEVC_UHD_HIGH, VIDEO_HEVC_UHD_HIGH_BITRATE_DEFAULT))
            .build();

        // MEDIUM and HIGH use literal defaults rather than named constants. 800_000 equals
        // VIDEO_SD_MEDIUM_BITRATE_DEFAULT, but changing that constant will not change these two
        // entries.
        mCachingAvcSDVideoBitrates = ImmutableMap.<MediaQuality, ConfigurationValue<Integer>>builder()
            .put(MediaQuality.LOWEST, newIntConfigValue("playback_SDCachingLowestVideoBitrate", VIDEO_SD_LOWEST_BITRATE_DEFAULT))
            .put(MediaQuality.LOW, newIntConfigValue("playback_SDCachingLowVideoBitrate", VIDEO_SD_LOW_BITRATE_DEFAULT))
            .put(MediaQuality.MEDIUM, newIntConfigValue("playback_SDCachingMediumVideoBitrate", 800_000))
            .put(MediaQuality.HIGH, newIntConfigValue("playback_SDCachingHighVideoBitrate", 800_000))
            .build();

        mCachingAvcHDVideoBitrates = ImmutableMap.<MediaQuality, ConfigurationValue<Integer>>builder()
            .put(MediaQuality.LOWEST, newIntConfigValue("playback_HDCachingLowestVideoBitrate", VIDEO_HD_LOWEST_BITRATE_DEFAULT))
            .put(MediaQuality.LOW, newIntConfigValue("playback_HDCachingLowVideoBitrate", VIDEO_HD_LOW_BITRATE_DEFAULT))
            .put(MediaQuality.MEDIUM, newIntConfigValue("playback_HDCachingMediumVideoBitrate", 3_000_000))
            .put(MediaQuality.HIGH, newIntConfigValue("playback_HDCachingHighVideoBitrate", 3_000_000))
            .build();

        // MEDIUM and HIGH default to 3_000_000 here, the HD figure, not the 8_000_000 UHD MEDIUM
        // streaming default.
        mCachingAvcUHDVideoBitrates = ImmutableMap.<MediaQuality, ConfigurationValue<Integer>>builder()
            .put(MediaQuality.LOWEST, newIntConfigValue("playback_UHDCachingLowestVideoBitrate", VIDEO_UHD_LOWEST_BITRATE_DEFAULT))
            .put(MediaQuality.LOW, newIntConfigValue("playback_UHDCachingLowVideoBitrate", VIDEO_UHD_LOW_BITRATE_DEFAULT))
            .put(MediaQuality.MEDIUM, newIntConfigValue("playback_UHDCachingMediumVideoBitrate", 3_000_000))
            .put(MediaQuality.HIGH, newIntConfigValue("playback_UHDCachingHighVideoBitrate", 3_000_000))
            .build();

        mCachingHevcSDVideoBitrates = ImmutableMap.<MediaQuality, ConfigurationValue<Integer>>builder()
            .put(MediaQuality.LOWEST, newIntConfigValue("playback_HevcSDCachingLowestVideoBitrate", VIDEO_HEVC_SD_LOWEST_BITRATE_DEFAULT))
            .put(MediaQuality.LOW, newIntConfigValue("playback_HevcSDCachingLowVideoBitrate", VIDEO_HEVC_SD_LOW_BITRATE_DEFAULT))
            .put(MediaQuality.MEDIUM, newIntConfigValue("playback_HevcSDCachingMediumVideoBitrate", 650_000))
            .put(MediaQuality.HIGH, newIntConfigValue("playback_HevcSDCachingHighVideoBitrate", 650_000))
            .build();

        mCachingHevcHDVideoBitrates = ImmutableMap.<MediaQuality, ConfigurationValue<Integer>>builder()
            .put(MediaQuality.LOWEST, newIntConfigValue("playback_HevcHDCachingLowestVideoBitrate", VIDEO_HEVC_HD_LOWEST_BITRATE_DEFAULT))
            .put(MediaQuality.LOW, newIntConfigValue("playback_HevcHDCachingLowVideoBitrate", VIDEO_HEVC_HD_LOW_BITRATE_DEFAULT))
            .put(MediaQuality.MEDIUM, newIntConfigValue("playback_HevcHDCachingMediumVideoBitrate", 1_950_000))
            .put(MediaQuality.HIGH, newIntConfigValue("playback_HevcHDCachingHighVideoBitrate", 1_950_000))
            .build();

        mCachingHevcUHDVideoBitrates = ImmutableMap.<MediaQuality, ConfigurationValue<Integer>>builder()
            .put(MediaQuality.LOWEST, newIntConfigValue("playback_HevcUHDCachingLowestVideoBitrate", VIDEO_HEVC_UHD_LOWEST_BITRATE_DEFAULT))
            .put(MediaQuality.LOW, newIntConfigValue("playback_HevcUHDCachingLowVideoBitrate", VIDEO_HEVC_UHD_LOW_BITRATE_DEFAULT))
            .put(MediaQuality.MEDIUM, newIntConfigValue("playback_HevcUHDCachingMediumVideoBitrate", 1_950_000))
            .put(MediaQuality.HIGH, newIntConfigValue("playback_HevcUHDCachingHighVideoBitrate", 1_950_000))
            .build();

        // HIGHEST is not put here, so getAudioBitrateCap(HIGHEST) returns the LOW cap, 256000 by
        // default, rather than the uncapped value the video getters give.
        mAudioBitrateCaps = ImmutableMap.<MediaQuality, ConfigurationValue<Integer>>builder()
            .put(MediaQuality.LOWEST, newIntConfigValue("playback_LowestAudioBitrateCap", AUDIO_LOWEST_BITRATE_CAP_DEFAULT))
            .put(MediaQuality.LOW, newIntConfigValue("playback_LowAudioBitrateCap", AUDIO_LOW_BITRATE_CAP_DEFAULT))
            .put(MediaQuality.MEDIUM, newIntConfigValue("playback_MediumAudioBitrateCap", AUDIO_MEDIUM_BITRATE_CAP_DEFAULT))
            .put(MediaQuality.HIGH, newIntConfigValue("playback_HighAudioBitrateCap", AUDIO_HIGH_BITRATE_CAP_DEFAULT))
            .build();

        // Because HD_1080P shares the HD table, a 1080p resolution at MEDIUM with AVC streaming is
        // capped at 3_000_000 by default, the same as HD.
        mAvcStreamingResolutionBitrateMap = ImmutableMap.<VideoResolution.ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>>builder()
            .put(VideoResolution.ResolutionBand.SD, mStreamingAvcSDVideoBitrates)
            .put(VideoResolution.ResolutionBand.HD, mStreamingAvcHDVideoBitrates)
            .put(VideoResolution.ResolutionBand.HD_1080P, mStreamingAvcHDVideoBitrates)
            .put(VideoResolution.ResolutionBand.ULTRA_HD, mStreamingAvcUHDVideoBitrates)
            .build();

        mHevcStreamingResolutionBitrateMap = ImmutableMap.<VideoResolution.ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>>builder()
            .put(VideoResolution.ResolutionBand.SD, mStreamingHevcSDVideoBitrates)
            .put(VideoResolution.ResolutionBand.HD, mStreamingHevcHDVideoBitrates)
            .put(VideoResolution.ResolutionBand.HD_1080P, mStreamingHevcHDVideoBitrates)
            .put(VideoResolution.ResolutionBand.ULTRA_HD, mStreamingHevcUHDVideoBitrates)
            .build();

        mAvcCachingResolutionBitrateMap = ImmutableMap.<VideoResolution.ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>>builder()
            .put(VideoResolution.ResolutionBand.SD, mCachingAvcSDVideoBitrates)
            .put(VideoResolution.ResolutionBand.HD, mCachingAvcHDVideoBitrates)
            .put(VideoResolution.ResolutionBand.HD_1080P, mCachingAvcHDVideoBitrates)
            .put(VideoResolution.ResolutionBand.ULTRA_HD, mCachingAvcUHDVideoBitrates)
            .build();

        mHevcCachingResolutionBitrateMap = ImmutableMap.<VideoResolution.ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>>builder()
            .put(VideoResolution.ResolutionBand.SD, mCachingHevcSDVideoBitrates)
            .put(VideoResolution.ResolutionBand.HD, mCachingHevcHDVideoBitrates)
            .put(VideoResolution.ResolutionBand.HD_1080P, mCachingHevcHDVideoBitrates)
            .put(VideoResolution.ResolutionBand.ULTRA_HD, mCachingHevcUHDVideoBitrates)
            .build();

        mAvcDownloadResolutionBitrateMap = ImmutableMap.<VideoResolution.ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>>builder()
            .put(VideoResolution.ResolutionBand.SD, mDownloadAvcSDVideoBitrates)
            .put(VideoResolution.ResolutionBand.HD, mDownloadAvcHDVideoBitrates)
            .put(VideoResolution.ResolutionBand.HD_1080P, mDownloadAvcHDVideoBitrates)
            .put(VideoResolution.ResolutionBand.ULTRA_HD, mDownloadAvcUHDVideoBitrates)
            .build();

        mHevcDownloadResolutionBitrateMap = ImmutableMap.<VideoResolution.ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>>builder()
            .put(VideoResolution.ResolutionBand.SD, mDownloadHevcSDVideoBitrates)
            .put(VideoResolution.ResolutionBand.HD, mDownloadHevcHDVideoBitrates)
            .put(VideoResolution.ResolutionBand.HD_1080P, mDownloadHevcHDVideoBitrates)
            .put(VideoResolution.ResolutionBand.ULTRA_HD, mDownloadHevcUHDVideoBitrates)
            .build();

        // Quality-independent audio bitrates; getAudioBitrate picks one of the two by a boolean.
        mAudioStereoBitrate = newIntConfigValue("playback_audioStereoBitrate", AUDIO_STEREO_BITRATE_DEFAULT);
        mAudioDolbyBitrate = newIntConfigValue("playback_audioDolbyBitrate", AUDIO_DOLBY_BITRATE_DEFAULT);
        mAtmosSelectionMenuEnabled = newBooleanConfigValue("playback_atmosSelectionMenuEnabled", true);
        mLiveCacheQualityCapPrePlayerBind = newEnumConfigValue("liveCache_qualityCapPrePlayerBind", MediaQuality.MEDIUM, MediaQuality.class);
    }

    /**
     * Returns the configured live-cache quality cap, MEDIUM by default.
     */
    @Nonnull
    public MediaQuality getLiveCacheQualityCapPrePlayerBind() {
        return mLiveCacheQualityCapPrePlayerBind.getValue();
    }

    /**
     * @return the data consumption overhead factor.
     */
    public float getDataConsumptionOverheadFactor() {
        // Read on each call, so this returns whatever the setting holds at that moment, 0.1 by
        // default.
        return mDataConsumptionOverheadFactor.getValue();
    }

    /**
     * @return bits per second overhead for the given {@link MediaQuality}.
     */
    public float getBitsPerSecondOverheadFactor(final MediaQuality quality) {
        // A quality without an entry, which among the constants used here is HIGHEST, takes HIGH's
        // factor. So HIGHEST gives 0.05 by default, while LOW gives 0.15.
        final MediaQuality effectiveQuality = mBitsPerSecondOverheadFactors.containsKey(quality) ? quality : MediaQuality.HIGH;
        return mBitsPerSecondOverheadFactors.get(effectiveQuality).getValue();
    }

    /**
     * @param fourCC The format to get capped accordingly.
     *
     * @return the streaming bitrate cap to apply for the given {@link MediaQuality} in bits per second.
     */
    public int getVideoStreamingBitrateCap(final @Nullable MediaQuality quality, final @Nullable VideoResolution videoResolution, final @Nonnull String fourCC) {
        // Makes the same three-way choice as the download and caching getters: no cap, the HEVC
        // tables or the AVC tables. Only the band indexes differ.
        final int video_bitrate_cap;
        // Checked before fourCC is touched, so a null quality, a null resolution or HIGHEST
        // returns Integer.MAX_VALUE even when fourCC is null. On the other branches, a null fourCC
        // throws NullPointerException inside isHevcFourCc.
        if (quality == null || quality == MediaQuality.HIGHEST || videoResolution == null) {
            video_bitrate_cap = Integer.MAX_VALUE;
        } else if (isHevcFourCc(fourCC)) {
            // Example: quality MEDIUM, a resolution in band HD_1080P and fourCC "hev1"
            // (upper-cased to "HEV1") pick mHevcStreamingResolutionBitrateMap. Its HD_1080P entry
            // is the HEVC HD table, whose MEDIUM value is 1_950_000 by default.
            final ImmutableMap<MediaQuality,ConfigurationValue<Integer>> hevcStreamingBitrates = getResolutionBitrateMap(
                    videoResolution.getResolutionBand(), mHevcStreamingResolutionBitrateMap);
            video_bitrate_cap = getBitrate(quality, hevcStreamingBitrates);
        } else {
            // Example: quality LOW, an ULTRA_HD resolution and fourCC "avc1" use the AVC UHD
            // streaming table and return 3_000_000 by default.
            ImmutableMap<MediaQuality,ConfigurationValue<Integer>> avcStreamingBitrates = getResolutionBitrateMap(
                    videoResolution.getResolutionBand(), mAvcStreamingResolutionBitrateMap);
            video_bitrate_cap = getBitrate(quality, avcStreamingBitrates);
        }
        return video_bitrate_cap;
    }

    /**
     * @param quality The quality to get the audio cap for.
     *
     * @return the audio bitrate cap to apply for the given {@link MediaQuality} in bits per second.
     */
    public int getAudioBitrateCap(final @Nonnull MediaQuality quality) {
        // Unlike the video getters, this has no null-means-uncapped path; a null quality fails
        // here with a NullPointerException carrying the message "quality".
        Preconditions.checkNotNull(quality, "quality");
        // Example: HIGH returns 448000 by default and MEDIUM returns 256000.
        return getBitrate(quality, mAudioBitrateCaps);
    }

    /**
     * @param fourCC The format to get capped accordingly.
     *
     * @return the download bitrate cap to apply for the given {@link MediaQuality} in bits per second.
     */
    public int getVideoDownloadBitrateCap(final @Nullable MediaQuality quality, final @Nullable VideoResolution videoResolution, final @Nonnull String fourCC) {
        final int video_bitrate_cap;
        // Example: quality HIGH, an SD resolution and fourCC "avc1" read the
        // DOWNLOAD_BITRATE_AVC_SD_HIGH key, 2_400_000 by default. With an HD resolution, the same
        // call returns Integer.MAX_VALUE by default through the HD HIGH default, not through this
        // branch.
        if (quality == null || quality == MediaQuality.HIGHEST || videoResolution == null) {
            video_bitrate_cap = Integer.MAX_VALUE;
        } else if (isHevcFourCc(fourCC)) {
            final ImmutableMap<MediaQuality,ConfigurationValue<Integer>> hevcDownloadBitrates = getResolutionBitrateMap(
                    videoResolution.getResolutionBand(), mHevcDownloadResolutionBitrateMap);
            video_bitrate_cap = getBitrate(quality, hevcDownloadBitrates);
        } else {
            ImmutableMap<MediaQuality,ConfigurationValue<Integer>> avcDownloadBitrates = getResolutionBitrateMap(
                    videoResolution.getResolutionBand(), mAvcDownloadResolutionBitrateMap);
            video_bitrate_cap = getBitrate(quality, avcDownloadBitrates);
        }
        return video_bitrate_cap;
    }

    /**
     * @param fourCC The format to get capped accordingly.
     *
     * @return the caching bitrate cap to apply for the given {@link MediaQuality} in bits per second.
     */
    public int getVideoCachingBitrateCap(final @Nullable MediaQuality quality, final @Nullable VideoResolution videoResolution, final @Nonnull String fourCC) {
        final int video_bitrate_cap;
        // Example: quality HIGH, an SD resolution and fourCC "avc1" give 800_000 by default here,
        // against 2_400_000 for streaming, because the caching HIGH default equals the MEDIUM one.
        if (quality == null || quality == MediaQuality.HIGHEST || videoResolution == null) {
            video_bitrate_cap = Integer.MAX_VALUE;
        } else if (isHevcFourCc(fourCC)) {
            final ImmutableMap<MediaQuality,ConfigurationValue<Integer>> hevcCachingBitrates = getResolutionBitrateMap(
                    videoResolution.getResolutionBand(), mHevcCachingResolutionBitrateMap);
            video_bitrate_cap = getBitrate(quality, hevcCachingBitrates);
        } else {
            ImmutableMap<MediaQuality,ConfigurationValue<Integer>> avcCachingBitrates = getResolutionBitrateMap(
                    videoResolution.getResolutionBand(), mAvcCachingResolutionBitrateMap);
            video_bitrate_cap = getBitrate(quality, avcCachingBitrates);
        }
        return video_bitrate_cap;
    }

    /**
     * @param isDolby - whether the Dolby bitrate is wanted rather than the stereo one
     * @return the audio bitrate (bps) for Dolby or stereo audio
     */
    public int getAudioBitrate(final boolean isDolby) {
        // true selects the Dolby setting, 256000 by default; false selects the stereo one, 128000
        // by default.
        final ConfigurationValue<Integer> audioBitrate = isDolby ? mAudioDolbyBitrate : mAudioStereoBitrate;
        return audioBitrate.getValue();
    }

    /**
     * Returns the configured flag, true by default.
     */
    public boolean getAtmosSelectionMenuEnabled() {
        return mAtmosSelectionMenuEnabled.getValue();
    }

    // Falls back to the LOW entry when the quality has no mapping.
    private int getBitrate(final MediaQuality quality, final @Nonnull ImmutableMap<MediaQuality,ConfigurationValue<Integer>> bitrateByQuality) {
        // Every table built in the constructor contains LOW, so the fallback on the next line
        // always finds a value. A table lacking both the requested quality and LOW would throw
        // NullPointerException on getValue().
        final ConfigurationValue<Integer> defaultValue = bitrateByQuality.get(quality);
        return (defaultValue != null ? defaultValue : bitrateByQuality.get(MediaQuality.LOW)).getValue();
    }

    // Falls back to the SD map when the band has no mapping.
    private ImmutableMap<MediaQuality, ConfigurationValue<Integer>> getResolutionBitrateMap(
            final VideoResolution.ResolutionBand resolutionBand, final @Nonnull ImmutableMap<VideoResolution.ResolutionBand,
            ImmutableMap<MediaQuality,ConfigurationValue<Integer>>> bitrateByResolution) {
        final ImmutableMap<MediaQuality,ConfigurationValue<Integer>> values;
        // Every index built in the constructor maps SD, HD, HD_1080P and ULTRA_HD, so the SD
        // fallback only serves a band outside those four.
        final ImmutableMap<MediaQuality,ConfigurationValue<Integer>> defaultValue = bitrateByResolution.get(resolutionBand);
        values = defaultValue != null ? defaultValue : bitrateByResolution.get(VideoResolution.ResolutionBand.SD);
        return values;
    }

    /**
     * Upper-cases with Locale.US so the match does not depend on the device's default locale,
     * whose case rules can differ. A null fourCC throws NullPointerException here.
     */
    private boolean isHevcFourCc(final String fourCC) {
        return HEVC_FOUR_CC_CODES.contains(fourCC.toUpperCase(Locale.US));
    }
}
