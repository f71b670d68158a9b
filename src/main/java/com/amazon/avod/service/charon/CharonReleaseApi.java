/*
 * Builds and parses Release calls to the Charon downloads service. A caller gets a RequestBuilder
 * from requestBuilder(), adds titles with their owner app, must set an account id, may override
 * the session id, then calls build(). That yields a background-priority POST to the RELEASE path
 * with a JSON body and account token authentication. The request carries a ResponseParser that
 * turns the reply into a ReleaseResponse mapping each returned key to an EntryStatus, reporting a
 * metric for each entry along the way.
 */
package com.amazon.avod.service.charon;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.amazon.av.clientdownloadservice.DownloadReleaseStatus;
import com.amazon.av.clientdownloadservice.OnDeviceDownloadToRemove;
import com.amazon.av.clientdownloadservice.OwnerApplicationType;
import com.amazon.av.clientdownloadservice.ReleaseInput;
import com.amazon.av.clientdownloadservice.ReleaseOutput;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.JsonRequestBody;
import com.amazon.avod.http.Parser;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.bolthttp.Request;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Headers;

/**
 * Helper class for building a request to CharonService#Release
 */
public class CharonReleaseApi {
    /**
     * Fixes both the URL path used by build() and the API label sent with every per-entry metric
     * in the parser.
     */
    private static final CharonApiName API_NAME = CharonApiName.RELEASE;

    @Nonnull
    public static RequestBuilder requestBuilder() {
        return new RequestBuilder();
    }

    /** Request builder for {@link CharonReleaseApi}. */
    public static class RequestBuilder {
        /**
         * Every Release request built here runs at background priority; no setter changes it.
         */
        private final RequestPriority mRequestPriority = RequestPriority.BACKGROUND;
        /**
         * Titles accumulate in call order, and adding the same title twice keeps both entries.
         */
        private final ImmutableList.Builder<OnDeviceDownloadToRemove> mInnerBuilder;
        private String mAccountId;
        private String mCustomSessionId;
        /**
         * Separates "never overridden" from "overridden with null": overrideSessionId(null) leaves
         * mCustomSessionId null but still turns the header on.
         */
        private boolean mUseCustomSessionId;

        RequestBuilder() {
            this.mInnerBuilder = ImmutableList.builder();
        }

        /** Adds a title for release */
        @Nonnull
        public RequestBuilder addTitle(@Nonnull final String titleId, @Nonnull final OwnerApplicationType ownerApplication) {
            final OnDeviceDownloadToRemove.Builder builder = new OnDeviceDownloadToRemove.Builder();
            builder.titleId = checkNotNull(titleId, "titleId");
            builder.ownerApplication = ownerApplication;
            this.mInnerBuilder.add(builder.build());
            return this;
        }

        @Nonnull
        public RequestBuilder overrideSessionId(@Nullable final String customSessionId) {
            this.mCustomSessionId = customSessionId;
            // A later call replaces the earlier value; once called, the header cannot be switched
            // off on this builder.
            this.mUseCustomSessionId = true;
            return this;
        }

        @Nonnull
        public RequestBuilder setAccountId(@Nonnull final String accountId) {
            this.mAccountId = checkNotNull(accountId, "accountId");
            return this;
        }

        /** Returns a new a request to described by this instance. */
        @Nonnull
        public Request<ReleaseResponse> build() throws RequestBuildException {
            // Throws IllegalStateException before anything is assembled when setAccountId was
            // never called; an empty title list is allowed.
            checkState(null != this.mAccountId, "accountId must be explicitly set");
            final ATVRequestBuilder<ReleaseResponse> builder = newRequestBuilder()
                    .setHttpMethod(Request.HttpMethod.POST)
                    .setUrlPath(API_NAME.getApiPath())
                    .setResponseParser(new CharonReleaseApi.ResponseParser())
                    .setBody(buildBody())
                    .setRequestPriority(this.mRequestPriority)
                    .setAuthentication(TokenKey.forAccount(this.mAccountId));
            // Runs only after overrideSessionId was called; fromNullable means a null override
            // passes an absent Optional for the header rather than skipping it.
            if (mUseCustomSessionId) {
                builder.setHeaders(ImmutableMap.of("x-atv-session-id",
                        Optional.fromNullable(this.mCustomSessionId)));
            }
            return builder.build();
        }

        @Nonnull
        private Request.Body buildBody() {
            final ReleaseInput.Builder builder = new ReleaseInput.Builder();
            // Builds the list from what addTitle collected; with no titles this is an empty list,
            // and a later build() also includes titles added in between.
            builder.titles = this.mInnerBuilder.build();

            return new JsonRequestBody<>(new ReleaseInput.Generator(), JacksonJsonFactoryCache.JSON_FACTORY, builder.build());
        }

        @VisibleForTesting
        ATVRequestBuilder<ReleaseResponse> newRequestBuilder() {
            return ATVRequestBuilder.newBuilder();
        }
    }

    static class ResponseParser implements Parser<ReleaseResponse> {
        private final ReleaseOutput.Parser mOutputParser;
        private final JsonFactory mJsonFactory;

        ResponseParser() {
            this.mOutputParser = new ReleaseOutput.Parser(JacksonCache.OBJECT_MAPPER);
            this.mJsonFactory = JacksonJsonFactoryCache.JSON_FACTORY;
        }

        @Nonnull
        @Override
        public ReleaseResponse parse(@Nonnull final Request<ReleaseResponse> request, @Nonnull final Headers responseHeaders, @Nonnull final byte[] body)
                throws IOException, JsonContractException {
            final JsonParser jsonParser = this.mJsonFactory.createParser(body);
            // Moves the parser onto the body's opening token before the generated output parser
            // starts reading.
            jsonParser.nextToken();
            final ReleaseOutput output = this.mOutputParser.parse(jsonParser);

            final ImmutableMap.Builder<String, EntryStatus> builder = ImmutableMap.builder();
            // An absent results field yields a response with an empty map rather than an error.
            if (output.results.isPresent()) {
                for (final Map.Entry<String, DownloadReleaseStatus> entry : output.results.get().entrySet()) {
                    final EntryStatus entryStatus = parseEntry(entry.getValue());
                    // Each entry is reported before it is stored, so two results produce two
                    // metric calls tagged with the Release label.
                    MetricReporter.reportEntryStatus(API_NAME, entry.getKey(), entryStatus);
                    builder.put(entry.getKey(), entryStatus);
                }
            }
            return new ReleaseResponse(builder.build());
        }

        @Nonnull
        private EntryStatus parseEntry(@Nonnull final DownloadReleaseStatus responseDownloadEntryStatus) {
            // Passes both the status and the error code on, so the resulting EntryStatus can
            // depend on either.
            return EntryStatus.entryStatusForResponse(responseDownloadEntryStatus.status,
                    responseDownloadEntryStatus.errorCode);
        }
    }

    /** Container for the response data of {@link CharonReleaseApi}. */
    public static class ReleaseResponse {
        private ImmutableMap<String, EntryStatus> mResults;

        ReleaseResponse(@Nonnull final ImmutableMap<String, EntryStatus> results) {
            // The map is never null, so callers can iterate getResults() directly; it is empty
            // when the service returned no results.
            this.mResults = checkNotNull(results, "results");
        }

        @Nonnull
        public ImmutableMap<String, EntryStatus> getResults() {
            return this.mResults;
        }
    }
}
