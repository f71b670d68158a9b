package com.amazon.avod.clickstream.util;

import android.net.Uri;
import android.view.View;

import com.amazon.avod.clickstream.PageAction;
import com.amazon.avod.clickstream.RefMarkable;
import com.amazon.avod.clickstream.RefMarkerSource;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Utility functions supporting refMarker manipulation.
 */
public class RefMarkerUtils {
    private RefMarkerUtils() {}
    
    /**
     * View tag keys. Both fields stay 0 until initialize runs. View.setTag(int, Object) rejects
     * keys that are not application resource ids, so initialize must run before any View is tagged
     * through this class.
     */
    private static volatile int sPageActionId;
    private static volatile int sRefMarkerId;
    
    /**
     * Takes the tag key for refMarkers first and the one for page actions second. This is the
     * reverse of the field order above.
     */
    public static void initialize(int refMarkerId, int pageActionId) {
        sRefMarkerId = refMarkerId;
        sPageActionId = pageActionId;
    }
     
    /**
     * Join two refMarker fragments in an appropriate manner.
     */
    @Nonnull
    public static String join(final String first, final String second) {
        // Only the sides facing each other are trimmed, so exactly one "_" separates the
        // fragments. For example, join("atv_", "_back") gives "atv_back". Underscores on the outer
        // ends are kept: join("_a", "b_") gives "_a_b_".
        final String trimmedFirst = trimUnderscores(first, false, true);
        final String trimmedSecond = trimUnderscores(second, true, false);
        
        // A null, empty or all-underscore fragment is dropped rather than joined. join(null, "x")
        // gives "x", and join(null, null) gives "".
        return Joiner.on("_")
            .skipNulls()
            .join(Strings.emptyToNull(trimmedFirst), Strings.emptyToNull(trimmedSecond));
    }
    
    /**
     * Join the collection of refMarker fragments appropriately.
     * 
     * @param markers the refMarker fragments to join
     * @return the joined refMarker
     */
    @Nonnull
    public static String join(@Nonnull final Iterable<String> markers) {
        Preconditions.checkNotNull(markers, "markers");
        
        final ImmutableList.Builder<String> bld = ImmutableList.builder();
        for (final String marker : markers) {
            // Unlike the two-argument join, each fragment is trimmed on both ends. For example,
            // ["a_", null, "__", "_b"] gives "a_b": "__" trims to "" and is skipped like null.
            final String cleaned = trimUnderscores(marker, true, true);
            if (cleaned == null || cleaned.isEmpty()) {
                continue;
            }
            
            bld.add(cleaned);
        }
        
        // An empty or all-skipped input gives "".
        return Joiner.on("_").join(bld.build());
    }
    
    /**
     * Returns null for null input. A string made only of underscores trims to "" when both flags
     * are set.
     */
    private static String trimUnderscores(final String val, final boolean trimLeading,
            final boolean trimTrailing) {
        
        String toReturn = val;
        
        if (toReturn == null) {
            return null;
        }
        
        if (trimLeading) {
            // "^_*" removes every leading underscore. "_*$" below removes every trailing one.
            // Inner underscores are untouched.
            toReturn = toReturn.replaceAll("^_*", "");
        }
        
        if (trimTrailing) {
            toReturn = toReturn.replaceAll("_*$", "");
        }
        
        return toReturn;
    }
    
    /**
     * Store refMarker on an object.
     * @param view View to set RefMarker on
     * @param refMarker RefMarker to be associated with view.
     * @deprecated Use {@link RefMarkable#setRefMarker(String)}
     */
    @Deprecated
    public static void setRefMarker(@Nonnull final View view, final String refMarker) {
        // Set clicked path
        view.setTag(sRefMarkerId, refMarker);
    }
    
    /**
     * Get refMarker stored on an object.
     * @param object The view whose refmarker to be retrieved.
     * @return refMarker associated with this view
     *
     * @deprecated Use {@link RefMarkerSource#getRefMarker()}
     */
    @Deprecated
    public static String getRefMarker(final Object object) {
        // An object that is both a RefMarkerSource and a View is read through the interface, and
        // its view tag is ignored.
        if (object instanceof RefMarkerSource) {
            return ((RefMarkerSource) object).getRefMarker();
        } else if (object instanceof View) {
            // The tag must hold a String or nothing. Any other tag type fails the cast with
            // ClassCastException.
            final Object result = ((View) object).getTag(sRefMarkerId);
            return (String) result;
        } else {
            return null;
        }
    }
    
    /**
     * Sets a page action on an object.
     * @param object Object to set pageAction on
     * @param pageAction PageAction to be associated with this object
     * @deprecated Use {@link RefMarkable#setPageAction(PageAction)}
     */
    @Deprecated
    public static void setPageAction(final Object object, final PageAction pageAction) {
        // RefMarkable takes precedence over the view tag, the same order that getRefMarker uses.
        if (object instanceof RefMarkable) {
            ((RefMarkable) object).setPageAction(pageAction);
        } else if (object instanceof View) {
            // tag the view with the page action
            ((View) object).setTag(sPageActionId, pageAction);
        } else {
            // Null, or any object that is neither RefMarkable nor a View, throws instead of being
            // silently ignored.
            throw new IllegalArgumentException("Cannot set PageAction on " + (object == null ? "null" : object.getClass()));
        }
    }
    
    /**
     * Gets the PageAction associated with the object.
     * PageAction default to {@code PageAction.CLICK}.
     * @return PageAction associated with the object
     * @deprecated Use {@link RefMarkerSource#getPageAction()}
     */
    @Deprecated
    public static PageAction getPageAction(final Object object) {
        if (object instanceof RefMarkerSource) {
            final PageAction pageAction = ((RefMarkerSource) object).getPageAction();
            // A source returning null still yields CLICK, so callers never receive null.
            return pageAction != null ? pageAction : PageAction.CLICK;
        } else if (object instanceof View) {
            final Object pageActionObj = ((View) object).getTag(sPageActionId);
            // A missing tag, or a tag of another type, falls through to the CLICK default.
            if (pageActionObj instanceof PageAction) {
                return (PageAction) pageActionObj;
            }
        }
        
        return PageAction.CLICK;
    }


    /**
     * Ensure that the URL has a query parameter for the refMarker.
     *
     * @param refMarkerKey Name of the query parameter identifying refMarkers.
     * @param refMarker String value of refMarker. Use {@link RefMarkerUtils#getRefMarker} to obtain appropriate value.
     * @param uriString URL to which the refMarker parameter is appended if missing.
     * @return Instance of {@code uriString} which would definitely have <code>refMarkerKey</code> set to some appropriate value.
     */
    public static String appendRefMarkerIfNecessary(@Nonnull final String refMarkerKey, 
                                                    @Nonnull final String refMarker,
                                                    @Nonnull final String uriString) {
        Preconditions.checkNotNull(refMarkerKey, "refMarkerKey");
        Preconditions.checkNotNull(refMarker, "refMarker");
        Preconditions.checkNotNull(uriString, "uriString");

        // Only parameter names are checked. An existing key keeps its current value even if it
        // differs from refMarker.
        final Set<String> namedParams = Uri.parse(uriString).getQueryParameterNames();
        
        final String nextUriString;
        if (namedParams.isEmpty()) { // there is no query
            nextUriString = String.format("%s?%s=%s", uriString, refMarkerKey, refMarker);
        } else if (!namedParams.contains(refMarkerKey)) { // There is some query, but it does not contain our refMarker
            nextUriString = String.format("%s&%s=%s", uriString, refMarkerKey, refMarker);
        } else {
            nextUriString = uriString;
        }
        
        return nextUriString;
    }

}
