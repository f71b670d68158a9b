/*
 * Resolves the host of a URL to its IP addresses on a supplied executor and caches them as one
 * comma-separated string per hostname. resolveAsync parses the host and queues a ResolveTask only
 * when nothing is cached yet. The task stores the joined addresses, and lookup reads that cache.
 * The map is shared between caller threads and executor tasks, so a lookup made before the task
 * finishes, or after it fails, returns null.
 */
package com.amazon.avod.qos.internal;

import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

public class HostnameResolver {

    private final Map<String, String> mResolvedHostnames = Maps.newConcurrentMap();
    private final Joiner mJoiner = Joiner.on(", ");

    private final ExecutorService mExecutor;

    /**
     * @param executor A non-null {@link ExecutorService} used to resolve the IPs for any hostnames
     */
    public HostnameResolver(final ExecutorService executor) {
        mExecutor = Preconditions.checkNotNull(executor);
    }

    /**
     * A URL that fails to parse gives a null host, so nothing is queued; an already cached host is
     * not resolved again.
     */
    public void resolveAsync(@Nullable final String url) {
        final String hostname = getHostnameFromUrl(url);
        if (hostname != null && !mResolvedHostnames.containsKey(hostname)) {
            mExecutor.execute(new ResolveTask(hostname));
        }
    }

    /**
     * Returns null for an unparseable URL, a host never queued, one still resolving, or one whose
     * resolution failed.
     */
    public String lookup(@Nullable final String url){
        final String hostname = getHostnameFromUrl(url);

        if (hostname == null) {
            return null;
        }

        return mResolvedHostnames.get(hostname);
    }

    /**
     * Gives every address InetAddress reports, as text in the same order; an unknown host throws
     * UnknownHostException instead of returning an empty list.
     */
    protected List<String> getIpsForHost(final String hostname) throws UnknownHostException {
         final InetAddress[] ips = InetAddress.getAllByName(hostname);
         // Report every resolved address
         final List<String> resolvedIps = Lists.newArrayListWithCapacity(ips.length);
         for (final InetAddress ip : ips) {
            resolvedIps.add(ip.getHostAddress());
        }
         return resolvedIps;
    }

    /**
     * Null here means the URL could not be parsed; callers treat that as "no host".
     */
    private String getHostnameFromUrl(final String url) {
        try {
            return new URL(url).getHost();
        } catch (final MalformedURLException e) {
            return null;
        }
    }

    private class ResolveTask implements Runnable {

        private final String mHostnameToResolve;

        public ResolveTask(final String hostnameToResolve) {
            mHostnameToResolve = hostnameToResolve;
        }

        @Override
        public void run() {
            final List<String> ips;
            try {
                ips = getIpsForHost(mHostnameToResolve);
                final String resolvedIps = mJoiner.join(ips);
                // Don't store blank lists
                if (!Strings.isNullOrEmpty(resolvedIps)) {
                    mResolvedHostnames.put(mHostnameToResolve, resolvedIps);
                }
            } catch (final UnknownHostException e) {
                DLog.warnf("Could not resolve IPs from the hostname: %s (%s)", mHostnameToResolve, e.getMessage());
            }

        }

    }
}
