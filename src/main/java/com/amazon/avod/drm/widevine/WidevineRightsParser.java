package com.amazon.avod.drm.widevine;

import com.amazon.avod.drm.DrmStoredRightsOrError;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.media.framework.config.LicensingConfig;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Parse the rights map returned by Widevine for the purpose of extracting information about the
 * stored rights for this license.
 */
public class WidevineRightsParser {


    /**
     * Parse the rights map to get the rights and set the expiry time.
     *
     * @param rightsMap the Widevine rights map
     * @return a non-empty  DrmStoredRightsOrError indicating the parsed rights or an error that occurred parsing them
     */
    @Nonnull
    public static DrmStoredRightsOrError parse(@Nonnull final Map<String, Object> rightsMap) {
        Preconditions.checkNotNull(rightsMap, "rights map must be nonnull");

        // check license rights
        if (!WidevineLicenseRightsValidator.validate(rightsMap)) {
            // The validator runs before any key is read, so a map that fails validation reports
            // INVALID_RIGHTS_MAP and is not checked further.
            return new DrmStoredRightsOrError(LicenseError.INVALID_RIGHTS_MAP, "Rights map is not valid");
        } else if (!checkPlaybackAllowed(rightsMap)) {
            return new DrmStoredRightsOrError(LicenseError.RIGHTS_PLAYBACK_NOT_ALLOWED, "License does not allow playback");
        }

        // Only "Offline" or "Streaming" are accepted, in any letter case; any other value yields
        // INVALID_LICENSE_TYPE.
        final String licenseTypeStr = rightsMap.get("LicenseType").toString();
        if (!(licenseTypeStr.equalsIgnoreCase("Offline") || licenseTypeStr.equalsIgnoreCase("Streaming"))) {
            final String invalidLicenseTypeMessage = String.format(Locale.US, "Invalid Widevine license type %s", licenseTypeStr);
            DLog.errorf(invalidLicenseTypeMessage);
            return new DrmStoredRightsOrError(LicenseError.INVALID_LICENSE_TYPE, invalidLicenseTypeMessage);
        }

        final long playbackDurationRemainingInSeconds;
        final long licenseDurationRemainingInSeconds;

        // Both durations are parsed before either is checked. A non-numeric value in either one
        // yields LICENSE_PARSING_FAILED.
        try {
            playbackDurationRemainingInSeconds = Long.parseLong(rightsMap.get("PlaybackDurationRemaining").toString());
            licenseDurationRemainingInSeconds = Long.parseLong(rightsMap.get("LicenseDurationRemaining").toString());
        } catch (final NumberFormatException e) {
            final String invalidDurationLicenseMessage = String.format(Locale.US, "Exception when parsing playback or license durations: %s", e);
            DLog.errorf(invalidDurationLicenseMessage);
            return new DrmStoredRightsOrError(LicenseError.LICENSE_PARSING_FAILED, invalidDurationLicenseMessage);
        }

        // This check must stay ahead of the two single-clock checks. Otherwise a map with both
        // clocks at zero or below would be reported as a playback-clock expiry instead of
        // LICENSE_RIGHTS_EXPIRED.
        if ((playbackDurationRemainingInSeconds <= 0) && (licenseDurationRemainingInSeconds <= 0)) {
            final String expiredLicenseMessage = String.format(Locale.US, "Expired license: "
                    + "Invalid or expired playback and license durations returned, " + "playbackDurationRemainingInSeconds: %d, "
                    + "licenseDurationRemainingInSeconds: %d", playbackDurationRemainingInSeconds, licenseDurationRemainingInSeconds);
            DLog.errorf(expiredLicenseMessage);
            return new DrmStoredRightsOrError(LicenseError.LICENSE_RIGHTS_EXPIRED, expiredLicenseMessage);
        }

        if (playbackDurationRemainingInSeconds <= 0) {
            final String expiredLicenseMessage = String.format(Locale.US, "Expired license: "
                    + "Invalid or expired playback duration returned, playbackDurationRemainingInSeconds: %d", playbackDurationRemainingInSeconds);
            DLog.errorf(expiredLicenseMessage);
            return new DrmStoredRightsOrError(LicenseError.LICENSE_RIGHTS_PLAYBACK_CLOCK_EXPIRED, expiredLicenseMessage);
        }

        if (licenseDurationRemainingInSeconds <= 0) {
            final String expiredLicenseMessage = String.format(Locale.US, "Expired license: "
                    + "Invalid or expired license duration returned, licenseDurationRemainingInSeconds: %d", licenseDurationRemainingInSeconds);
            DLog.errorf(expiredLicenseMessage);
            return new DrmStoredRightsOrError(LicenseError.LICENSE_RIGHTS_LICENSE_CLOCK_EXPIRED, expiredLicenseMessage);
        }

        // A playback duration that divides evenly by the non-started rental factor marks a rental that has not been started yet.
        final boolean isNonStartedRental = playbackDurationRemainingInSeconds % LicensingConfig.getInstance().getWidevineNonStartedRentalFactorInSeconds() == 0;
        // The playbackDurationRemainingInSeconds could possibly be longer than the license duration so we want to take the minimum value of the two.
        final long expirationTimeInSeconds = Math.min(licenseDurationRemainingInSeconds, playbackDurationRemainingInSeconds);

        final DrmStoredRights newRights;

        // This check comes before the rental test. Both clocks at Long.MAX_VALUE mean an eternal
        // license, and adding that value to the current time in getFixedPeriodLicense would
        // overflow. If only one clock is Long.MAX_VALUE, the minimum above picks the other one.
        // For example, min(2592000, 172800) is 172800.
        if (playbackDurationRemainingInSeconds == Long.MAX_VALUE && licenseDurationRemainingInSeconds == Long.MAX_VALUE) {
            newRights = getEternalLicense();
        } else if (isNonStartedRental) {
            newRights = getExpiresAfterFirstUseLicense(licenseDurationRemainingInSeconds, expirationTimeInSeconds);
        } else {
            newRights = getFixedPeriodLicense(expirationTimeInSeconds);
        }

        return new DrmStoredRightsOrError(newRights);
    }

    /**
     * Check that the rights map given by Widevine allows playback of this media type
     * 
     * @param rightsMap current rights map given by Widevine
     * @return whether playback is allowed or not
     */
    private static boolean checkPlaybackAllowed(final Map<String, Object> rightsMap) {
        // Playback is allowed only when the value equals "True" in any letter case. Values such as
        // "False" or "1" refuse playback.
        final String playAllowed = rightsMap.get("PlayAllowed").toString();
        if (!playAllowed.equalsIgnoreCase("True")) {
            final String message = "The rights map %s key does not allow playback with the value set to: %s";
            DLog.devf(message, "PlayAllowed", playAllowed);
            return false;
        }

        return true;
    }

    static DrmStoredRights getEternalLicense() {
        DLog.logf("UNLIM license: valid for all time");
        return DrmStoredRights.newEternalLicense();
    }

    /**
     * The result is an absolute epoch time in seconds. For example, a current time of 1000000 with
     * a duration of 7200 gives 1007200.
     */
    static DrmStoredRights getFixedPeriodLicense(long durationInSeconds) {
        final long currentTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        final long expiration = currentTimeInSeconds + durationInSeconds;
        final Date expirationDate = new Date(TimeUnit.SECONDS.toMillis(expiration));
        DLog.logf("UNTIL license: valid until %s", expirationDate);
        return DrmStoredRights.newFixedPeriodLicense(expiration);
    }

    /**
     * parse passes the license duration in seconds as the first argument, and it is added directly
     * to the current epoch seconds. The second argument is converted to whole hours by truncation,
     * so 5400 seconds becomes 1 hour.
     */
    static DrmStoredRights getExpiresAfterFirstUseLicense(long expiresOfflineAfterHours, long playbackDurationRemainingInSeconds) {
        final long playDuration = playbackDurationRemainingInSeconds / 3600;
        // The expiration is based on the license duration.
        final long expiration = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + expiresOfflineAfterHours;
        DLog.logf("EXPIRATION_AFTER_FIRST_USE license: valid for %s hours", playDuration);
        return DrmStoredRights.newExpiresAfterFirstUseLicense(expiration, playDuration);
    }
}
