package com.amazon.avod.media.service;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link PlaybackHealthServiceResponse} represents the JSON response from the Playback Health Service.
 */
public class PlaybackHealthServiceResponse {

    /**
     * Indicates whether {@link PlaybackHealthServiceController} should call a playback resource service.
     */
    private final boolean mShouldCallPrs;

    /**
     * Indicates whether {@link PlaybackHealthServiceController} should close player.
     */
    private final boolean mShouldClosePlayer;

    /**
     * {@link com.google.common.collect.ImmutableList} of {@link CdnInfo}.
     */
    private final ImmutableList<CdnInfo> mCdnInfoList;

    /**
     * The error information, or null if no error occurred.
     */
    private final ErrorInfo mErrorInfo;

    /**
     * The time in seconds after which the next Playback Health Service call will be made.
     */
    private final int mHeartbeat;

    /**
     * The {@link PlaybackHealthServiceResponse} constructor.
     *
     * @param shouldCallPrs indicates whether the the caller should call playback resource service.
     * @param shouldClosePlayer indicates whether the caller should close the player.
     * @param cdnInfoList an {@link ImmutableList} of {@link CdnInfo}.
     * @param errorInfo an {@link ErrorInfo}, which indicates whether an error has occurred as part of the request processing.
     * @param heartbeat the time in seconds after which the next Playback Health Service call will be made.
     */
    public PlaybackHealthServiceResponse(final boolean shouldCallPrs,
                                         final boolean shouldClosePlayer,
                                         @Nonnull final ImmutableList<CdnInfo> cdnInfoList,
                                         @Nullable final ErrorInfo errorInfo,
                                         final int heartbeat){
        // Flags and heartbeat are taken as given. The heartbeat may be zero or negative, and the
        // controller raises it to its minimum.
        this.mShouldCallPrs = shouldCallPrs;
        this.mShouldClosePlayer = shouldClosePlayer;
		// The list must not be null but may be empty.
		this.mCdnInfoList = Preconditions.checkNotNull(cdnInfoList, "cdnInfoList");
		// Null means the service reported no error. hasErrorMessage depends on this.
		this.mErrorInfo = errorInfo;
		this.mHeartbeat = heartbeat;
	}

    /**
     * Returns {@code True} if the caller should call playback resource service, {@code False}, otherwise.
     *
     * @return whether the caller should call prs.
     */
    public boolean shouldCallPrs() {
        return this.mShouldCallPrs;
    }

    /**
     * @return {@code True} if the {@link com.amazon.avod.media.service.PlaybackHealthServiceController} should close the player, {@code false} otherwise.
     */
    public boolean shouldClosePlayer() {
        return this.mShouldClosePlayer;
    }

    /**
     * Returns the CDN information to the caller within an ImmutableList.
     *
     * @return an ImmutableList of CdnInfo.
     */
    public ImmutableList<CdnInfo> getCdnInfoList(){
		// Returned as is. An ImmutableList cannot be changed by callers.
		return this.mCdnInfoList;
	}

    /**
     * Returns the errors that occurred as part of the Playback health service call.
     *
     * @return The error information, or null if there were no errors.
     */
    @Nullable
    public ErrorInfo getErrorInfo() {
        return this.mErrorInfo;
    }

    /**
     * Returns the heartbeat to set to the caller.
     *
     * @return the time in seconds after which the next Playback Health Service call will be made.
     */
    public int getHeartbeat() {
        // The raw service value, with no lower bound applied here.
        return this.mHeartbeat;
    }

    /**
     * True exactly when errorInfo is non-null. PlaybackHealthServiceError.getErrorMessage throws
     * unless this holds.
     */
    public boolean hasErrorMessage(){
        return this.mErrorInfo != null;
    }

    /**
     * An inner class that represents the cdn information from the response of Playback Health Service.
     * An instance of this class contains the name of the CDN and the weight of this CDN.
     */
    static final class CdnInfo {

        /**
         * The CDNs' names.
         */
        private final String mCdnName;

        /**
         * The CDNs' weights.
         */
        private final double mCdnWeight;

        /**
         * Constructor that initializes the field of {@link CdnInfo}
         * @param cdnName the name of the CDN.
         * @param cdnWeight the weight of the CDN.
         */
        public CdnInfo(@Nonnull final String cdnName, final double cdnWeight) {
            // The name is required. The weight is stored without any range check.
            this.mCdnName = Preconditions.checkNotNull(cdnName, "cdnName");
            this.mCdnWeight = cdnWeight;
        }

        /**
         * @return the name of the CDN.
         */
        public String getCdnName() {
            return this.mCdnName;
        }

        /**
         * @return the weight of the CDN.
         */
        public double getCdnWeight() {
            return this.mCdnWeight;
        }
    }

    /**
     * An inner class that represents if an error has occurred as part of the Playback Health service request processing.
     */
    static final class ErrorInfo {

        /**
         * The error code.
         */
        private final int mErrorCode;

        /**
         * The detailed error message.
         */
        private final String mErrorMessage;

        /**
         * Constructs an {@link ErrorInfo}.
         *
         * @param errorCode {@link #mErrorCode}.
         * @param errorMessage {@link #mErrorMessage}.
         */
        public ErrorInfo(final int errorCode, @Nonnull final String errorMessage) {
            this.mErrorCode = errorCode;
            // The message is required even for codes that PlaybackHealthServiceError maps to fixed
            // text.
            this.mErrorMessage = Preconditions.checkNotNull(errorMessage, "errorMessage");
        }

        /**
         * @return {@link #mErrorCode}.
         */
        public int getErrorCode() {
            return this.mErrorCode;
        }

        /**
         * @return {@link #mErrorMessage}.
         */
        public String getErrorMessage() {
            return this.mErrorMessage;
        }
    }
}
