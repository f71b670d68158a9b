package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.google.common.base.Preconditions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * The bytes of a media file that a fragment occupies, as given by its "Range: bytes=start-end"
 * download header. Both ends are inclusive.
 */
public final class ByteRange {
    private static final String RANGE_HEADER = "Range";
    private static final Pattern RANGE_PATTERN = Pattern.compile("^\\s*bytes=(\\d+)-(\\d+)\\s*$");

    private final long mStart;
    private final long mEnd;

    private ByteRange(final long start, final long end) {
        Preconditions.checkArgument(start <= end, "range start %s is after its end %s", start, end);
        mStart = start;
        mEnd = end;
    }

    /**
     * @return the byte range of the fragment of the given URI.
     * @throws IllegalArgumentException the URI has no range header, or one that is not "bytes=start-end".
     */
    @Nonnull
    public static ByteRange fromSmoothStreamingURI(@Nonnull final SmoothStreamingURI uri) {
        Preconditions.checkNotNull(uri, "uri");
        final String header = uri.getDownloadHeaders().get(RANGE_HEADER);
        Preconditions.checkArgument(header != null, "%s has no %s header", uri, RANGE_HEADER);
        final Matcher matcher = RANGE_PATTERN.matcher(header);
        Preconditions.checkArgument(matcher.matches(), "Unsupported %s header: %s", RANGE_HEADER, header);
        return new ByteRange(Long.parseLong(matcher.group(1)), Long.parseLong(matcher.group(2)));
    }

    /**
     * @return the last byte of the range (inclusive).
     */
    public long getEnd() {
        return mEnd;
    }

    @Override
    public String toString() {
        return String.format("bytes=%d-%d", mStart, mEnd);
    }
}
