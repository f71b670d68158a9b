/*
 * Turns a TTML subtitle document into a SubtitleCollection of timed cues. loadFromFile opens the
 * file through the data provider and passes the stream to loadFromStream, which makes one
 * pull-parser pass in parse. parseTime converts times to milliseconds using the rates read from
 * the root element. Every read or parse failure, including a bad time or rate, is logged and
 * returned as null, never thrown.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle;

import android.util.Xml;

import com.amazon.avod.core.Subtitle;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleCollection;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleDataProvider;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parses a downloaded subtitle file (TTML/DFXP): each {@code <p>} with a begin and an end (or a
 * duration) becomes a cue, its {@code <br/>}s line breaks. Times are clock times
 * ({@code hh:mm:ss.fff} or {@code hh:mm:ss:frames}) or offsets ({@code 12.5s}, {@code 400ms},
 * {@code 2m}, {@code 1h}, {@code 3000t} in the file's tick rate, {@code 25f} in its frame rate).
 */
public class SubtitleLoader {
    /**
     * Hours take any number of digits, minutes and seconds exactly two; then comes either a
     * decimal fraction of a second (group 4) or a frame count (group 5), never both.
     */
    private static final Pattern CLOCK_TIME = Pattern.compile("^(\\d+):(\\d{2}):(\\d{2})(?:\\.(\\d+)|:(\\d+))?$");
    private static final Pattern OFFSET_TIME = Pattern.compile("^(\\d+(?:\\.\\d+)?)(h|m|s|ms|f|t)$");
    /**
     * Frames per second for frame times when the document sets no frameRate.
     */
    private static final int DEFAULT_FRAME_RATE = 30;

    private final SubtitleDataProvider mDataProvider;

    public SubtitleLoader(@Nonnull final SubtitleDataProvider dataProvider) {
        mDataProvider = Preconditions.checkNotNull(dataProvider, "dataProvider");
    }

    /**
     * @return the file's cues, or null when the file can't be read or parsed
     */
    @Nullable
    public SubtitleCollection loadFromFile(@Nonnull final File file, @Nonnull final Subtitle subtitle) {
        Preconditions.checkNotNull(file, "file");
        Preconditions.checkNotNull(subtitle, "subtitle");
        // An IOException from opening or closing the stream is logged and yields null.
        try (InputStream input = mDataProvider.open(file)) {
            return loadFromStream(input, subtitle.isForcedNarrative());
        } catch (final IOException e) {
            DLog.exceptionf(e, "Could not read subtitle file %s", file);
            return null;
        }
    }

    /**
     * @return the document's cues, or null when it can't be parsed
     */
    @Nullable
    public SubtitleCollection loadFromStream(@Nonnull final InputStream input, final boolean isForced) {
        Preconditions.checkNotNull(input, "input");
        try {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, null);
            return new SubtitleCollection(parse(parser), isForced);
        } catch (final IOException | XmlPullParserException | IllegalArgumentException e) {
            DLog.exceptionf(e, "Could not parse subtitles");
            return null;
        }
    }

    @Nonnull
    private static List<SubtitleCollection.Cue> parse(@Nonnull final XmlPullParser parser)
            throws IOException, XmlPullParserException {
        final List<SubtitleCollection.Cue> cues = new ArrayList<>();
        double tickRate = 1;
        double frameRate = DEFAULT_FRAME_RATE;
        // Non-null only inside a p, so text and br elsewhere are dropped.
        StringBuilder text = null;
        long begin = 0;
        long end = 0;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                final String name = parser.getName();
                if ("tt".equals(name)) {
                    // Rates are read when tt starts and apply to every later p.
                    tickRate = parseRate(attribute(parser, "tickRate"), 1);
                    frameRate = parseRate(attribute(parser, "frameRate"), DEFAULT_FRAME_RATE);
                } else if ("p".equals(name)) {
                    begin = parseTime(attribute(parser, "begin"), tickRate, frameRate);
                    final String endValue = attribute(parser, "end");
                    // With no end, end is begin plus dur: begin "10s" and dur "2.5s" give 12500.
                    // With neither, parseTime throws and the document yields null.
                    end = endValue != null ? parseTime(endValue, tickRate, frameRate)
                            : begin + parseTime(attribute(parser, "dur"), tickRate, frameRate);
                    text = new StringBuilder();
                } else if ("br".equals(name) && text != null) {
                    text.append('\n');
                }
            } else if (event == XmlPullParser.TEXT && text != null) {
                // Each whitespace run, newlines included, becomes one space; only br makes a line
                // break.
                text.append(parser.getText().replaceAll("\\s+", " "));
            } else if (event == XmlPullParser.END_TAG && "p".equals(parser.getName()) && text != null) {
                // Trim removes spaces left at the cue's ends; cues keep document order.
                cues.add(new SubtitleCollection.Cue(begin, end, text.toString().trim()));
                text = null;
            }
        }
        return cues;
    }

    @Nullable
    private static String attribute(@Nonnull final XmlPullParser parser, @Nonnull final String localName) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            final String name = parser.getAttributeName(i);
            // Compares what follows the first colon, so "tts:frameRate" and "frameRate" both
            // match; the first match wins.
            if (localName.equals(name.substring(name.indexOf(':') + 1))) {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }

    private static double parseRate(@Nullable final String value, final double defaultRate) {
        return value == null ? defaultRate : Double.parseDouble(value.trim());
    }

    private static long parseTime(@Nullable final String value, final double tickRate, final double frameRate) {
        Preconditions.checkArgument(value != null, "A cue has no time");
        final String time = value.trim();
        final Matcher clock = CLOCK_TIME.matcher(time);
        if (clock.matches()) {
            // Example: "01:02:03.5" gives (3600 + 120 + 3) * 1000 = 3723000, plus 500 from the
            // fraction, so 3723500.
            long millis = (Long.parseLong(clock.group(1)) * 3600 + Long.parseLong(clock.group(2)) * 60
                    + Long.parseLong(clock.group(3))) * 1000;
            if (clock.group(4) != null) {
                millis += Math.round(Double.parseDouble("0." + clock.group(4)) * 1000);
            } else if (clock.group(5) != null) {
                // Frames use the frame rate: "00:00:01:15" at 30 fps gives 1000 + round(15 * 1000
                // / 30) = 1500.
                millis += Math.round(Long.parseLong(clock.group(5)) * 1000 / frameRate);
            }
            return millis;
        }
        final Matcher offset = OFFSET_TIME.matcher(time);
        // Values like "1:2:3" or "5 s" match neither pattern and throw IllegalArgumentException.
        Preconditions.checkArgument(offset.matches(), "Unknown time %s", time);
        final double amount = Double.parseDouble(offset.group(1));
        switch (offset.group(2)) {
            case "h":
                return Math.round(amount * 3600000);
            case "m":
                return Math.round(amount * 60000);
            case "s":
                return Math.round(amount * 1000);
            case "ms":
                return Math.round(amount);
            case "f":
                return Math.round(amount * 1000 / frameRate);
            default:
                // Only "t" gets here: "3000t" with tickRate 10000 gives 300, and at the default
                // rate of 1 one tick is a second.
                return Math.round(amount * 1000 / tickRate);
        }
    }
}
