/*
 * Builds the POST request for the sync API from the device's list of downloads, then parses the
 * JSON reply into a SyncResponse. RequestBuilder collects OnDeviceDownload entries, optional
 * download settings and an optional session-id override. Its build() serialises them into the body
 * and attaches a ResponseParser bound to the same account id. The parser reports a metric for
 * every returned entry and keeps only successful ones as SyncEntryActions. It throws when the
 * results list is absent and falls back to eight hours when the next-sync interval is missing.
 */
package com.amazon.avod.service.charon;

import com.amazon.av.clientdownloadservice.DownloadState;
import com.amazon.av.clientdownloadservice.DownloadsSettings;
import com.amazon.av.clientdownloadservice.OnDeviceDownload;
import com.amazon.av.clientdownloadservice.OnDeviceDownloadAction;
import com.amazon.av.clientdownloadservice.ResponseStatusType;
import com.amazon.av.clientdownloadservice.SyncInput;
import com.amazon.av.clientdownloadservice.SyncOutput;
import com.amazon.av.clientdownloadservice.TitleState;
import com.amazon.av.clientdownloadservice.responseStatus;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.JsonRequestBody;
import com.amazon.avod.http.Parser;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.metrics.CharonSyncErrorType;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.bolthttp.Request;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Headers;

public class CharonSyncServiceClient
{
    /**
     * Used by the parser only when the response omits minutesToNextSync.
     */
    private static final long FALLBACK_MINUTES_TO_NEXT_SYNC = 480; //8 hours
    private static final CharonApiName API_NAME = CharonApiName.SYNC;

    /**
     * @param accountId The customer ID of the requester.
     * @return A new request builder.
     */
    @Nonnull
    public static RequestBuilder requestBuilder(final String accountId)
    {
        // The constructor rejects a null account id with a NullPointerException.
        return new RequestBuilder(accountId);
    }

    /**
     * Bound to one customer id, which becomes the user id of every SyncEntryAction it creates, so
     * it must match the account the request was authenticated for.
     */
    static class ResponseParser implements Parser<SyncResponse>
    {
        /**
         * SyncOutput.Parser is built with the shared object mapper and reused for every parse on
         * this instance.
         */
        private final SyncOutput.Parser mOutputParser = new SyncOutput.Parser(JacksonCache.OBJECT_MAPPER);

        private final JsonFactory mJsonFactory;
        private final String mCustomerId;

        public ResponseParser(@Nonnull final String customerId)
        {
            mJsonFactory = JacksonJsonFactoryCache.JSON_FACTORY;
            mCustomerId = Preconditions.checkNotNull(customerId, "customerId");
        }

        @Override
        public SyncResponse parse(@Nonnull final Request<SyncResponse> request,
                                  @Nonnull final Headers headers,
                                  @Nonnull final byte[] body)
                throws IOException, JsonContractException, CharonSyncResultsMissingException
        {
            Preconditions.checkNotNull(request, "request");
            Preconditions.checkNotNull(headers, "headers");
            Preconditions.checkNotNull(body, "body");

            final JsonParser jsonParser = mJsonFactory.createParser(body);
            // Moves the parser onto the first token of the body so SyncOutput.Parser starts at the
            // opening object rather than before it.
            jsonParser.nextToken();

            final SyncOutput output = mOutputParser.parse(jsonParser);

            final ImmutableList.Builder<SyncEntryAction> resultsBuilder = ImmutableList.builder();
            // An absent results field throws below, but a present empty list is valid and yields a
            // response with no actions.
            if (output.results.isPresent()){
                for (final OnDeviceDownloadAction onDeviceDownloadAction : output.results.get()) {
                    // Each entry needs a titleId, because Guava's Optional.get throws
                    // IllegalStateException when the value is absent.
                    final EntryStatus entryStatus = parseEntryStatus(onDeviceDownloadAction);

                    // The status metric is reported for every entry, failed ones included, before
                    // any filtering.
                    MetricReporter
                            .reportEntryStatus(API_NAME, onDeviceDownloadAction.titleId.get(), entryStatus);

                    // proceed to add the successful response to the return list
                    if (entryStatus.isSuccess()) {
                        // Failed entries are dropped here. For example, entries with statuses
                        // SUCCESS, FAILURE and missing produce one action, and the other two show
                        // up only in metrics.
                        final SyncEntryAction entryAction = SyncEntryAction.createSyncEntryAction(onDeviceDownloadAction.titleId.get(), mCustomerId,
                                onDeviceDownloadAction.action, onDeviceDownloadAction.actionData,
                                entryStatus);
                        // report pmet metric to make sure we always get display message for `Disable` action
                        reportDisplayMessageMissing(entryAction.getActionType(), entryAction.getDownloadDisplayMessages());
                        resultsBuilder.add(entryAction);
                    }
                }
            } else {
                throw new CharonSyncResultsMissingException("CharonSyncServiceClient : missing 'results'");
            }

            final long minutesToNextSync;
            // When the service supplies its own interval, it is used as is, and SyncResponse
            // rejects a negative value.
            if (output.minutesToNextSync.isPresent()) {
                minutesToNextSync = output.minutesToNextSync.get();
            }  else {
                minutesToNextSync = FALLBACK_MINUTES_TO_NEXT_SYNC;
                // A missing interval is not fatal. The parse still succeeds with 480 minutes, and
                // a separate error metric records the gap.
                UserDownloadEventReporter.reportCharonSyncErrorPmet(
                        CharonSyncErrorType.MINUTES_TO_NEXT_SYNC_MISSING);
            }
            // The overall response status is passed through unchanged as an Optional, which may be
            // absent.
            return new SyncResponse(resultsBuilder.build(), minutesToNextSync, output.responseStatus);
        }

        /**
         * Parse the status information from the response action.
         *
         * @param onDeviceDownloadAction The response action.
         * @return The status object.
         */
        @Nonnull
        private static EntryStatus parseEntryStatus(@Nonnull final OnDeviceDownloadAction onDeviceDownloadAction)
        {
            // The actual field might be absent.
            final Optional<ResponseStatusType> status = Optional.fromNullable(
                ResponseStatusType.forValue(onDeviceDownloadAction.status.or("")));

            // A missing status is replaced by an empty string before lookup. If forValue returns
            // null, the Optional is absent and EntryStatus records STATUS_MISSING, so an
            // unrecognised status is treated the same as a missing one.
            return EntryStatus.entryStatusForResponse(status, onDeviceDownloadAction.errorCode);
        }

        /**
         * Checks only DISABLE actions. An empty message list, or one with no ALERT-located
         * message, triggers the error metric, while messages at other locations do not count.
         */
        private void reportDisplayMessageMissing(
            @Nonnull SyncEntryAction.ActionType actionType,
            @Nonnull ImmutableList<DownloadDisplayMessage> messages)
        {
            if (actionType.equals(SyncEntryAction.ActionType.DISABLE)) {
                for (final DownloadDisplayMessage displayMessage : messages) {
                    if (displayMessage.getLocation().equals(DownloadDisplayMessage.MessageLocation.ALERT)) {
                        return;
                    }
                }
                UserDownloadEventReporter.reportCharonSyncActionErrorPmet(
                    CharonSyncErrorType.DISPLAY_MESSAGE_MISSING, SyncEntryAction.ActionType.DISABLE);
            }
        }
    }

    /**
     * A mutable, single-threaded builder. Call addTitle any number of times and the setters in any
     * order, then build(). Each build() serialises all titles added so far, because the inner list
     * builder is not cleared.
     */
    public static class RequestBuilder
    {
        private final ImmutableList.Builder<OnDeviceDownload> mInnerBuilder;

        /**
         * Kept separate from the id so that overriding with null still adds the header, only with
         * an absent value.
         */
        private boolean mUseCustomSessionId;
        private String mCustomSessionId;
        private String mAccountId;
        /**
         * Stays null unless setDownloadsSettings is called, in which case the body carries no
         * settings.
         */
        private DownloadsSettings mDownloadsSettings;

        RequestBuilder(final String accountId)
        {
            mAccountId = Preconditions.checkNotNull(accountId, "accountId");
            mInnerBuilder = ImmutableList.builder();
        }

        /**
         * @param titleId The ID of the title associated with this entry.
         * @param titleState The state of the title on the device.
         * @param downloadState The state of the download for this title.
         * @param lastRefreshTime The last time the device state was refreshed for this title.
         * @param watched Whether the title has been completed or not.
         */
        @Nonnull
        public RequestBuilder addTitle(@Nonnull final String titleId,
                                       @Nonnull final TitleState titleState,
                                       @Nonnull final DownloadState downloadState,
                                       @Nonnegative final long lastRefreshTime,
                                       @Nonnegative final long viewingEndTime,
                                       final boolean watched)
        {
            final OnDeviceDownload.Builder builder = new OnDeviceDownload.Builder();
            builder.titleId = Preconditions.checkNotNull(titleId, "titleId");
            builder.titleState = Preconditions.checkNotNull(titleState, "titleState");
            builder.downloadState = Preconditions.checkNotNull(downloadState, "downloadState");
            // Both timestamps reject negative values. The setter returns the checked value, so it
            // can be assigned directly.
            builder.lastRefreshTime = Preconditions2.checkNonNegative(lastRefreshTime, "lastRefreshTime");
            builder.viewingEndTime = Preconditions2.checkNonNegative(viewingEndTime, "viewingEndTime");
            builder.watched = watched;

            // Titles are kept in insertion order, and duplicates are not merged.
            mInnerBuilder.add(builder.build());
            return this;
        }

        /**
         * @param onDeviceDownload The information about a download on the current device.
         */
        @Nonnull
        RequestBuilder addTitle(@Nonnull final OnDeviceDownload onDeviceDownload)
        {
            Preconditions.checkNotNull(onDeviceDownload, "onDeviceDownload");

            mInnerBuilder.add(onDeviceDownload);
            return this;
        }

        @Nonnull
        public RequestBuilder setAccountId(@Nonnull final String accountId)
        {
            // Replaces the constructor's id. The last call decides both the parser's customer id
            // and the authentication token used at build time.
            mAccountId = Preconditions.checkNotNull(accountId, "accountId");
            return this;
        }

        @Nonnull
        public RequestBuilder setDownloadsSettings(@Nonnull final DownloadsSettings downloadsSettings){
            mDownloadsSettings = Preconditions.checkNotNull(downloadsSettings, "downloadsSettings");
            return this;
        }

        @Nonnull
        public RequestBuilder overrideSessionId(@Nullable final String customSessionId)
        {
            this.mCustomSessionId = customSessionId;
            // The flag is set even for a null id, so a later build always adds the session header.
            mUseCustomSessionId = true;
            return this;
        }

        /**
         * @return A request built based on the data in this builder.
         */
        @Nonnull
        public Request<SyncResponse> build() throws RequestBuildException
        {
            // Both the constructor and the setter already reject null, so this check cannot fail
            // through the public paths shown.
            Preconditions.checkState(mAccountId != null, "accountId must be explicitly set");

            // The account id feeds both the response parser and the token key, keeping parsed
            // actions and authentication on the same account.
            final ATVRequestBuilder<SyncResponse> requestBuilder = newRequestBuilder()
                    .setHttpMethod(Request.HttpMethod.POST)
                    .setUrlPath(API_NAME.getApiPath())
                    .setResponseParser(new ResponseParser(mAccountId))
                    .setBody(buildBody())
                    .setRequestPriority(RequestPriority.BACKGROUND)
                    .setAuthentication(TokenKey.forAccount(mAccountId));

            if (mUseCustomSessionId) {
                // The header map maps the session header name to an Optional, which is absent when
                // overrideSessionId was given null.
                requestBuilder.setHeaders(ImmutableMap.of(
                        "x-atv-session-id", Optional.fromNullable(mCustomSessionId)));
            }

            return requestBuilder
                    .build();
        }

        /**
         * @return A {@link com.amazon.bolthttp.Request.Body} containing the payload
         *         for this request builder.
         */
        @Nonnull
        public Request.Body buildBody()
        {
            SyncInput.Builder syncInputBuilder = new SyncInput.Builder();
            // Building the inner list takes a snapshot, so titles added after this call appear
            // only in a later body.
            syncInputBuilder.downloads = mInnerBuilder.build();
            // The owner application is always left null in this body.
            syncInputBuilder.ownerApplication = null;
            syncInputBuilder.downloadsSettings = mDownloadsSettings;

            // The input is written by SyncInput.Generator using the shared JSON factory.
            return new JsonRequestBody<>(new SyncInput.Generator(), JacksonJsonFactoryCache.JSON_FACTORY, syncInputBuilder.build());
        }

        /**
         * Package-private and non-final, so a subclass in this package can supply a different
         * ATVRequestBuilder to build().
         */
        ATVRequestBuilder<SyncResponse> newRequestBuilder()
        {
            return ATVRequestBuilder.newBuilder();
        }
    }

    /**
     * The Charon sync response model for the overall response.
     */
    public static class SyncResponse
    {
        /**
         * Holds only entries whose status was success, because the parser filters out the rest.
         */
        private final ImmutableList<SyncEntryAction> mResults;
        private final long mMinutesToNextSync;
        private final Optional<responseStatus> mResponseStatusOptional;

        /**
         * Package-private, so code outside this package cannot create responses directly.
         */
        SyncResponse(@Nonnull final ImmutableList<SyncEntryAction> results,
                     @Nonnegative final long minutesToNextSync,
                     @Nonnull Optional<responseStatus> responseStatusOptional)
        {
            mResults = Preconditions.checkNotNull(results, "results");
            // Rejects a negative interval, so getMinutesToNextSync never returns one.
            mMinutesToNextSync = Preconditions2.checkNonNegative(minutesToNextSync, "minutesToNextSync");
            mResponseStatusOptional = Preconditions.checkNotNull(responseStatusOptional, "responseStatusOptional");
        }

        /**
         * @return The list of actions that should be performed on the device.
         */
        @Nonnull
        public ImmutableList<SyncEntryAction> getResults()
        {
            return mResults;
        }

        /**
         * @return The amount of time that should elapse before the next sync.
         */
        @Nonnegative
        public long getMinutesToNextSync()
        {
            return mMinutesToNextSync;
        }

        @Nonnull
        public Optional<responseStatus> getResponseStatusOptional() {
            // Absent when the service omitted the overall status. The per-entry statuses are
            // carried separately in each result's EntryStatus.
            return mResponseStatusOptional;
        }
    }
}
