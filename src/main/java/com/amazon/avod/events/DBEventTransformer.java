/*
 * Converts events to and from rows of the events table: toContentValues fills the columns from an
 * EventData, and toEventData rebuilds a BaseEventData from the current cursor row. Type is stored
 * by enum name, priority by enum ordinal, the processed flag as 1 or 0, and the token key split
 * into AccountId and ProfileId. Both methods rely on the same column names, and only the read side
 * includes the _id column.
 */
package com.amazon.avod.events;

import android.content.ContentValues;
import android.database.Cursor;

import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.http.internal.TokenKey;

/**
 * Responsible for translating between {@link ContentValues} and a {@link EventData} implementation.
 */
public class DBEventTransformer {
    /**
     * Translates {@link EventData} to {@link ContentValues}
     */
    public ContentValues toContentValues(final EventData eventData) {
        // _id is left out, so inserts get a generated id and updates leave the key untouched.
        final ContentValues result = new ContentValues();

        // Stored by enum name and read back through EventType.fromName.
        result.put("Type", eventData.getType().name());
        result.put("Name", eventData.getName());
        result.put("SessionId", eventData.getSessionId());

        // Read the numeric ordinal to preserve sort order in the DB
        result.put("Priority", eventData.getPriority().ordinal());

        result.put("Timestamp", eventData.getTimestampMillis());
        result.put("ASIN", eventData.getTag());
        result.put("Body", eventData.getBody());
        result.put("RetryCount", eventData.getRetryCount());
        // Read back as true for any nonzero value.
        result.put("Processed", eventData.isProcessed() ? 1 : 0);

        // Store the TokenKey
        final TokenKey key = eventData.getTokenKey();
        if (key == null) {
            // A missing key stores both columns as null, which toEventData turns back into a null
            // key.
            result.put("AccountId", (String)null);
            result.put("ProfileId", (String)null);
        } else {
            // The account and profile ids are split into separate columns and recombined on read.
            result.put("AccountId", key.getAccountDirectedId());
            result.put("ProfileId", key.getProfileDirectedId());
        }

        return result;
    }

    /**
     * Translates a {@link Cursor} row to {@link EventData}
     */
    public EventData toEventData(final Cursor cursor) {
        // Read everything from the Cursor
        final long id = cursor.getLong(cursor.getColumnIndex("_id"));
        // Every lookup is by column name, so renaming a column in the schema breaks this read.
        final String type = cursor.getString(cursor.getColumnIndex("Type"));
        final String name = cursor.getString(cursor.getColumnIndex("Name"));
        final String sessionId = cursor.getString(cursor.getColumnIndex("SessionId"));
        final int numericPriority = cursor.getInt(cursor.getColumnIndex("Priority"));
        final long timestamp = cursor.getLong(cursor.getColumnIndex("Timestamp"));
        final String tag = cursor.getString(cursor.getColumnIndex("ASIN"));
        final String body = cursor.getString(cursor.getColumnIndex("Body"));
        final int retryCount = cursor.getInt(cursor.getColumnIndex("RetryCount"));
        final int processedFlag = cursor.getInt(cursor.getColumnIndex("Processed"));

        // TokenKey makes things a little more complex
        TokenKey tokenKey = null;
        final String accountId = cursor.getString(cursor.getColumnIndex("AccountId"));
        final String profileId = cursor.getString(cursor.getColumnIndex("ProfileId"));
        // A key is rebuilt only when AccountId is present; a ProfileId with no account is ignored
        // and the key is null.
        if (accountId != null) {
            if (profileId != null) {
                tokenKey = TokenKey.forProfile(accountId, profileId);
            } else {
                tokenKey = TokenKey.forAccount(accountId);
            }
        }

        // Convert some of the data
        final EventType eventType = EventType.fromName(type);
        // The stored ordinal indexes the current enum order, so a stored 2 becomes the third
        // constant; reordering EventPriority changes the meaning of stored rows, and an ordinal
        // past the end throws.
        final EventPriority priority = EventPriority.values()[numericPriority];
        final boolean processed = processedFlag != 0;

        // Carries the row's _id into the event, so persisting it again goes down the update path.
        return new BaseEventData(
                id,
                eventType,
                name,
                sessionId,
                priority,
                timestamp,
                tag,
                body,
                retryCount,
                processed,
                tokenKey);
    }
}
