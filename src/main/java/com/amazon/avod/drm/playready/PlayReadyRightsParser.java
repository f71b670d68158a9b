/*
 * Turns the constraint map that the PlayReady DRM framework reports into a DrmStoredRightsOrError,
 * which holds either DrmStoredRights or a LicenseError with a message. parse works in a fixed
 * order: it checks an Error entry, validates the map, reads the hex-encoded date and count
 * entries, uses the framework's current time to shift the first date, and then maps the Category
 * entry to a license type. Each type goes to one package-visible handle method, which logs how its
 * dates compare with the current time and builds the stored rights. A missing date or count entry,
 * or a non-hex count, becomes an error result. A date or count total that does not match the
 * license type throws IllegalStateException instead.
 */
package com.amazon.avod.drm.playready;

import com.amazon.avod.drm.DrmStoredRightsOrError;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Parse the given map of GetConstraints() rights (rights map) passed in from 
 * the DRM framework and build a DrmStoredRights instance.
 */
public class PlayReadyRightsParser {
  
  @Nonnull
  public static DrmStoredRightsOrError parse(@Nonnull final Map<String, Object> rights) {
    Preconditions.checkNotNull(rights, "rights map must be nonnull");

    // Sometimes the Error key is present, but has a non-error value.
    // In that case the key is simply removed from the map and parsing continues.
    // The occurrence is still reported in the logs.
    if (rights.containsKey("Error")) {
      String errorString = rights.get("Error").toString();
      // Any value other than NO_ERROR ends parsing here, so none of the date or count entries are
      // read for such a map.
      LicenseError potentialError = LicenseError.fromErrorString(errorString);
      if (potentialError == LicenseError.NO_ERROR) {
        DLog.devf("The rights map incorrectly contains an Error key with a non-error value; ignoring");
        // This removes the entry from the caller's own map, so the map is changed for everyone who
        // holds it, not only for the validator below.
        rights.remove("Error");
      } else {
        // The default message is kept only for DRM_E_LICENSENOTFOUND, which is logged at info
        // level. An unrecognised value gets its raw text in an error log, and any other known
        // error gets a warning.
        String errorMessage = "No license currently available for this content";
        DLog.devf("The rights map contains an Error key with value \"%s\"", errorString);
        if (potentialError == LicenseError.UNKNOWN_PLAYREADY_ERROR) {
          errorMessage = String.format("Unrecognized error \"%s\" from PlayReady's getConstraints()", errorString);
          DLog.errorf(errorMessage);
        } else if (potentialError == LicenseError.DRM_E_LICENSENOTFOUND) {
          DLog.logf(errorMessage);
        } else {
          errorMessage = String.format("License error parsing rights: %s", potentialError);
          DLog.warnf(errorMessage);
        }
        return new DrmStoredRightsOrError(potentialError, errorMessage);
      }
    }

    // Make sure all the expected entries are present.
    if (!PlayReadyLicenseRightsValidator.validate(rights)) {
      final String error = "Rights map is not valid";
      return new DrmStoredRightsOrError(LicenseError.INVALID_RIGHTS_MAP, error);
    }

    // First grab the date entries.
    final String maxDate = rights.get("NumDates").toString();
    final int numDates;
    final Date[] dates;

    try {
      // The count is hex, so "0A" means ten dates. A negative value such as "-1" parses, but then
      // the array allocation throws NegativeArraySizeException, which is not caught here.
      numDates = Integer.parseInt(maxDate, 16);
      dates = new Date[numDates];
      for (int i = 0; i < numDates; i++) {
        // Date keys are 1-based: with a count of 2, datetime1 fills dates[0] and datetime2 fills
        // dates[1].
        final String keyName = "datetime" + Integer.toString(i + 1);
        final Object value = rights.get(keyName);
        if (value != null && value.toString() != null) {
          dates[i] = PlayReadyDate.javaDateFromPlayReadyDate(value.toString());
        } else {
          String errorMessage = String.format(
                  "Did not find expected key \"%s\" in getConstraints() response", keyName);
          DLog.errorf(errorMessage);
          return new DrmStoredRightsOrError(LicenseError.LICENSE_PARSING_FAILED, errorMessage);
        }
      }
    } catch (final NumberFormatException e) {
      String errorMessage = String.format("Invalid number of dates entry in the license: %s", maxDate);
      DLog.errorf(errorMessage);
      return new DrmStoredRightsOrError(LicenseError.LICENSE_PARSING_FAILED, errorMessage);
    }

    // Then the count entries.
    final String maxCount = rights.get("NumCounts").toString();
    final int numKeys;
    final int[] keyCounts;
    try {
      numKeys = Integer.parseInt(maxCount, 16);
      keyCounts = new int[numKeys];
      for (int i = 0; i < numKeys; i++) {
        // Count keys are also 1-based and hex, so Count1 with value "18" stores 24 in
        // keyCounts[0]. A malformed CountN value falls into the catch below and also yields
        // INVALID_KEY_COUNT.
        final String keyName = "Count" + Integer.toString(i + 1);
        final Object value = rights.get(keyName);
        if (value != null) {
          keyCounts[i] = Integer.parseInt(value.toString(), 16);
        } else {
          String errorMessage = String.format("The license doesn't contain key count entry: %s", keyName);
          DLog.errorf(errorMessage);
          return new DrmStoredRightsOrError(LicenseError.INVALID_KEY_COUNT, errorMessage);
        }
      }
    } catch (final NumberFormatException e) {
      String errorMessage = String.format("Invalid number of keys in the license: %s", maxCount);
      DLog.errorf(errorMessage);
      return new DrmStoredRightsOrError(LicenseError.INVALID_KEY_COUNT, errorMessage);
    }

    Object times = rights.get("CurrTime");
    Date currTimeDate = null;
    if (times != null) {
      currTimeDate = PlayReadyDate.javaDateFromAndroidTimeStamp(times.toString());
      // Shift the first date by the difference between the rights' current time and the system time.
      if (numDates > 0 && dates[0] != null) {
        // Only the first date is moved, by the gap between the framework clock and the system
        // clock. If the framework reports 10:00:05 while the system reads 10:00:00, dates[0] moves
        // 5 seconds earlier.
        dates[0] = new Date(dates[0].getTime() - (currTimeDate.getTime() - System.currentTimeMillis()));
      }
    } else {
      // Without CurrTime, currTimeDate stays null and the handlers compare dates against the
      // system clock instead.
      DLog.warnf("Did not find expected key \"%s\" in getConstraints() response", "CurrTime");
    }

    // Finally the mode string, which we use to identify the license type.
    final Object licenseTypeObj = rights.get("Category").toString();
    PlayReadyLicenseType licenseType;
    try {
      // Only a NumberFormatException from the conversion is turned into INVALID_LICENSE_TYPE.
      licenseType = PlayReadyLicenseType.fromNumericString(licenseTypeObj.toString());
    } catch (final NumberFormatException e) {
      String errorMessage = String.format("Invalid license type string: %s", licenseTypeObj);
      DLog.errorf(errorMessage);
      return new DrmStoredRightsOrError(LicenseError.INVALID_LICENSE_TYPE, errorMessage);
    }

    DrmStoredRights drmStoredRights;

    // Every supported type checks its date and count totals with checkState. A mismatch throws
    // IllegalStateException out of parse rather than returning an error result.
    if (licenseType == PlayReadyLicenseType.NORIGHT) {
      String errorMessage = "No license currently available for this content";
      DLog.logf(errorMessage);
      return new DrmStoredRightsOrError(LicenseError.NO_LICENSE_AVAILABLE, errorMessage);
    } else if (licenseType == PlayReadyLicenseType.UNLIM) {
      // Unlimited License
      Preconditions.checkState(numDates == 0, "Invalid numDates value %s; must be 0 for UNLIM licenses", numDates);
      Preconditions.checkState(numKeys == 0, "Invalid numCounts value %s; must be 0 for UNLIM licenses", numKeys);
      drmStoredRights = handleLicenseTypeUnlim();
    } else if (licenseType == PlayReadyLicenseType.FROM) {
      Preconditions.checkState(numDates == 1, "Invalid numDates value %s; must be 1 for FROM licenses", numDates);
      Preconditions.checkState(numKeys == 0, "Invalid numCounts value %s; must be 0 for FROM licenses", numKeys);
      drmStoredRights = handleLicenseTypeFrom(dates[0], currTimeDate);
    } else if (licenseType == PlayReadyLicenseType.UNTIL) {
      Preconditions.checkState(numDates == 1, "Invalid numDates value %s; must be 1 for UNTIL licenses", numDates);
      Preconditions.checkState(numKeys == 0, "Invalid numCounts value %s; must be 0 for UNTIL licenses", numKeys);
      drmStoredRights = handleLicenseTypeUntil(dates[0], currTimeDate);
    } else if (licenseType == PlayReadyLicenseType.FROM_UNTIL) {
      // License has both a start and an end time
      Preconditions.checkState(numDates == 2, "Invalid numDates value %s; must be 2 for FROM_UNTIL licenses", numDates);
      Preconditions.checkState(numKeys == 0, "Invalid numCounts value %s; must be 0 for FROM_UNTIL licenses", numKeys);
      drmStoredRights = handleLicenseTypeFromUntil(dates[0], dates[1], currTimeDate);
    } else if (licenseType == PlayReadyLicenseType.EXPIRATION_AFTER_FIRSTUSE) {
      Preconditions.checkState(numDates <= 2, "Invalid numDates value %s; must be <= 2 for EXPIRATION_AFTER_FIRSTUSE licenses", numDates);
      Preconditions.checkState(numKeys == 1, "Invalid numCounts value %s; must be 1 for EXPIRATION_AFTER_FIRSTUSE licenses", numKeys);

      // Get the start and expiration dates if there are 2, just the expiration date if there is just one.
      Date startDate = numDates == 2 ? dates[0] : null;
      // With zero dates there is no start or expiry, with one date it is the expiry, and with two
      // dates they are start and expiry in that order.
      Date expirationDate = (numDates >= 2) ? dates[1] : ((numDates == 1) ? dates[0] : null);

      // The single count entry is passed as the number of hours the license lasts after first use.
      drmStoredRights = handleLicenseTypeExpirationAfterFirstUse(startDate, expirationDate, keyCounts[0], currTimeDate);
    } else {
      DLog.errorf("Unexpected license type: %s", licenseType);
      return new DrmStoredRightsOrError(LicenseError.INVALID_LICENSE_TYPE, String.format("Unexpected license type: %s", licenseType));
    }

    return new DrmStoredRightsOrError(drmStoredRights);
  }

  static DrmStoredRights handleLicenseTypeUnlim() {
    DLog.logf("UNLIM license: valid for all time");
    return DrmStoredRights.newEternalLicense();
  }

  static DrmStoredRights handleLicenseTypeFrom(final Date startDate, Date currentTime) {
    DLog.logf("FROM license: valid from %s onward", startDate);

    long currentTimeNanos = getCurrentTimeInMillis(currentTime);
    if (startDate.getTime() > currentTimeNanos) {
      DLog.errorf("Invalid FROM license: start time: %s is in the future, current time as returned by drm framework: %s, current system time: %s",
                  startDate, currentTime, new Date());
    }
    
    // The start date is only compared and logged; a FROM license is stored the same way as UNLIM.
    return DrmStoredRights.newEternalLicense();
  }

  static DrmStoredRights handleLicenseTypeUntil(final Date endDate, Date currentTime) {
    DLog.logf("UNTIL license: valid until %s", endDate);

    long currentTimeNanos = getCurrentTimeInMillis(currentTime);
    // Epoch milliseconds are truncated to whole seconds, so 1,500,999 ms becomes 1500 s.
    final long expiryTime = TimeUnit.MILLISECONDS.toSeconds(endDate.getTime());

    if (endDate.getTime() < currentTimeNanos) {
      final String errorMessage = "Surprising UNTIL license: expiry date %s is in the past, "
              + "current time as returned by drm framework: %s, current system time: %s, "
              + " creating a new fixedPeriodLicense with expiryTime as 0";
      DLog.warnf(errorMessage, endDate, currentTime, new Date());
    }

    // An expiry in the past is still stored as given; the check above only logs it.
    return DrmStoredRights.newFixedPeriodLicense(expiryTime);
  }

  static DrmStoredRights handleLicenseTypeFromUntil(final Date startDate, final Date endDate, Date currentTime) {
    DLog.logf("FROM_UNTIL license: valid from %s to %s, current time as returned from DRMSystem %s", startDate, endDate, currentTime);

    long currentTimeNanos = getCurrentTimeInMillis(currentTime);
    if (startDate.getTime() > currentTimeNanos) {
      DLog.errorf("Invalid FROM_UNTIL license: start time %s is in the future, current time as returned by drm framework: %s, current system time: %s",
                  startDate, currentTime, new Date());
    }

    final long expiryTime = TimeUnit.MILLISECONDS.toSeconds(endDate.getTime());

    if (endDate.getTime() < currentTimeNanos) {
      final String errorMessage = "Surprising FROM_UNTIL license: expiry date %s is in the past, "
              + "current time as returned by drm framework: %s, current system time: %s";
      DLog.warnf(errorMessage, endDate, currentTime, new Date());
    }
    return DrmStoredRights.newFixedPeriodLicense(expiryTime);
  }

  private static long getCurrentTimeInMillis(final Date currentTime) {
    // A null time means the rights map had no CurrTime. The result is epoch milliseconds, the same
    // unit as Date.getTime(), which is what every caller compares it with.
    return currentTime == null ? new Date().getTime() :  currentTime.getTime();
  }

  static DrmStoredRights handleLicenseTypeExpirationAfterFirstUse(final Date startDate,  final Date expirationDate, final int numHours, Date currentTime) {
    String messageFormat = String.format("EXPIRATION_AFTER_FIRSTUSE license: valid for %s hours", numHours);
    if (startDate != null) {
      messageFormat += String.format(" from %s", startDate.toString());
    }
    if (expirationDate != null) {
      messageFormat += String.format(" until %s", expirationDate.toString());
    }
    DLog.logf(messageFormat + String.format("current time as returned by drm framework: %s, current system time: %s", currentTime, new Date()));

    long currentTimeNanos = getCurrentTimeInMillis(currentTime);

    if (startDate != null && startDate.getTime() > currentTimeNanos) {
      DLog.errorf("Invalid EXPIRATION_AFTER_FIRSTUSE license: start time %s is in the future, current time as returned by drm framework: %s, current system time: %s",
              startDate, currentTime, new Date());
    }

    // This holds epoch seconds, or -1 when no expiration date is given. Each branch below assigns
    // it exactly once.
    final long expirationTimeInSecs;
    if (expirationDate != null) {
      expirationTimeInSecs = TimeUnit.MILLISECONDS.toSeconds(
              expirationDate.getTime());

      if (expirationDate.getTime() < currentTimeNanos) {
        final String warningMessage = "EXPIRATION_AFTER_FIRSTUSE license has expired "
                + "without being played: expiry time was %s , current time as returned"
                + " by drm framework: %s, current system time: %s";
        DLog.warnf(warningMessage, expirationDate, currentTime, new Date());
      }
    } else {
      // No expiration date given
      expirationTimeInSecs = -1;
    }

    // round number of hours should always be even
    final int roundnumHours = (numHours % 2 != 0) ?  (numHours + 1) : numHours;
    // Odd hour counts are rounded up to the next even number, so 3 becomes 4 and 4 stays 4. For a
    // negative odd count, -3 % 2 is -1, so -3 becomes -2.
    return DrmStoredRights.newExpiresAfterFirstUseLicense(expirationTimeInSecs, roundnumHours);
  }
}
