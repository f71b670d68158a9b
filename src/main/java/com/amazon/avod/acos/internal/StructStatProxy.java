/*
 * Wraps the platform stat call so callers get a small StructStat value holding the mode, owner ids
 * and device id. getStructStat uses Os.stat on Lollipop and later and Libcore.os.stat on older
 * releases, returning null whenever no result is produced. A null struct from either call goes to
 * reportMissingOrBadImplementation, which checks a static AtomicBoolean so the metric and weak
 * failure are raised only on the first such report. On the newer path, runtime exceptions reach
 * the caller while checked ones are logged.
 */
package com.amazon.avod.acos.internal;

import android.os.Build;
import android.system.Os;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import android.system.ErrnoException;
import libcore.io.Libcore;

/**
 * A Proxy for the stat calls of android.system.Os and libcore.io to allow access to the relevant aspects in an
 * opaque manner
 */
public class StructStatProxy {
    public static class StructStat {
        /**
         * Raw st_mode bits from stat, holding both the file type and the permission bits, so tests
         * should mask the bits they need.
         */
        public final int st_mode;
        public final int st_uid;
        public final int st_gid;
        public final long st_dev;

        public StructStat(final int stMode,
                            final int stUid,
                            final int stGid,
            final long stDev) {
            st_mode = stMode;
            st_uid = stUid;
            st_gid = stGid;
            st_dev = stDev;
        }

        @Override
        public String toString() {
            // The mode is shown in octal and padded to seven digits; for example, 16888 prints as
            // octal 40770 padded to "0040770", a directory with rwxrwx--- permissions.
            return MoreObjects.toStringHelper("stat")
                    .add("st_mode", Strings.padStart(Integer.toOctalString(st_mode),7, '0'))
                    .add("st_uid", st_uid)
                    .add("st_gid", st_gid)
                    .add("st_dev", st_dev)
                    .toString();
        }
    }

    private StructStatProxy() {
    }

    /*
     * Fetch stat data for given path
     * */
    @Nullable
    public static StructStat getStructStat(@Nonnull final String path) {
        Preconditions.checkNotNull(path, "path");

        // Picks the stat path by API level: Os.stat on Lollipop and later, Libcore.os.stat
        // otherwise.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try  {
                final android.system.StructStat struct = Os.stat(path);
                if (struct != null) {
                    return new StructStat(struct.st_mode, struct.st_uid, struct.st_gid, struct.st_dev);
                } else {
                    reportMissingOrBadImplementation();
                }
            // Runtime exceptions are rethrown, checked ones are only logged
            } catch (final Exception e) {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                } else {
                    // After logging with the path masked, control falls through to the null
                    // return.
                    DLog.exceptionf(e, "Stat check failed for file at path: %s", DLog.maskString(path));
                }
            }
        } else {
            try {
                final android.system.StructStat struct = Libcore.os.stat(path);
                if (struct != null) {
                    return new StructStat(struct.st_mode, struct.st_uid, struct.st_gid, struct.st_dev);
                } else {
                    reportMissingOrBadImplementation();
                }
            } catch (final ErrnoException e) {
                /*
                 *  Logging caught exception so that we get more insights
                 */
                DLog.exceptionf(e, "Stat check failed for file at path: %s", DLog.maskString(path));
            }
        }

        // Reached on a logged failure or a null struct; FileSharer.isFileInSharedState treats this
        // null as not shared.
        return null;
    }

    private static void reportMissingOrBadImplementation() {
        // getAndSet returns the previous value, so only the first caller across all threads goes
        // on to report.
        if (sMissingOrBadImplementationReported.getAndSet(true)) {
            return;
        }
        // Report a metric to figure out how many devices are affected by this
        Profiler.reportCounterMetric(new SimpleCounterMetric(
                "StructStat-MissingOrBadImplementation",
                ImmutableList.of("Counter", "Api" + android.os.Build.VERSION.SDK_INT)));
        Preconditions2.failWeakly("Missing or bad implementation of StructStat - downloads may not" +
                " function correctly");
    }

    // Whether a missing or bad implementation of StructStat has already been reported
    private static final AtomicBoolean sMissingOrBadImplementationReported = new AtomicBoolean(false);

    private static final boolean INSANELY_VERBOSE_LOGGING_ENABLED = false;
}
