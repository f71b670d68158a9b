package com.amazon.avod.media.framework.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Tells whether a URL's host is one of a set of host names, or lies under one of them
 * ("ads.example" matches "ads.example" and "www.ads.example", not "badads.example").
 */
public class HostNameMatcher {
    private final Set<String> mHostNames;

    public HostNameMatcher(@Nonnull final Set<String> hostNames) {
        final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
        for (final String hostName : Preconditions.checkNotNull(hostNames, "hostNames")) {
            builder.add(hostName.trim().toLowerCase(Locale.US));
        }
        mHostNames = builder.build();
    }

    /**
     * @throws MalformedURLException when the URL cannot be parsed
     */
    public boolean matches(@Nonnull final String url) throws MalformedURLException {
        final String host = new URL(url).getHost().toLowerCase(Locale.US);
        for (final String hostName : mHostNames) {
            if (!hostName.isEmpty() && (host.equals(hostName) || host.endsWith("." + hostName))) {
                return true;
            }
        }
        return false;
    }
}
