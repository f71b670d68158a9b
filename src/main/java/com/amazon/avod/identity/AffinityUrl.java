package com.amazon.avod.identity;

import android.os.Build;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Holds methods related to creating an affinity identifier string.
 * 
 * The affinity identifier is built from the hashed API level, the manufacturer, the model and the application
 * version, joined with dashes and prefixed with {@link #AFFINITY_ANCHOR}.
 * 
 * When {@link #mShouldHashManufacturerAndModel} is true, the manufacturer and model are hashed instead of
 * being truncated.
 */
public class AffinityUrl {
    /**
     * The first segment of every affinity identifier, and the whole of the simplified identifier.
     */
    public static final String AFFINITY_ANCHOR = "andr";
    
    /** General error string to denote a failure in computing the hash. */
    @VisibleForTesting
    static final String HASH_FAILURE = "hashfailed";

    /** General marker used to denote wierdness with the number that we were passed. */
    @VisibleForTesting
    static final String INTEGER_NEGATIVE_WTF = "neg";
    
    /** General marker used to denote wierdness with the number that we were passed. */
    @VisibleForTesting
    static final String INTEGER_LONGER_THAN_EXPECTED = "big";

    /** Names for use on erroneous API level metric. */
    @VisibleForTesting
    static final String API_OVERFLOW_METRIC = "ApiLevel";
    
    /** Names for use on erroneous App Version metric. */
    @VisibleForTesting
    static final String APP_VERSION_OVERFLOW_METRIC = "AppVersion";

    /** Maximum length of prefix of manufacturer field to include to avoid collision. */
    @VisibleForTesting
    static final int MAX_MANUFACTURER_PREFIX_LENGTH = 8;
    
    /** Maximum length of suffix of manufacturer field to include to avoid collision. */
    @VisibleForTesting
    static final int MAX_MANUFACTURER_SUFFIX_LENGTH = 8;
    
    /** Maximum length of prefix of model field to include to avoid collision. */
    @VisibleForTesting
    static final int MAX_MODEL_PREFIX_LENGTH = 9;
    
    /** Maximum length of suffix of model field to include to avoid collision. */
    @VisibleForTesting
    static final int MAX_MODEL_SUFFIX_LENGTH = 9;
    
    /** Maximum length of the hashed representation of the API level. */
    @VisibleForTesting
    static final int MAX_API_HASH_LENGTH = 10;

    /**
     * API levels up to 999 pass through. For example, 34 stays "34" before hashing, while 1000
     * becomes "big".
     */
    @VisibleForTesting
    static final int MAX_API_LENGTH = 3;
    
    @VisibleForTesting
    static final int MAX_MANUFACTURER_LENGTH = 16;
    
    @VisibleForTesting
    static final int MAX_MODEL_LENGTH = 18;

    /**
     * A non-negative int has at most 10 digits (2147483647), so an app version is never replaced
     * by "big".
     */
    @VisibleForTesting
    static final int MAX_APP_VERSION_LENGTH = 10;

    static final int NO_MAX_LENGTH = Integer.MAX_VALUE;

    static final String ANDROID_IDENTIFIER = "andr";
    static final String TOO_LONG_METRIC_SUFFIX = "_TooLong";
    static final String NEGATIVE_METRIC_SUFFIX = "_Negative";
    
    static final String NO_SUCH_ALGORITHM_METRIC = "NoSuchAlgorithm";
    
    static final String UNSUPPORTED_ENCODING_METRIC = "UnsupportedEncoding";

    private final DeviceIdentity mDeviceIdentity;
    private final boolean mShouldHashManufacturerAndModel;

    /**
     * Construct an {@link AffinityUrl} which uses the shared {@link ServiceClientSharedComponents} and a
     * {@link DeviceIdentity} from that.
     * 
     * @param shouldHashManufacturerAndModel
     *            Flag to tell this object whether or not to hash sensitive portions of the value to avoid transporting
     *            plaintext version.
     */
    public AffinityUrl(final boolean shouldHashManufacturerAndModel) {
        this(ServiceClientSharedComponents.getInstance(), shouldHashManufacturerAndModel);
    }

    /**
     * Construct an {@link AffinityUrl} which uses the passed in {@link ServiceClientSharedComponents}.
     * 
     * @param sharedServiceClientComponents
     *            The shared singleton that provides information about the current application
     * @param shouldHashManufacturerAndModel
     *            Flag to tell this object whether or not to hash sensitive portions of the value to avoid transporting
     *            plaintext version.
     */
    AffinityUrl(@Nonnull final ServiceClientSharedComponents sharedServiceClientComponents, 
            final boolean shouldHashManufacturerAndModel) {
        // Blocks until the shared components are initialized, because the device properties are
        // read from them.
        sharedServiceClientComponents.waitForInitializationUninterruptibly();
        mDeviceIdentity = Preconditions.checkNotNull(sharedServiceClientComponents.getDeviceProperties(), "deviceIdentity");
        mShouldHashManufacturerAndModel = shouldHashManufacturerAndModel;
    }

    /**
     * Compute an affinity identifier for the current application with the current device identity.
     * 
     * @return A best effort string describing the application.  This value should NOT be used programmatically.
     */
    @Nonnull
    public String getAffinityIdentifier() {
        // Always hashed, whatever the flag. For example, level 34 becomes the first 10 hex
        // characters of the SHA-256 of "34".
        String apiLevelHash = prepareApiVersionForAffinityIdentifier(
                Build.VERSION.SDK_INT, API_OVERFLOW_METRIC, MAX_API_LENGTH);
        final String rawManufacturer = Strings.nullToEmpty(Build.MANUFACTURER);
        // This cleaned value, not its hash, is what the model prefix is stripped against, so
        // hashing must come after both steps.
        final String rawSuffix = prepareStringForAffinityIdentifier(
                rawManufacturer, 
                getHashAwareSubstringLength(MAX_MANUFACTURER_PREFIX_LENGTH),
                getHashAwareSubstringLength(MAX_MANUFACTURER_SUFFIX_LENGTH));
        final String rawModel = Strings.nullToEmpty(Build.MODEL);
        final String manufacturer =
                hashIfRequired(rawSuffix, MAX_MANUFACTURER_LENGTH);
        final String modelHashValue = prepareModelForAffinityIdentifier(
                rawModel, 
                rawSuffix,
                getHashAwareSubstringLength(MAX_MODEL_PREFIX_LENGTH),
                getHashAwareSubstringLength(MAX_MODEL_SUFFIX_LENGTH));
        final String modelHash = hashIfRequired(modelHashValue, MAX_MODEL_LENGTH);
        final String appVersion =
                prepareIntegerForAffinityIdentifier(mDeviceIdentity.getAppVersion(), APP_VERSION_OVERFLOW_METRIC, MAX_APP_VERSION_LENGTH);

        // Unhashed example: manufacturer "Acme", model "Acme-X1" and version 100 give "andr-<10
        // hex>-acme-x1-100".
        final String affinityIdentifier = Joiner.on("-").join(AFFINITY_ANCHOR, apiLevelHash, manufacturer,
                modelHash, appVersion);
        // Every current part is already lower case; this keeps the whole result lower case
        // regardless.
        return affinityIdentifier.toLowerCase(Locale.US);
    }

    @Nonnull
    public String getSimplifiedIdentifier() {
        return AFFINITY_ANCHOR;
    }

    /**
     * Map the input API level to a hashed value.
     * 
     * @param afferentApiLevel
     *            The Android API level used to identify this application.
     * @param metricSuffix
     *            The metric name used to report a failed normalization of the value.
     * @param maxAllottedLengthForNormalization
     *            A cap on the size the integer value can take if it is to be converted to something that the service
     *            can add to the hostname.
     * @return The mechanically transformed string that can be used as part of the identity given to the service.
     */
    @Nonnull
    @VisibleForTesting
    String prepareApiVersionForAffinityIdentifier(final int afferentApiLevel, 
                                               @Nonnull final String metricSuffix, 
                                               final int maxAllottedLengthForNormalization) {
        String intermediateString = prepareIntegerForAffinityIdentifier(afferentApiLevel, metricSuffix, maxAllottedLengthForNormalization);
        // The "neg" and "big" markers are hashed as well, so they never appear as plain text in
        // the identifier.
        return getHash(intermediateString, MAX_API_HASH_LENGTH);
    }
    
    /**
     * Map the input rawInteger to a string that will be readily accepted by DNS routing servers.
     * 
     * @param metricSuffix
     *            The metric name used to report a negative or too long value.
     * @param maxAllottedLengthForNormalization
     *            A cap on the size the integer value can take if it is to be converted to something that the service
     *            can add to the hostname.
     */
    @Nonnull
    @VisibleForTesting
    String prepareIntegerForAffinityIdentifier(final int rawInteger, 
                                               @Nonnull final String metricSuffix, 
                                               final int maxAllottedLengthForNormalization) {
        // With a cap of 3: 34 gives "34", 1024 gives "big" and reports <metric>_TooLong, and -1
        // gives "neg" and reports <metric>_Negative.
        String normalizedValue = rawInteger < 0 ? INTEGER_NEGATIVE_WTF : Integer.toString(rawInteger);
        
        if (rawInteger < 0) {
            reportAffinityUrlError(metricSuffix + NEGATIVE_METRIC_SUFFIX);
            
            return INTEGER_NEGATIVE_WTF;
        } else {
            if (normalizedValue.length() > maxAllottedLengthForNormalization) {
                reportAffinityUrlError(metricSuffix + TOO_LONG_METRIC_SUFFIX);
                
                normalizedValue = INTEGER_LONGER_THAN_EXPECTED;
            }
        }
        
        return normalizedValue;
    }

    /**
     * @param rawModelString
     *            The model that was handed back by upstream Android.
     * @param rawManufacturerString
     *            The manufacturer that was handed back by upstream Android. May be a suffix of the raw manufacturer value.
     * @param charactersFromTheStartToAllow
     *            A parameter that dictates how many of the initial characters should be retained if individual
     *            segments combine to be too long to add to the hostname.
     * @param charactersFromTheEndToAllow
     *            A parameter that dictates how many of the final characters should be retained if individual
     *            segments combine to be too long to add to the hostname.
     * @return
     *            The input model string stripped of any portion of the manufacturer value
     */
    @Nonnull
    @VisibleForTesting
    String prepareModelForAffinityIdentifier(@Nonnull final String rawModelString,
                                              @Nonnull final String rawManufacturerString, 
                                              final int charactersFromTheStartToAllow,
                                              final int charactersFromTheEndToAllow) {
        final String model = prepareStringForAffinityIdentifier(rawModelString, charactersFromTheStartToAllow,
                charactersFromTheEndToAllow);
        
        // When called from getAffinityIdentifier, both strings hold only lower-case letters and
        // digits, so the regex in replaceFirst matches literally. An empty manufacturer matches
        // and removes nothing.
        if (model.startsWith(rawManufacturerString)) {
            return model.replaceFirst(rawManufacturerString, "");
        }

        return model;
    }
    
    
    /**
     * @param rawString
     *            Input string that needs to be downcased, stripped of special characters and potentially truncated to
     *            allow for the value to be used in the resulting URL.
     * @param charactersFromTheStartToAllow
     *            A parameter that dictates how many of the initial characters should be retained if individual
     *            segments combine to be too long to add to the hostname.
     * @param charactersFromTheEndToAllow
     *            A parameter that dictates how many of the final characters should be retained if individual
     *            segments combine to be too long to add to the hostname.
     * @return
     *             The downcased rawString, with all non-alphanumeric characters stripped out. Shortened when it is
     *             longer than {@code charactersFromTheStartToAllow} plus {@code charactersFromTheEndToAllow}
     *             and neither of them is {@link Integer#MAX_VALUE}.
     */
    @Nonnull
    @VisibleForTesting
    String prepareStringForAffinityIdentifier(@Nonnull final String rawString,
                                               final int charactersFromTheStartToAllow, 
                                               final int charactersFromTheEndToAllow) {
        final String useableString = stripAwayNonAlphanumericCharacters(rawString);
        final int stringLength = useableString.length();
        
        // Integer.MAX_VALUE in either count means keep the whole string. The explicit checks are
        // needed because the sum would overflow to a negative number, which would wrongly force
        // truncation.
        if (stringLength <= charactersFromTheStartToAllow + charactersFromTheEndToAllow 
                || charactersFromTheStartToAllow == Integer.MAX_VALUE
                || charactersFromTheEndToAllow == Integer.MAX_VALUE) {
            return useableString.toLowerCase(Locale.US);
        }
        
        // For example, the 20 characters "abcdefghijklmnopqrst" with counts 8 and 8 give
        // "abcdefgh" + "mnopqrst", 16 characters.
        final String listedAtTheStart = useableString.substring(0, charactersFromTheStartToAllow);
        final String listedAtTheEnd = useableString.substring(stringLength - charactersFromTheEndToAllow);
        return (listedAtTheStart + listedAtTheEnd).toLowerCase(Locale.US);
    }

    /**
     * @param model the string to clean up
     * @return the input with all non-alphanumeric characters removed
     */
    @Nonnull
    @VisibleForTesting
    String stripAwayNonAlphanumericCharacters(@Nonnull final String model) {
        // \P{Alnum} matches anything outside ASCII letters and digits, so accented and non-Latin
        // letters are removed too. For example, "X-1 Pro" becomes "X1Pro".
        return model.replaceAll("\\P{Alnum}", "");
    }
    
    /**
     * Returns the amount of the string actually to include in the affinity URL, taking into account whether or not we are
     * hashing. When we're not hashing, we use the brute force truncation mechanism and have to tune the length of the
     * prefix and suffix to ensure we do not collide. However, if we're hashing, then we just take the entire value and
     * pass it through the hash algorithm, so we don't need to worry about truncation. As a
     * result, we can make it impossible to truncate this string when we pass it through
     * {@link #prepareStringForAffinityIdentifier(String, int, int)} - which we do by passing in {@link Integer#MAX_VALUE}
     * as the length we wish to include in the affinity URL.
     * 
     * @param lengthWhenNotHashing
     *            The portion of the string to include in the affinity URL when not hashing
     * @return The specified length when not hashing, otherwise {@link Integer#MAX_VALUE}
     */
    int getHashAwareSubstringLength(int lengthWhenNotHashing) {
        return mShouldHashManufacturerAndModel ? Integer.MAX_VALUE : lengthWhenNotHashing;
    }

    /**
     * @param rawStringToHash
     *            String that may potentially contain sensitive information that should be hashed before update to the
     *            server.
     * @param hashLength
     *            The number of hex characters of the hash to keep.
     * @return
     *             The hashed version of the string if {@link #mShouldHashManufacturerAndModel}, otherwise the raw
     *             string.
     */
    @Nonnull
    String hashIfRequired(final String rawStringToHash, int hashLength) {
        // The manufacturer keeps 16 hex characters and the model 18, the same lengths as the
        // unhashed 8+8 and 9+9 truncations.
        return mShouldHashManufacturerAndModel ? getHash(rawStringToHash, hashLength) : rawStringToHash;
     }

    /**
     * @param rawStringToHash
     *            String that may potentially contain sensitive information that should be hashed before update to the
     *            server.
     * @param hashLength
     *            The number of hex characters of the hash to keep.
     * @return
     *             The passed-in <code>rawStringToHash</code> after it has been run through SHA-256.
     */
    @Nonnull
    @VisibleForTesting
    String getHash(@Nonnull final String rawStringToHash, int hashLength) {
        try {
            final MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
            // Signum 1 keeps the number non-negative, so the hex form carries no minus sign.
            final BigInteger bigIntRep = new BigInteger(1, sha256Digest.digest(rawStringToHash.getBytes("UTF-8")));
            // Leading zero digits are dropped, so the hex string can be shorter than 64
            // characters; hashLength must not exceed its length.
            final String hexEncoding = bigIntRep.toString(16);

            return hexEncoding.substring(0, hashLength);
        } catch (NoSuchAlgorithmException e) {
            reportAffinityUrlError(NO_SUCH_ALGORITHM_METRIC);
        } catch (UnsupportedEncodingException e) {
            reportAffinityUrlError(UNSUPPORTED_ENCODING_METRIC);
        }
        
        // After either failure is reported, every affected part reads the same fixed marker.
        return HASH_FAILURE;
    }

    /**
     * Reports a failure while trying to build the affinity URL as a counter metric.
     * 
     * @param subMetric The string describing the specific metric that is being reported.
     */
    private void reportAffinityUrlError(@Nonnull final String subMetric) {
        // A counter named AffinityUrlError tagged with the sub-metric, for example
        // "ApiLevel_TooLong".
        Profiler.reportCounterMetric(new SimpleCounterMetric("AffinityUrlError",
                ImmutableList.of("Counter", subMetric)));
    }
}
