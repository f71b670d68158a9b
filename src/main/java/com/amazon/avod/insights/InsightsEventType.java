package com.amazon.avod.insights;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An enumeration of {@link InsightsLogEvent} types.
 *
 * Each type has a {@link #getName()} and a corresponding {@link #getBlockId()}. Each {@link #getBlockId()}
 * identifies the fields associated with the event of that type.
 */
public enum InsightsEventType {

    /**
     * Names must stay unique, because fromString returns the first constant whose name matches.
     */
    ERROR("Error", "errorEventInfo"),
    PAGE_LOAD("PageLoad", "pageLoadEventInfo"),
    LOCALE_CHANGE("LocaleChange", "localeChangeInfo"),
    DEVICE_CAPABILITIES("DeviceCapabilities", "deviceCapabilitiesInfo"),
    NOTIFICATION("Notification", "notificationInfo"),
    PREVIEW_ROLLS("PreviewRolls", "previewRollsInfo"),
    DOWNLOAD("Download", "downloadEventInfo"),
    ;

    private final String mName;
    private final String mBlockId;

    /**
     * Constructs a new {@link InsightsEventType}.
     *
     * @param name name of the {@link InsightsEventType}.
     * @param blockId blockId attributed to the {@link InsightsEventType}.
     */
    InsightsEventType(@Nonnull final String name, @Nonnull final String blockId) {
        mName = Preconditions.checkNotNull(name, "name");
        mBlockId = Preconditions.checkNotNull(blockId, "blockId");
    }

    /**
     * Gets the name of the {@link InsightsEventType}.
     *
     * @return {@link Nonnull} name of the {@link InsightsEventType}.
     */
    @Nonnull
    public String getName() {
        return mName;
    }

    /**
     * Gets the blockId of the {@link InsightsEventType}.
     *
     * @return {@link Nonnull} blockId of the {@link InsightsEventType}.
     */
    @Nonnull
    public String getBlockId() {
        return mBlockId;
    }

    /**
     * Gets the {@link InsightsEventType} for the string name.
     *
     * @param name string name of the type.
     * @return the {@link InsightsEventType} if found, otherwise null.
     */
    @Nullable
    public static InsightsEventType fromString(@Nullable final String name) {
        // This is a linear, case-sensitive scan. A null or unmatched name returns null, since
        // equals(null) is false.
        for (InsightsEventType type : InsightsEventType.values()) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
