package com.amazon.avod.userdownload;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The DownloadDisplayMessage represents a Message that can be shown to customers to communicate information with them.
 */
public class DownloadDisplayMessage {

    /**
     * All fields are non-null; a missing title or reason is held as Optional.absent() rather than
     * null.
     */
    private final String mTitleId;
    private final String mUserId;
    private final Optional<String> mMessageTitle;
    private final String mMessageBody;
    private final MessageLocation mLocation;
    private final ImmutableList<MessageAction> mActions;
    private final Optional<String> mReason;

    public DownloadDisplayMessage(final @Nonnull String titleId,
                                  final @Nonnull String userId,
                                  final @Nonnull Optional<String> messageTitle,
                                  final @Nonnull String messageBody,
                                  final @Nonnull MessageLocation location,
                                  final @Nonnull ImmutableList<MessageAction> actions,
                                  final @Nonnull Optional<String> reason) {

        mTitleId = checkNotNull(titleId, "titleId");
        mUserId = checkNotNull(userId, "userId");
        mMessageTitle = checkNotNull(messageTitle, "messageTitle");
        mMessageBody = checkNotNull(messageBody, "messageBody");
        mLocation = checkNotNull(location, "location");

        mActions = checkNotNull(actions, "actions");
        mReason = checkNotNull(reason, "reason");
    }

    /**
     * Builds from sync data. Location and action names match case-insensitively. An unrecognised
     * location becomes UNKNOWN, and unrecognised actions are dropped.
     */
    public DownloadDisplayMessage(final @Nonnull String titleId,
                                  final @Nonnull String userId,
                                  final @Nonnull Optional<String> messageTitle,
                                  final @Nonnull String messageBody,
                                  final @Nonnull String locationName,
                                  final @Nonnull ImmutableList<String> syncActionNames,
                                  final @Nonnull Optional<String> reason) {

        this(titleId,
             userId,
             messageTitle,
             messageBody,
             MessageLocation.fromLocationName(locationName),
             getMessageActionsFromSyncActions(syncActionNames),
             reason);
    }

    /**
     * Builds from stored data, where the actions come back from the packed int written by
     * getActionsForPersistence.
     */
    public DownloadDisplayMessage(final @Nonnull String titleId,
                                  final @Nonnull String userId,
                                  final @Nonnull Optional<String> messageTitle,
                                  final @Nonnull String messageBody,
                                  final @Nonnull String locationName,
                                  final int persistedActions,
                                  final @Nonnull Optional<String> reason) {

        this(titleId,
             userId,
             messageTitle,
             messageBody,
             MessageLocation.fromLocationName(locationName),
             getMessageActionsFromPersistence(persistedActions),
             reason);
    }

    /**
     * @return this Message's title id.
     */
    public @Nonnull String getTitleId() {
        return mTitleId;
    }

    /**
     * @return this Message's user id.
     */
    public @Nonnull String getUserId() {
        return mUserId;
    }

    /**
     * @return this Message's title if any.
     */
    public @Nonnull Optional<String> getMessageTitle() {
        return mMessageTitle;
    }

    /**
     * @return this Message's body if any.
     */
    public @Nonnull String getMessageBody() {
        return mMessageBody;
    }

    /**
     * @return Location of message content
     */
    public @Nonnull MessageLocation getLocation() {
        return mLocation;
    }

    /**
     * @return this Message's actions (any actions that can be applied in response to the message)
     */
    public @Nonnull ImmutableList<MessageAction> getActions() {
        return mActions;
    }

    /**
     * @return the optional reason for the message.
     */
    public Optional<String> getReason() {
        return mReason;
    }

    /**
     * Returns the Actions as an int suitable for persistence, essentially a packed representation of
     * the actions as a bitmap where bits set align to the actionValue for the corresponding Action.
     * Does *not* include Unknown action.
     * @return the actions as an int formed by packing it
     */
    public @Nonnegative int getActionsForPersistence() {
        // Example: actions [DELETE] pack to 1, and an empty list packs to 0. UNKNOWN has value 0,
        // so it never sets a bit. Each action needs its own bit for the packing to be read back.
        int actionsInt = 0;

        for (final MessageAction msgAmazonAction : mActions) {
            actionsInt |= msgAmazonAction.getActionValue();
        }

        return actionsInt;
    }

    /**
     * Duplicate names stay duplicated in this list. The packed int holds each action once, so such
     * a list comes back shorter after it is stored and read again.
     */
    private static @Nonnull ImmutableList<MessageAction> getMessageActionsFromSyncActions(final @Nonnull ImmutableList<String> syncActionNames) {
        final ImmutableList.Builder<MessageAction> actionsBuilder = ImmutableList.builder();

        for (final String syncActionName : syncActionNames) {
            final MessageAction action = MessageAction.fromActionName(syncActionName);

            // Drops UNKNOWN so that an unrecognised name adds no action.
            if (MessageAction.UNKNOWN != action) {
                actionsBuilder.add(action);
            }
        }

        return actionsBuilder.build();
    }

    // Action is persisted as a packed int representing a bitmap of the action values.
    private static @Nonnull ImmutableList<MessageAction> getMessageActionsFromPersistence(final int packedIntFromPersistence) {

        // Zero or a negative value yields an empty list. A packed 1 gives [DELETE]. UNKNOWN's
        // value is 0, so the bit test never selects it. Results follow enum declaration order, not
        // the order that was stored.
        final ImmutableList.Builder<MessageAction> actionsBuilder = ImmutableList.builder();

        // packed int represents the actions a colletion of bits whose values align to action.actionValue:
        if (packedIntFromPersistence > 0) {
            // go thru all possible actions and if the actionValue is set in the packed int, add that action:
            for (final MessageAction action : MessageAction.values()) {
                if ((action.getActionValue() & packedIntFromPersistence) > 0) {
                    actionsBuilder.add(action);
                }
            }
        }

        return actionsBuilder.build();
    }

    /**
     * Returns the first message in list order whose location matches; any later matches are
     * ignored.
     */
    public static Optional<DownloadDisplayMessage> getDownloadDisplayMessageForLocation(final @Nonnull ImmutableList<DownloadDisplayMessage> displayMessages,
                                                                                        final @Nonnull MessageLocation location) {
        checkNotNull(displayMessages, "displayMessages");
        checkNotNull(location, "location");

        for (final DownloadDisplayMessage message : displayMessages) {
            if (message.getLocation().equals(location)) {
                return Optional.of(message);
            }
        }

        return Optional.absent();
    }

    @Override
    public int hashCode() {
        // mReason is left out of both hashCode and equals, so messages that differ only in reason
        // compare equal.
        return com.google.common.base.Objects.hashCode(mTitleId,
                                                       mUserId,
                                                       mMessageTitle,
                                                       mMessageBody,
                                                       mLocation,
                                                       mActions);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if ((null == obj) || (getClass() != obj.getClass())) {
            return false;
        }

        final DownloadDisplayMessage other = (DownloadDisplayMessage)obj;
        return !(!Objects.equal(this.mTitleId, other.mTitleId)
                 || !Objects.equal(this.mUserId, other.mUserId)
                 || !Objects.equal(this.mMessageTitle, other.mMessageTitle)
                 || !Objects.equal(this.mMessageBody, other.mMessageBody)
                 || !Objects.equal(this.mLocation, other.mLocation)
                 || !Objects.equal(this.mActions, other.mActions));
    }

    /**
     * The MessageAction represents actions that can be applied to a DownloadDisplayMessage, by a customer, to remove it for example.
     */
    public enum MessageAction {
        /**
         * These values are bit flags in the stored int. A new action needs an unused power of two,
         * and changing a value changes how ints already stored are read.
         */
        UNKNOWN("UNKNOWN", 0),
        DELETE("DELETE", 1);

        private final String mActionName;
        private final int mActionValue;

        /**
         * @return name of action in string form.
         */
        public final String getActionName() {
            return mActionName;
        }

        /**
         * @return value of action.
         */
        public final int getActionValue() {
            return mActionValue;
        }

        private MessageAction(final @Nonnull String actionName, final int actionValue) {
            mActionName = checkNotNull(actionName, "actionName");
            mActionValue = Preconditions2.checkNonNegative(actionValue, "actionValue");
        }

        /**
         * Matching ignores case, so "delete" gives DELETE. Any unmatched name is logged and mapped
         * to UNKNOWN rather than throwing.
         */
        public static MessageAction fromActionName(final @Nonnull String actionName) {
            checkNotNull(actionName, "actionName");

            for (final MessageAction action : values()) {
                if (action.getActionName().equalsIgnoreCase(actionName)) {
                    return action;
                }
            }

            DLog.logf("Unknown DownloadDisplayMessage action name : %s", actionName);
            return UNKNOWN;
        }
    }

    /**
     * The MessageLocation represents the location within the UI where a DownloadDisplayMessage should be shown.
     */
    public enum MessageLocation {
        UNKNOWN("UNKNOWN"),
        ALERT("ALERT");

        private final String mLocationName;
        private MessageLocation(final @Nonnull String locationName) {
            mLocationName = checkNotNull(locationName, "locationName");
        }

        public String getLocationName() {
            return mLocationName;
        }

        /**
         * Matching ignores case, so "alert" gives ALERT. An unmatched name is logged and mapped to
         * UNKNOWN rather than throwing.
         */
        public static MessageLocation fromLocationName(final @Nonnull String locationName) {
            checkNotNull(locationName, "locationName");
            for (final MessageLocation location : values()) {
                if (location.getLocationName().equalsIgnoreCase(locationName)) {
                    return location;
                }
            }

            DLog.logf("Unknown DownloadDisplayMessage location : %s", locationName);
            return UNKNOWN;
        }
    }
}
