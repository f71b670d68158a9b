package com.amazon.avod.service.charon;

import com.amazon.av.clientdownloadservice.Message;
import com.amazon.av.clientdownloadservice.OnDeviceDownloadActionData;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Wrapper for the action that the rest of the code be performing on behalf of the service.
 */
public class SyncEntryAction
{
    /**
     * The ID of the title associated with this entry.
     */
    private final String mTitleId;

    /**
     * User Id of the account of this entry.
     */
    private final String mUserId;

    /**
     * The associated action that should be performed in response to this entry.
     */
    private final ActionType mActionType;

    /**
     * The reason this action is blocked.
     */
    private final Optional<String> mReason;

    /**
     * The messages sent back from Charon if any, regardless of display location.
     */
    private final ImmutableList<DownloadDisplayMessage> mDownloadDisplayMessages;
    /**
     * Holds result of processing this entry on back-end.
     */
    private final EntryStatus mEntryStatus;

    /**
     * @param titleId The ID of the title associated with this entry.
     * @param userId The user ID for which the action is associated
     * @param actionType The associated action that should be performed in response to this entry.
     * @param reason The reason this action is blocked.
     * @param downloadDisplayMessages The messages sent back from Charon if any, regardless of display location.
     * @param entryStatus The status that describes if the entry was processed successfully

     */
    private SyncEntryAction(@Nonnull final String titleId,
                            @Nonnull final String userId,
                            @Nonnull final ActionType actionType,
                            @Nonnull final Optional<String> reason,
                            @Nonnull final ImmutableList<DownloadDisplayMessage> downloadDisplayMessages,
                            @Nonnull final EntryStatus entryStatus)
    {
        // Every field is non-null. The reason may be absent and the message list may be empty.
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mUserId = Preconditions.checkNotNull(userId, "userId");
        mActionType = Preconditions.checkNotNull(actionType, "actionType");
        mReason = Preconditions.checkNotNull(reason, "reason");
        mDownloadDisplayMessages = Preconditions.checkNotNull(downloadDisplayMessages, "downloadDisplayMessages");
        mEntryStatus = Preconditions.checkNotNull(entryStatus, "entryStatus");

    }

    /**
     * @param titleId The ID of the title associated with this entry.
     * @param userId The user ID for which the action is associated
     * @param actionName The name of the associated action that should be performed in response to this entry.
     * @param actionData The data associated with the action.
     * @param entryStatus Whether entry was processed successfully or not
     * @return The wrapped entry action.
     */
    static SyncEntryAction createSyncEntryAction(@Nonnull final String titleId, @Nonnull final String userId,
                                                 @Nonnull final Optional<String> actionName, @Nonnull final Optional<OnDeviceDownloadActionData> actionData,
                                                 @Nonnull final EntryStatus entryStatus)
    {
        // Builds the action for one response entry. Absent actionData gives no reason and no
        // messages. An absent or unknown action name becomes NO_ACTION.
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(userId, "userId");
        Preconditions.checkNotNull(actionName, "actionName");
        Preconditions.checkNotNull(actionData, "actionData");
        Preconditions.checkNotNull(entryStatus, "entryStatus");

        final ImmutableList.Builder<DownloadDisplayMessage> displayMsgsBuilder = ImmutableList.builder();
        final Optional<String> reason;
        if (actionData.isPresent()) {
            // The same reason is attached to every display message of this entry as well as to the
            // action.
            reason = actionData.get().reason;

            if (actionData.get().messages.isPresent()) {
                // Messages keep their response order. Any message lacking a location or a body is
                // skipped.
                for (Message message : actionData.get().messages.get()) {
                    final Optional<DownloadDisplayMessage> optionalMessage =
                            getDownloadDisplayMessageFromMessage(titleId, userId, message, reason);
                    if (optionalMessage.isPresent()) {
                        displayMsgsBuilder.add(optionalMessage.get());
                    }
                }
            }
        } else {
            reason = Optional.<String>absent();
        }

        final ActionType actionType = ActionType.getActionTypeForResponse(actionName);
        return new SyncEntryAction(titleId, userId, actionType, reason, displayMsgsBuilder.build(), entryStatus);
    }

    @Nonnull
    private static Optional<DownloadDisplayMessage> getDownloadDisplayMessageFromMessage(@Nonnull String titleId,
                                                                                         @Nonnull String userId,
                                                                                         @Nonnull Message message,
                                                                                         @Nonnull Optional<String> reason) {
        // Location and body are required. The title is passed on as it is, and missing actions
        // become an empty list.
        if (!message.location.isPresent() || !message.body.isPresent()) {
            return Optional.<DownloadDisplayMessage>absent();
        } else {
            return Optional.of(new DownloadDisplayMessage(titleId, userId, message.title, message.body.get(),
                    message.location.get(), message.actions.isPresent() ? message.actions.get()
                    : ImmutableList.of(), reason));
        }
    }

    /**
     * @return The associated action that should be performed in response to this entry.
     */
    @Nonnull
    public ActionType getActionType()
    {
        return mActionType;
    }

    /**
     * @return The reason this action is blocked.
     */
    public Optional<String> getReason()
    {
        return mReason;
    }

    /**
     * @return The status that describes if the entry was processed successfully.
     */
    @Nonnull
    public EntryStatus getEntryStatus()
    {
        return mEntryStatus;
    }

    /**
     * @return The ID of the title associated with this entry.
     */
    @Nonnull
    public String getTitleId()
    {
        return mTitleId;
    }

    /**
     * @return The ID of the user associated with this entry.
     */
    @Nonnull
    public String getUserId()
    {
        return mUserId;
    }

    /**
     * @return The set of {@link DownloadDisplayMessage}s associated with the {@link ActionType}
     */
    @Nonnull
    public ImmutableList<DownloadDisplayMessage> getDownloadDisplayMessages() {
        return mDownloadDisplayMessages;
    }

    /**
     * Set of actions specified by the Charon sync service.
     */
    public enum ActionType implements MetricParameter
    {
        /**
         * Each action name equals its constant name and is matched case-insensitively against the
         * response, so "disable" maps to DISABLE.
         */
        REFRESH("REFRESH"),
        DISABLE("DISABLE"),
        NO_ACTION("NO_ACTION"),
        DOWNLOAD("DOWNLOAD"),
        DELETE("DELETE");

        /*
        The action that should be performed in response to this entry.
         */
        private final String mActionName;

        /**
         * @param actionName The action that should be performed in response to this entry.
         */
        ActionType(@Nonnull final String actionName)
        {
            mActionName = Preconditions.checkNotNull(actionName, "actionName");
        }

        /**
         * @return The action that should be performed in response to this entry.
         */
        @Nonnull
        public String getActionName() {
            return mActionName;
        }

        @Override
        @Nonnull
        public String toReportableString()
        {
            // The reported metric value is the action name, which equals the constant name for
            // every value here.
            return mActionName;
        }

        /**
         * @param actionName The action that should be performed in response to this entry.
         * @return The {@link ActionType} corresponding to the given case-insensitive action name.
         */
        @Nonnull
        private static ActionType getActionTypeForResponse(@Nonnull Optional<String> actionName)
        {
            if (actionName.isPresent()) {
                final String actionNameValue = actionName.get();
                for (ActionType actionType : ActionType.values()) {
                    // Returns the first case-insensitive match. Names are unique, so the order of
                    // values does not change the result.
                    if (actionNameValue.equalsIgnoreCase(actionType.getActionName())) {
                        return actionType;
                    }
                }
                // Unknown and missing names are both flagged through failWeakly, then fall through
                // to NO_ACTION below.
                Preconditions2.failWeakly("DWNLD Unknown SyncEntryAction action name : %s", actionName.get());
            } else {
                Preconditions2.failWeakly("DWNLD Missing SyncEntryAction");
            }

            // Do nothing for unknown actions.
            return NO_ACTION;
        }
    }
}
