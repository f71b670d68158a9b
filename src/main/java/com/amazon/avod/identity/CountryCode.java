package com.amazon.avod.identity;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A country of record. The service writes the United Kingdom as "GB"; it is kept as UK. Codes
 * the app has no special handling for become OTHER.
 */
public enum CountryCode {
    US, UK, DE, JP, FR, IT, ES, IN, CN, CA, BR, MX, OTHER;

    @Nonnull
    public static CountryCode fromString(@Nullable final String code) {
        if (code == null) {
            return OTHER;
        }
        final String upper = code.trim().toUpperCase(Locale.US);
        if ("GB".equals(upper)) {
            return UK;
        }
        for (final CountryCode countryCode : values()) {
            if (countryCode != OTHER && countryCode.name().equals(upper)) {
                return countryCode;
            }
        }
        return OTHER;
    }
}
