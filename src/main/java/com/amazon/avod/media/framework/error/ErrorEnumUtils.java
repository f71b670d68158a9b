package com.amazon.avod.media.framework.error;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Utility class that strictly groups together useful utility methods for making
 * enums function as error codes in the Android media framework.
 * 
 * The constraint on the generic type E controls two things:
 * 
 * 1. It ensures that the enum implements ErrorEnum
 * 2. It ensures that any subclass of E also implements ErrorEnum
 *
 */
public class ErrorEnumUtils {
    
    /**
     * Create a mapping from error codes to values.
     * 
     * @param values An array of the values you wish to map, generally this is result of a call to
     *            {@code SomeEnum.values()}
     * @return A mapping from the error codes of the supplied values to their enum counterparts.
     */
    public static <E extends Enum<E>&ErrorEnum> Map<Integer, E> createErrorMap(@Nonnull final E[] values) {
        Preconditions.checkNotNull(values);
        
        // Use a hash map for the fast look up
        final Map<Integer, E> errorCodes = new HashMap<Integer, E>();
        for (final E error : values) {
            // If two values share a code, the later one in the array overwrites the earlier, so
            // lookups return the last.
            errorCodes.put(error.getErrorCode(), error);
        }
        
        // A plain mutable HashMap. Callers holding it share any changes made to it.
        return errorCodes;
    }
    
    /**
     * Maps an integer back into the appropriate key in our error code map
     * 
     * @param errorCode The error code
     * @param errorMap The map, generally it is a mapping from the integer from the previous method
     *            call to it's respective enum value.
     * @return The enum representation of the error, or null if the code is unknown
     */
    public static <E extends Enum<E>&ErrorEnum> E fromErrorCode(
            final int errorCode,
            @Nonnull final Map<Integer, E> errorMap) {
        Preconditions.checkNotNull(errorMap);

        // The map built above never holds null values, so this check separates an unknown code,
        // which is logged, from a known one.
        if (errorMap.containsKey(errorCode)) {
            return errorMap.get(errorCode);
        }
        
        DLog.devf("Error code %d is not a known error code", errorCode);        
        return null;
    }
    
    /**
     * Maps an error code to an error enum, fetches the description and formats it as:
     * 
     * Error 0xFF: Error Enum Name: Error Developer Description
     * 
     * @param errorCode The error code we received
     * @param errorMap The map, generally it is a mapping from the integer from the previous method
     *            call to it's respective enum value.
     * @return A string described by the above format.
     */
    public static <E extends Enum<E>&ErrorEnum> String mapErrorCodeToDescription(
            final int errorCode,
            @Nonnull final Map<Integer, E> errorMap) {
        Preconditions.checkNotNull(errorMap);
        
        // Checked first so that unknown codes never reach fromErrorCode, where they would be
        // logged and a null would then reach toString's null check.
        if (containsErrorCode(errorCode, errorMap)) {
            final E value = ErrorEnumUtils.fromErrorCode(errorCode, errorMap);
            return toString(value);
        } else {
            // For example, 255 gives "Unsupported error: 0xff", and -1 gives "Unsupported error:
            // 0xffffffff" because %x prints the int's two's-complement bits.
            return String.format("Unsupported error: 0x%x", errorCode);
        }
    }
    
    /**
     * Map contains an errorCode
     * 
     * @param errorCode The error code to test for presence of in the map
     * @param errorMap The mapping
     * @return true if and only if errorCode is present in errorMap
     */
    public static <E extends Enum<E>&ErrorEnum> boolean containsErrorCode(
        final int errorCode,
        @Nonnull final Map<Integer, E> errorMap) {
        Preconditions.checkNotNull(errorMap);

        return errorMap.containsKey(errorCode);
    }
    
    /**
     * Format an error in the following format:
     * 
     * Error 0xFF: Error Enum Name: Error Developer Description
     * 
     * @param value The value representing an error code
     * @return An informative string describing the error
     */
    public static <E extends Enum<E>&ErrorEnum> String toString(@Nonnull final E value) {
        Preconditions.checkNotNull(value);
        
        // Hex is lowercase with no padding. For example, code 255 gives "Error 0xff: NAME:
        // description".
        return String.format("Error 0x%x: %s: %s", value.getErrorCode(), value.name(), value
                .getDescription());
    }
    
    /**
     * Allows you to ensure that enums representing errors also 
     * have the following properties.
     * 
     * 1. They have a developer description
     * 2. They have a error code.
     */
    public interface ErrorEnum {
        
        /**
         * @return A description helpful to developers.
         */
        public String getDescription();
        
        /**
         * @return A unique error code for this enum
         */
        public int getErrorCode();
        
    }
    
}
