package com.amazon.avod.ads.api;

import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastIcon;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wrapper around VastIcon that exposes all of the metadata and instructions for how an image asset should
 * be displayed as well as pinging tracking events associated with the content.
 */
public class Icon {
    private final AdHttpClient mHttpClient;
    private final VastIcon mInnerIcon;

    private final IconPositionType mXPositionType;
    private final Integer mXPosition;
    private final IconPositionType mYPositionType;
    private final Integer mYPosition;
    private final Duration mOffset;
    private final Duration mDuration;
    private final Resource mResource;

    /**
     * @param httpClient The http client manager to shoot out beacons.
     * @param icon The wrapped vast icon instance.  May not be null.
     */
    public Icon(final AdHttpClient httpClient, final VastIcon icon) {
        mHttpClient = Preconditions.checkNotNull(httpClient);
        mInnerIcon = Preconditions.checkNotNull(icon);

        // An unrecognized value leaves both the type and the position null. A numeric position is
        // parsed only when the type is NUMBER.
        mXPositionType = findPositionType(mInnerIcon.getXPosition());
        if (mXPositionType == IconPositionType.NUMBER) {
            // A digit string beyond Integer.MAX_VALUE, such as 3000000000, passes the NUMBER match
            // but makes parseInt throw NumberFormatException.
            mXPosition = Integer.parseInt(mInnerIcon.getXPosition());
        } else {
            mXPosition = null;
        }

        mYPositionType = findPositionType(mInnerIcon.getYPosition());
        if (mYPositionType == IconPositionType.NUMBER) {
            mYPosition = Integer.parseInt(mInnerIcon.getYPosition());
        } else {
            mYPosition = null;
        }

        // Offset and duration are optional in VAST. Absent values stay null rather than becoming
        // zero.
        if (mInnerIcon.getOffset() != null) {
            mOffset = new Duration(mInnerIcon.getOffset());
        } else {
            mOffset = null;
        }

        if (mInnerIcon.getDuration() != null) {
            mDuration = new Duration(mInnerIcon.getDuration());
        } else {
            mDuration = null;
        }

        // The resource is built once here and the same instance is returned by getResource() on
        // every call.
        mResource = new Resource(icon.getResource());
    }

    /**
     * @return As specified as, "The required width of the icon in pixels." See vast spec for details.
     */
    public int getWidth() {
        return mInnerIcon.getWidth();
    }

    /**
     * @return As specified as, "The required height of the icon in pixels." See vast spec for details.
     */
    public int getHeight() {
        return mInnerIcon.getHeight();
    }

    /**
     * @return As specified in the vast spec.
     *         This value may be set to top, bottom, left, right, or a non-negative integer.
     */
    @Nonnull
    public IconPositionType getXPositionType() {
        return mXPositionType;
    }

    /**
     * @return The value specified for X position relative to its position on the screen.
     *         This value may be null if the value type is top, bottom, left, right, or unrecognized.
     */
    @Nullable
    public Integer getXPosition() {
        return mXPosition;
    }

    /**
     * @return As specified in the vast spec.
     *         This value may be set to top, bottom, left, right, or a non-negative integer.
     */
    @Nonnull
    public IconPositionType getYPositionType() {
        return mYPositionType;
    }

    /**
     * @return The value specified for y position relative to its position on the screen.
     *         This value may be null if the value type is top, bottom, left, right, or unrecognized.
     */
    @Nullable
    public Integer getYPosition() {
        return mYPosition;
    }

    /**
     * @return As specified as, "The program associated with this icon. A VPAID/javascript script will
     * reference this string to identify the program in a pre-determined way. i.e. dcm001 may be recognized
     * to be the DoubleClick Ad Impression Buying Pixel." See vast spec for details.
     */
    @Nonnull
    public String getProgram() {
        return mInnerIcon.getProgram();
    }

    /**
     * Controls the earliest time an icon may appear. The time
     * is offset from the beginning of the associated creative’s
     * preceding content. Format is HH:MM:SS.mmm.
     *
     * @return Will represent the earliest offset time.  May be left
     *         blank or null in xml input.
     */
    @Nullable
    public Duration getOffset() {
        return mOffset;
    }

    /**
     * Controls the duration the icon should remain on screen.
     * Upon reaching the end of its allocated duration, the video
     * player should remove the icon from the screen. Format is
     * HH:MM:SS.mmm.
     *
     * @return Will represent the max offset time the icon can be shown.
     *         May be left blank or null in xml input.
     */
    @Nullable
    public Duration getDuration() {
        return mDuration;
    }

    /**
     * @return Vast specified icon click through URL.  May be null.
     */
    @Nullable
    public URI getClickThroughUri() {
        // Null when the icon has no IconClicks element. Otherwise it returns whatever
        // click-through that element holds, which may itself be null.
        if (mInnerIcon.getIconClicks() != null) {
            return mInnerIcon.getIconClicks().getIconClickThrough();
        } else {
            return null;
        }
    }

    /**
     * @return As specified as, "The Resource element has three children elements and an attribute.
     * This element specifies the location of the underlying icon resource that should be shown." See vast spec for details.
     */
    @Nonnull
    public Resource getResource() {
        return mResource;
    }

    /**
     * Fire the event related to if the icon shows up on screen.
     * @param offset Duration of the sending event.
     */
    public void sendIconViewEvent(final Duration offset, final URI contentUrl) throws AdNetworkException {
        // Nothing is sent when the icon has no view tracking URI.
        if (mInnerIcon.getIconViewTracking() != null) {
            mHttpClient.sendVastBeacon(mInnerIcon.getIconViewTracking(), offset, contentUrl);
        }
    }

    /**
     * Fire the icon click event.
     * @param offset Duration of the sending event.
     * @throws AdNetworkException Thrown when there is a networking related issue when sending the event.
     */
    public void sendIconClickEvent(final Duration offset, final URI contentUrl) throws AdNetworkException {
        final List<URI> clickTracking;
        if (mInnerIcon.getIconClicks() != null) {
            clickTracking = mInnerIcon.getIconClicks().getIconClickTracking();
        } else {
            clickTracking = null;
        }

        if (clickTracking != null) {
            // The whole list goes to the HTTP client in one call. With no IconClicks or no
            // tracking list, nothing is sent.
            mHttpClient.sendVastBeacon(clickTracking, offset, contentUrl);
        }
    }

    @Nullable
    private IconPositionType findPositionType(final String string) {
        // Returns the first matching constant. The word patterns and the digit pattern cannot both
        // match one string, so the order of the constants does not change the result. The input
        // must be non-null, since String.matches is called on it.
        for (final IconPositionType current : IconPositionType.values()) {
            if (current.matches(string)) {
                return current;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("Resource", getResource())
                .add("Width", getWidth())
                .add("Height", getHeight())
                .add("Program", getProgram())
                .add("Duration", getDuration())
                .add("Offset", getOffset())
                .toString();
    }

    /*
     * It is possible to specify a position for the icon using the x_position and y_position attributes.
     * The following positions are always definite:
     */
    public enum IconPositionType {
        TOP("top"),
        BOTTOM("bottom"),
        LEFT("left"),
        RIGHT("right"),
        /**
         * Matches one or more ASCII digits with no sign, so negative positions match no type.
         */
        NUMBER("[0-9]+");

        private final String mMatchRegex;

        IconPositionType(final String regex) {
            mMatchRegex = regex;
        }

        boolean matches(final String stringVal) {
            // String.matches requires the regex to cover the whole input, so "Top", " 10" or
            // "10px" does not match.
            return stringVal.matches(mMatchRegex);
        }
    }
}
