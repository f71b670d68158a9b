/*
 * Turns restriction data from org.json arrays, Jackson nodes or a version 2 playback fragment into
 * one Restrictions value. Each entry supplies an action, a type string, a reason and possibly a
 * PIN length. RestrictionType.forTypeString maps the type and reason to a RestrictionType, and the
 * action decides whether that goes to the playback, purchase or details page slot of a shared
 * RestrictionsBuilder. Playback and purchase entries pass through a PIN check that falls back to
 * OTHER_RESTRICTION when the type needs a title PIN but no length came with it. Entries are
 * applied in order, so a later entry for the same action replaces an earlier one.
 */
package com.amazon.avod.contentrestriction;

import com.amazon.atv.title.v1.PlaybackFragment;
import com.amazon.atv.title.v1.fragment.playback.v2.AccessControls;
import com.amazon.atv.title.v1.fragment.playback.v2.PlaybackFragmentV2;
import com.amazon.atv.title.v1.fragment.playback.v2.Restriction;
import com.amazon.avod.core.constants.RestrictionType;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestrictionsParser {
    public static final String PLAYBACK = "playback";
    public static final String PURCHASE = "purchase";
    public static final String DETAILS_PAGE = "detailsPage";

    /**
     * Parses a {@code JSONArray} of restrictions and formats for use in the player layer.
     */
    public Restrictions parse(@Nullable final JSONArray restrictionsArray) {
        final RestrictionsBuilder builder = new RestrictionsBuilder();
        if (restrictionsArray == null) {
            // A null array builds the defaults, which equal Restrictions.NO_RESTRICTIONS.
            return builder.build();
        }

        for (int i = 0; i < restrictionsArray.length(); ++i) {
            // optJSONObject gives null for an element that is not an object, and
            // processRestriction skips such elements.
            processRestriction(builder, restrictionsArray.optJSONObject(i));
        }

        return builder.build();
    }

    /**
     * Parses a {@code JsonNode} of restrictions and formats for use in the player layer.
     */
    public Restrictions parse(@Nullable final JsonNode restrictionsArray) {
        final RestrictionsBuilder builder = new RestrictionsBuilder();
        if (restrictionsArray == null) {
            return builder.build();
        }

        for (JsonNode restriction : restrictionsArray) {
            processRestriction(builder, restriction);
        }

        return builder.build();
    }

    /**
     * Parses a {@code PlaybackFragment} of restrictions and formats for use in the player layer.
     */
    public Optional<Restrictions> parse(@Nonnull final Optional<PlaybackFragment> playbackFragmentOpt) {
        Preconditions.checkNotNull(playbackFragmentOpt, "playbackFragmentOpt");
        // An absent fragment gives absent, while a fragment with no restrictions gives
        // NO_RESTRICTIONS, so callers can tell missing data apart from an unrestricted title.
        if (!playbackFragmentOpt.isPresent()) {
            return Optional.absent();
        }

        if (!(playbackFragmentOpt.get() instanceof PlaybackFragmentV2)) {
            // An unexpected fragment version is reported weakly and treated as having no data,
            // rather than as having no restrictions.
            Preconditions2.failWeakly("Unexpected PlaybackFragment version");
            return Optional.absent();
        }

        final PlaybackFragmentV2 playbackFragment = (PlaybackFragmentV2) playbackFragmentOpt.get();
        if (!playbackFragment.accessControls.isPresent() || !playbackFragment.accessControls.get().restrictions.isPresent()) {
            return Optional.of(Restrictions.NO_RESTRICTIONS);
        }

        final RestrictionsBuilder builder = new RestrictionsBuilder();
        final AccessControls accessControls = playbackFragment.accessControls.get();
        final ImmutableList<Restriction> restrictions = accessControls.restrictions.get();
        // One PIN length from the access controls is shared by every entry, and every entry is
        // treated as a playback restriction, so purchase and details page stay NONE on this path.
        final int pinLength = accessControls.pinLength.or(Restrictions.NO_PIN_LENGTH_PROVIDED);
        for (Restriction restriction : restrictions) {
            processPlaybackRestriction(builder, restriction, pinLength);
        }

        return Optional.of(builder.build());
    }

    private void processRestriction(@Nonnull final RestrictionsBuilder builder, @Nullable final JSONObject restriction) {
        if (restriction == null) {
            return;
        }

        // optString returns an empty string for a missing key, and the emptiness check below then
        // drops the entry; a missing pinLength becomes 0.
        final String action = restriction.optString("action");
        final String type = restriction.optString("type");
        final String reason = restriction.optString("reason");
        final int pinLength = restriction.optInt("pinLength", Restrictions.NO_PIN_LENGTH_PROVIDED);

        if (Strings.isNullOrEmpty(action) || Strings.isNullOrEmpty(type) || Strings.isNullOrEmpty(reason)) {
            return;
        }

        final RestrictionType restrictionType = RestrictionType.forTypeString(type, reason);
        // An unrecognised action is ignored here without logging, unlike the JsonNode version.
        if (action.equals(PLAYBACK)) {
            processPlaybackRestriction(builder, restrictionType, pinLength);
        } else if (action.equals(PURCHASE)) {
            processPurchaseRestriction(builder, restrictionType, pinLength);
        } else if (action.equals(DETAILS_PAGE)) {
            builder.setDetailsPageRestriction(restrictionType);
        }
    }

    private void processRestriction(@Nonnull final RestrictionsBuilder builder, @Nullable final JsonNode restriction) {
        if (restriction == null) {
            return;
        }

        final JsonNode actionNode = restriction.get("action");
        final JsonNode typeNode = restriction.get("type");
        final JsonNode reasonNode = restriction.get("reason");
        // get returns null for an absent field, and an entry missing any of the three fields is
        // skipped.
        if (actionNode == null || typeNode == null || reasonNode == null) {
            return;
        }
        final String action = actionNode.asText();
        final String type = typeNode.asText();
        final String reason = reasonNode.asText();

        if (Strings.isNullOrEmpty(action) || Strings.isNullOrEmpty(type) || Strings.isNullOrEmpty(reason)) {
            return;
        }

        final JsonNode pinLengthNode = restriction.get("pinLength");
        // asInt converts text that is not a number to 0, which is the same as giving no PIN
        // length.
        final int pinLength = pinLengthNode != null ? pinLengthNode.asInt() : Restrictions.NO_PIN_LENGTH_PROVIDED;

        final RestrictionType restrictionType = RestrictionType.forTypeString(type, reason);
        if (action.equals(PLAYBACK)) {
            processPlaybackRestriction(builder, restrictionType, pinLength);
        } else if (action.equals(PURCHASE)) {
            processPurchaseRestriction(builder, restrictionType, pinLength);
        } else if (action.equals(DETAILS_PAGE)) {
            builder.setDetailsPageRestriction(restrictionType);
        } else {
            DLog.logf("Unknown restriction passed for type: %s and reason %s", type, reason);
        }
    }

    public void processPlaybackRestriction(
            @Nonnull final RestrictionsBuilder builder,
            @Nonnull final RestrictionType restrictionType,
            final int pinLength) {
        // For example, a type that needs a title PIN with pinLength 4 sets both the type and 4,
        // while the same type with pinLength 0 becomes OTHER_RESTRICTION. In that fallback the
        // playback PIN length is left unchanged, so a length set by an earlier entry stays.
        if (isPinLengthValid(restrictionType, pinLength)) {
            builder.setPlaybackRestriction(restrictionType);
            builder.setPlaybackPinLength(pinLength);
        } else {
            DLog.warnf("Received a playback pinEntryRequired restriction, but no pinLength was provided");
            builder.setPlaybackRestriction(RestrictionType.OTHER_RESTRICTION);
        }
    }

    private void processPlaybackRestriction(
            @Nonnull final RestrictionsBuilder builder,
            @Nonnull final Restriction restriction,
            final int pinLength) {
        // The fragment form carries type and reason as optional fields, and an entry lacking
        // either one is skipped.
        if (!restriction.reason.isPresent() || !restriction.type.isPresent()) {
            return;
        }

        final RestrictionType playbackRestrictionType = RestrictionType.forTypeString(
                restriction.type.get(), restriction.reason.get());
        processPlaybackRestriction(builder, playbackRestrictionType, pinLength);
    }

    public void processPurchaseRestriction(
            @Nonnull final RestrictionsBuilder builder,
            @Nonnull final RestrictionType restrictionType,
            final int pinLength) {
        // Mirrors the playback rule for the purchase slot; here too the fallback leaves the
        // purchase PIN length as it was.
        if (isPinLengthValid(restrictionType, pinLength)) {
            builder.setPurchasePinLength(pinLength);
            builder.setPurchaseRestriction(restrictionType);
        } else {
            DLog.warnf("Received a purchase pinEntryRequired restriction, but no pinLength was provided");
            builder.setPurchaseRestriction(RestrictionType.OTHER_RESTRICTION);
        }
    }

    /**
     * Determines if the pin length is properly specified based on the restriction type.
     */
    private boolean isPinLengthValid(final RestrictionType type, final int pinLength) {
        // The result is true whenever the type needs no title PIN; otherwise any non-zero length
        // passes, including a negative one.
        return !RestrictionType.needsTitlePinEntry(type) || pinLength != Restrictions.NO_PIN_LENGTH_PROVIDED;
    }
}
