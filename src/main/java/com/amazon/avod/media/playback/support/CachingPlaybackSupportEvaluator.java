/*
 * Serves device playback-capability answers either from a persisted cache or from a live delegate
 * evaluator, and an initialization latch decides which one is used. Until initialize() runs, each
 * query except the multi-key decryption check reads the value held in CachedPlaybackSupportConfig.
 * initialize() stores the delegate, copies the delegate's answers for a null renderer scheme into
 * that cache, sets the cache's populated flag and then completes the latch. After that, each query
 * calls the delegate with the caller's renderer scheme and writes the result back to the cache
 * when it differs, so a later start begins from the latest answers. The multi-key decryption check
 * has no cached form and waits on the latch instead.
 */
package com.amazon.avod.media.playback.support;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is a wrapper around the delegate PlaybackSupportEvaluator that persists the values
 * it retrieves. Until the evaluator has been initialized, the persisted values are returned.
 * Once initialized, calls are delegated to the PlaybackSupportEvaluator implementation and
 * the persisted values are updated whenever they change.
 *
 * isMultiKeyDecryptionSupported is not cached and blocks until initialization has completed.
 */
public class CachingPlaybackSupportEvaluator implements PlaybackSupportEvaluator {
    /**
     * Drives every query method. isInitialized() chooses between cache and delegate, start() and
     * complete() bracket initialize(), and waitOnInitializationUninterruptibly() holds back
     * isMultiKeyDecryptionSupported.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * The no-arg constructor fills this with the one holder-created CachedPlaybackSupportConfig,
     * so every instance built that way reads and writes the same persistent values.
     */
    private final CachedPlaybackSupportConfig mCachedPlaybackSupportConfig;

    /**
     * Lazy holder idiom: the JVM creates INSTANCE on the first call to getInstance(), and class
     * initialization guarantees that happens once even across threads.
     */
    private static class SingletonHolder {
        public static final CachingPlaybackSupportEvaluator INSTANCE = new CachingPlaybackSupportEvaluator();
    }

    /**
     * @return The global instance of the caching playback support evaluator.
     */
    public static CachingPlaybackSupportEvaluator getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Package-private so a different cache object can be supplied. A null argument fails here with
     * NullPointerException instead of failing on the first query.
     */
    CachingPlaybackSupportEvaluator(@Nonnull final CachedPlaybackSupportConfig cachedPlaybackSupportConfig) {
        mCachedPlaybackSupportConfig = Preconditions.checkNotNull(cachedPlaybackSupportConfig, "cachedPlaybackSupportConfig");
    }

    /**
     * Uses the shared cache singleton.
     */
    public CachingPlaybackSupportEvaluator() {
        this(CachedPlaybackSupportConfig.getInstance());
    }

    // Set in initialize().
    private PlaybackSupportEvaluator mPlaybackSupportEvaluatorDelegate;

    /**
     * Initialize the PlaybackSupportEvaluator from the media system. Once this is called,
     * all methods can be called and will be delegated to the PlaybackSupportEvaluator
     * implementation.
     */
    public void initialize(@Nonnull PlaybackSupportEvaluator playbackSupportEvaluator) {
        // Rejects a null delegate before the latch is started, so a bad call leaves the latch
        // untouched.
        Preconditions.checkNotNull(playbackSupportEvaluator, "playbackSupportEvaluator");

        // Starts the latch with a 180-second timeout. It is completed only at the end of this
        // method, after the delegate and every cached value are in place.
        mInitializationLatch.start(180, TimeUnit.SECONDS);

        // Assigned before complete(), so once isInitialized() reports true, the delegate field is
        // already set.
        mPlaybackSupportEvaluatorDelegate = playbackSupportEvaluator;

        // Cache the settings retrieved from the new delegate.
        mCachedPlaybackSupportConfig.setPlaybackSupportInfo(mPlaybackSupportEvaluatorDelegate.getPlaybackSupportInfo(null));
        // Each copy queries the delegate with a null renderer scheme, so the cache holds the
        // answers the delegate gives when no scheme is named, not per-scheme answers.
        mCachedPlaybackSupportConfig.setIsUhdSupported(mPlaybackSupportEvaluatorDelegate.isUhdSupported(null));
        mCachedPlaybackSupportConfig.setIsHdSupported(mPlaybackSupportEvaluatorDelegate.isHdSupported(null));
        mCachedPlaybackSupportConfig.setIsHdrSupported(mPlaybackSupportEvaluatorDelegate.isHdrSupported(null));
        mCachedPlaybackSupportConfig.setIsDolbyDigitalPlusSupported(mPlaybackSupportEvaluatorDelegate.isDolbyDigitalPlusSupported(null));
        mCachedPlaybackSupportConfig.setIsHevcSupported(mPlaybackSupportEvaluatorDelegate.isHevcSupported(null));
        mCachedPlaybackSupportConfig.setDeviceVideoCodecOverride(mPlaybackSupportEvaluatorDelegate.getDeviceVideoCodecOverride(null));
        mCachedPlaybackSupportConfig.setDeviceBitrateAdaptionsOverride(mPlaybackSupportEvaluatorDelegate.getDeviceBitrateAdaptationsOverride(null));

        // Set only after all the values above are written, so requiresMediaSystemInitialization()
        // turns false only once a full copy exists.
        mCachedPlaybackSupportConfig.onCachedData();

        // Completing last means query methods switch to the delegate only when it is ready. It
        // also lets threads waiting in isMultiKeyDecryptionSupported proceed.
        mInitializationLatch.complete();
    }

    /**
     * We only need to initialize the MediaSystem once as a 'boot time' call
     * if we have nothing cached.
     */
    public boolean requiresMediaSystemInitialization() {
        // True on a first run, while the persistent flag still has its default of false. After one
        // initialize() has finished, it returns false, and because the flag is persistent it keeps
        // doing so on later starts.
        return !mCachedPlaybackSupportConfig.hasCachedData();
    }

    /**
     * Returns the cached value until initialized, afterwards the value from the delegate.
     *
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public PlaybackSupportInfo getPlaybackSupportInfo(@Nullable RendererSchemeType rendererSchemeType) {
        // Before initialization the renderer scheme argument is ignored, because the cache holds
        // one value per setting.
        if (!mInitializationLatch.isInitialized()) {
            return mCachedPlaybackSupportConfig.getPlaybackSupportInfo();
        }

        final PlaybackSupportInfo playbackSupportInfo = mPlaybackSupportEvaluatorDelegate.getPlaybackSupportInfo(rendererSchemeType);

        // Update the internal configuration cache only if the value has changed
        if (playbackSupportInfo != mCachedPlaybackSupportConfig.getPlaybackSupportInfo()) {
            // A reference comparison works because the value is stored as an enum
            // (newEnumConfigValue), so equal values are the same constant. Skipping the write when
            // nothing changed avoids rewriting persistent storage on every query.
            mCachedPlaybackSupportConfig.setPlaybackSupportInfo(playbackSupportInfo);
        }
        return playbackSupportInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUhdSupported(@Nullable RendererSchemeType rendererSchemeType) {
        if (!mInitializationLatch.isInitialized()) {
            return mCachedPlaybackSupportConfig.isUhdSupported();
        }

        final boolean isUhdSupported = mPlaybackSupportEvaluatorDelegate.isUhdSupported(rendererSchemeType);
        // Only a change is written. For example, with the cache holding false and the delegate
        // answering true, the cache becomes true and true is returned. A later false for another
        // scheme writes false again, so the cache tracks the most recent query whatever its
        // scheme.
        if (isUhdSupported != mCachedPlaybackSupportConfig.isUhdSupported()) {
            mCachedPlaybackSupportConfig.setIsUhdSupported(isUhdSupported);
        }

        return isUhdSupported;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isHdSupported(@Nullable RendererSchemeType rendererSchemeType) {
        if (!mInitializationLatch.isInitialized()) {
            return mCachedPlaybackSupportConfig.isHdSupported();
        }

        // The live answer goes to the caller whether or not the cache write happens.
        final boolean isHdSupported = mPlaybackSupportEvaluatorDelegate.isHdSupported(rendererSchemeType);
        if (isHdSupported != mCachedPlaybackSupportConfig.isHdSupported()) {
            mCachedPlaybackSupportConfig.setIsHdSupported(isHdSupported);
        }
        return isHdSupported;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isHdrSupported(@Nullable RendererSchemeType rendererSchemeType) {
        if (!mInitializationLatch.isInitialized()) {
            return mCachedPlaybackSupportConfig.isHdrSupported();
        }

        // Same check-then-write pattern as UHD: the cache only ever receives a value the delegate
        // has just returned.
        final boolean isHdrSupported = mPlaybackSupportEvaluatorDelegate.isHdrSupported(rendererSchemeType);
        if (isHdrSupported != mCachedPlaybackSupportConfig.isHdrSupported()) {
            mCachedPlaybackSupportConfig.setIsHdrSupported(isHdrSupported);
        }
        return isHdrSupported;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDolbyDigitalPlusSupported(@Nullable RendererSchemeType rendererSchemeType) {
        if (!mInitializationLatch.isInitialized()) {
            return mCachedPlaybackSupportConfig.isDolbyDigitalPlusSupported();
        }

        // The delegate's answer, not the cache, is the result once initialized.
        final boolean isDolbyDigitalPlusSupported = mPlaybackSupportEvaluatorDelegate.isDolbyDigitalPlusSupported(rendererSchemeType);
        if (isDolbyDigitalPlusSupported != mCachedPlaybackSupportConfig.isDolbyDigitalPlusSupported()) {
            mCachedPlaybackSupportConfig.setIsDolbyDigitalPlusSupported(isDolbyDigitalPlusSupported);
        }
        return isDolbyDigitalPlusSupported;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isHevcSupported(@Nullable RendererSchemeType rendererSchemeType) {
        if (!mInitializationLatch.isInitialized()) {
            return mCachedPlaybackSupportConfig.isHevcSupported();
        }

        // The cached HEVC flag is updated here but is not read again while the latch stays
        // initialized.
        final boolean isHevcSupported = mPlaybackSupportEvaluatorDelegate.isHevcSupported(rendererSchemeType);
        if (isHevcSupported != mCachedPlaybackSupportConfig.isHevcSupported()) {
            mCachedPlaybackSupportConfig.setIsHevcSupported(isHevcSupported);
        }
        return isHevcSupported;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public List<String> getDeviceVideoCodecOverride(@Nullable RendererSchemeType rendererSchemeType) {
        if (!mInitializationLatch.isInitialized()) {
            return mCachedPlaybackSupportConfig.getDeviceVideoCodecOverride();
        }

        final List<String> deviceVideoCodecOverride = mPlaybackSupportEvaluatorDelegate.getDeviceVideoCodecOverride(rendererSchemeType);
        // Objects.equal compares list contents and accepts null on either side, so a new list with
        // the same entries in the same order does not trigger a write.
        if (!Objects.equal(deviceVideoCodecOverride, mCachedPlaybackSupportConfig.getDeviceVideoCodecOverride())) {
            mCachedPlaybackSupportConfig.setDeviceVideoCodecOverride(deviceVideoCodecOverride);
        }
        return deviceVideoCodecOverride;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public List<String> getDeviceBitrateAdaptationsOverride(@Nullable RendererSchemeType rendererSchemeType) {
        if (!mInitializationLatch.isInitialized()) {
            return mCachedPlaybackSupportConfig.getDeviceBitrateAdaptationsOverride();
        }

        final List<String> deviceBitrateAdaptationsOverride = mPlaybackSupportEvaluatorDelegate.getDeviceBitrateAdaptationsOverride(rendererSchemeType);
        // Same content comparison as the codec override. A reordering of the same entries counts
        // as a change and is written.
        if (!Objects.equal(deviceBitrateAdaptationsOverride, mCachedPlaybackSupportConfig.getDeviceBitrateAdaptationsOverride())) {
            mCachedPlaybackSupportConfig.setDeviceBitrateAdaptionsOverride(deviceBitrateAdaptationsOverride);
        }
        return deviceBitrateAdaptationsOverride;
    }

    /**
     * Will block until the PlaybackSupportEvaluator has been initialized, then
     * calls out to the delegate instance.
     *
     * {@inheritDoc}
     */
    @Override
    public boolean isMultiKeyDecryptionSupported(@Nullable RendererSchemeType rendererSchemeType, @Nonnull ContentType contentType) {
        // There is no cached answer for this check, so it waits until initialize() completes the
        // latch, and the wait ignores thread interrupts.
        mInitializationLatch.waitOnInitializationUninterruptibly();

        // The delegate is non-null here because initialize() assigns it before completing the
        // latch.
        return mPlaybackSupportEvaluatorDelegate.isMultiKeyDecryptionSupported(rendererSchemeType, contentType);
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public ImmutableList<PlaybackResourceServiceConstants.HdrFormat> getSupportedHdrFormats(@Nullable RendererSchemeType rendererSchemeType) {
        if (!mInitializationLatch.isInitialized()) {
            // Rebuilt from the stored format names, so each call before initialization creates a
            // new ImmutableList.
            return mCachedPlaybackSupportConfig.getSupportedHdrFormats();
        }

        final ImmutableList<PlaybackResourceServiceConstants.HdrFormat> supportedHdrFormats = mPlaybackSupportEvaluatorDelegate.getSupportedHdrFormats(rendererSchemeType);
        // ImmutableList equality is element-wise and ordered, so [A, B] versus [B, A] causes a
        // write.
        if (!Objects.equal(supportedHdrFormats, mCachedPlaybackSupportConfig.getSupportedHdrFormats())) {
            mCachedPlaybackSupportConfig.setDeviceSupportedHdrFormats(supportedHdrFormats);
        }
        return supportedHdrFormats;
    }

    /**
     * Persistent cache of evaluator answers, with one ConfigurationValue per setting plus a flag
     * that records whether a full copy has been written. Each value is created with
     * ConfigType.PERSISTENT under its own key, and list values use ';' as the separator.
     */
    static class CachedPlaybackSupportConfig extends MediaConfigBase {
        /**
         * Default false is what makes requiresMediaSystemInitialization() return true on a first
         * run.
         */
        private final ConfigurationValue<Boolean> mHasCachedData = newBooleanConfigValue("isPlaybackSupportCached", false, ConfigType.PERSISTENT);

        /**
         * Default null, so this has no value until setPlaybackSupportInfo is called.
         */
        private final ConfigurationValue<PlaybackSupportInfo> mPlaybackSupportInfo =
                newEnumConfigValue("playbackSupportInfo_Cache", null, PlaybackSupportInfo.class, ConfigType.PERSISTENT);

        /**
         * Capability flags default to false, so a never-written cache reports each feature as
         * unsupported.
         */
        private final ConfigurationValue<Boolean> mIsUhdSupported = newBooleanConfigValue("isUhdSupported_Cache", false, ConfigType.PERSISTENT);
        private final ConfigurationValue<Boolean> mIsHdSupported = newBooleanConfigValue("isHdSupported_Cache", false, ConfigType.PERSISTENT);
        private final ConfigurationValue<Boolean> mIsHdrSupported = newBooleanConfigValue("isHdrSupported_Cache", false, ConfigType.PERSISTENT);

        private final ConfigurationValue<Boolean> mIsDolbyDigitalPlusSupported =
                newBooleanConfigValue("isDolyDigitalPlusSupported_Cache", false, ConfigType.PERSISTENT);
        private final ConfigurationValue<Boolean> mIsDolbyDigitalPlusWithAtmosSupported =
                newBooleanConfigValue("isDolyDigitalPlusWithAtmosSupported_Cache", false, ConfigType.PERSISTENT);

        private final ConfigurationValue<Boolean> mIsHevcSupported = newBooleanConfigValue("isHevcSupported_Cache", false, ConfigType.PERSISTENT);

        /**
         * Both override lists are stored as strings with ';' as the separator and are returned as
         * List<String>.
         */
        private final ConfigurationValue<List<String>> mDeviceVideoCodecOverride =
                newStringListConfigValue("deviceVideoCodecOverride_Cache", "", ";", ConfigType.PERSISTENT);
        private final ConfigurationValue<List<String>> mDeviceBitrateAdaptationsOverride =
                newStringListConfigValue("deviceBitrateAdaptationsOverride_Cache", "", ";", ConfigType.PERSISTENT);

        /**
         * Defaults to the name of HdrFormat.None, so a never-written cache yields a list holding
         * None and not an empty list.
         */
        private final ConfigurationValue<List<String>> mDeviceSupportedHdrFormats =
                newStringListConfigValue("deviceSupportedHdrFormats_Cache", PlaybackResourceServiceConstants.HdrFormat.None.name(), ";", ConfigType.PERSISTENT);

        public static CachedPlaybackSupportConfig getInstance() {
            return CachedPlaybackSupportConfig.SingletonHolder.INSTANCE;
        }

        /**
         * Private so that only the holder class creates the instance.
         */
        private CachedPlaybackSupportConfig() {
            // private constructor for SingletonHolder
        }

        public boolean hasCachedData() {
            return mHasCachedData.getValue();
        }

        public void onCachedData() {
            mHasCachedData.updateValue(true);
        }

        public PlaybackSupportInfo getPlaybackSupportInfo() {
            return mPlaybackSupportInfo.getValue();
        }

        public void setPlaybackSupportInfo(final PlaybackSupportInfo value) {
            mPlaybackSupportInfo.updateValue(value);
        }

        public boolean isUhdSupported() {
            return mIsUhdSupported.getValue();
        }

        public void setIsUhdSupported(final boolean value) {
            mIsUhdSupported.updateValue(value);
        }

        public boolean isHdSupported() {
            return mIsHdSupported.getValue();
        }

        public void setIsHdSupported(final boolean value) {
            mIsHdSupported.updateValue(value);
        }

        public boolean isHdrSupported() {
            return mIsHdrSupported.getValue();
        }

        public void setIsHdrSupported(final boolean value) {
            mIsHdrSupported.updateValue(value);
        }

        public boolean isDolbyDigitalPlusSupported() {
            return mIsDolbyDigitalPlusSupported.getValue();
        }

        public void setIsDolbyDigitalPlusSupported(final boolean value) {
            mIsDolbyDigitalPlusSupported.updateValue(value);
        }

        public boolean isDolbyDigitalPlusWithAtmosSupported() {
            return mIsDolbyDigitalPlusWithAtmosSupported.getValue();
        }

        public void setIsDolbyDigitalPlusWithAtmosSupported(final boolean value) {
            mIsDolbyDigitalPlusWithAtmosSupported.updateValue(value);
        }

        public boolean isHevcSupported() {
            return mIsHevcSupported.getValue();
        }

        public void setIsHevcSupported(final boolean value) {
            mIsHevcSupported.updateValue(value);
        }

        public List<String> getDeviceVideoCodecOverride() {
            return mDeviceVideoCodecOverride.getValue();
        }

        public void setDeviceVideoCodecOverride(final List<String> value) {
            mDeviceVideoCodecOverride.updateValue(value);
        }

        public List<String> getDeviceBitrateAdaptationsOverride() {
            return mDeviceBitrateAdaptationsOverride.getValue();
        }

        public void setDeviceBitrateAdaptionsOverride(final List<String> value) {
            mDeviceBitrateAdaptationsOverride.updateValue(value);
        }

        public void setDeviceSupportedHdrFormats(@Nonnull ImmutableList<PlaybackResourceServiceConstants.HdrFormat> hdrFormats) {
            // Stores each format's Enum.name(), so getSupportedHdrFormats can rebuild it with
            // Enum.valueOf. An empty input stores an empty list.
            final List<String> deviceSupportedHdrFormatsNames = Lists.newArrayList();
            for (final PlaybackResourceServiceConstants.HdrFormat hdrFormat : hdrFormats) {
                deviceSupportedHdrFormatsNames.add(hdrFormat.name());
            }
            mDeviceSupportedHdrFormats.updateValue(deviceSupportedHdrFormatsNames);
        }

        @Nonnull
        public ImmutableList<PlaybackResourceServiceConstants.HdrFormat> getSupportedHdrFormats() {
            final ImmutableList.Builder<PlaybackResourceServiceConstants.HdrFormat> deviceSupportedHdrFormats = ImmutableList.builder();
            for (final String deviceSupportedHdrFormat : mDeviceSupportedHdrFormats.getValue()) {
                // Enum.valueOf needs the exact constant name and throws IllegalArgumentException
                // for a stored name that no HdrFormat has. For example, the default None maps back
                // to HdrFormat.None.
                deviceSupportedHdrFormats.add(Enum.valueOf(PlaybackResourceServiceConstants.HdrFormat.class, deviceSupportedHdrFormat));
            }
            return deviceSupportedHdrFormats.build();
        }

        /**
         * Lazy holder: the instance is created once, on the first getInstance() call.
         */
        private static final class SingletonHolder {
            public static final CachedPlaybackSupportConfig INSTANCE = new CachedPlaybackSupportConfig();
        }
    }
}
