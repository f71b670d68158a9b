package com.amazon.avod.history.useractivityitem;

import com.amazon.avod.cms.LauncherItem;
import com.amazon.avod.core.parser.mobileservices.GetDataByTransformRequestFactory;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Identity;
import com.amazon.bolthttp.HttpResponse;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Client for fetching UserActivityItem for a video that has been downloaded / viewed.
 */
public class UserActivityItemServiceClient extends GetDataByTransformRequestFactory {

    /**
     * Returned from getTransformPath as the transform path for this client.
     */
    private static final String TRANSFORM_ID = "/for_you/v1.jstl";
    /**
     * Query parameter names and the fixed presentation scheme sent with every request.
     */
    private static final String TITLE_ID = "itemId";
    private static final String PRESENTATION_SCHEME_KEY = "presentationScheme";
    private static final String PRESENTATION_SCHEME_VALUE = "borg-android";

    /**
     * Create a new UserActivityServiceClient for making a mobilese call.
     */
    public UserActivityItemServiceClient() {}

    /**
     * Returns a LauncherItem.Builder for the given request, can be useful for getting for_you data
     * related to intended purpose and future consumption.
     *
     * @param titleId an Id of a video title
     * @param isCritical Specifies whether the call is a critical request or not.
     * @return An optional containing a {@link LauncherItem.Builder}, or absent optional if one
     * cannot be obtained.
     */
    public Optional<LauncherItem.Builder> getUserActivityItem(@Nonnull final String titleId, final boolean isCritical) {
        // The null check has to happen here because ImmutableMap.of in createParameters rejects
        // null values with a NullPointerException.
        Preconditions.checkNotNull(titleId, "titleId");

        return fetchUserActivityItem(titleId, isCritical);
    }

    private Optional<LauncherItem.Builder> fetchUserActivityItem(final String titleId, final boolean isCritical) {
        try {
            final Request<Optional<LauncherItem.Builder>> request = createRequest(titleId, isCritical);

            final ServiceClient serviceClient = ServiceClient.getInstance();
            final Response<Optional<LauncherItem.Builder>> response = serviceClient.executeSync(request);

            // A null value is mapped to absent so that callers always get a non-null Optional.
            if (response.getValue() == null) {
                return Optional.absent();
            } else {
                return response.getValue();
            }
        } catch (final RequestBuildException e) {
            return Optional.absent();
        }
    }

    private Request<Optional<LauncherItem.Builder>> createRequest(final String titleId, final boolean isCritical) throws RequestBuildException {
        // Household info is read on every request, so the token belongs to whichever account is
        // current at call time.
        final HouseholdInfo householdInfo = Identity.getInstance().getHouseholdInfo();

        // Each request gets its own response handler instance. isCritical decides between CRITICAL
        // and BACKGROUND priority.
        return ATVRequestBuilder.newBuilder()
                .setHttpMethod(Request.HttpMethod.GET)
                .setUrlPath(this.getCompletePath())
                .setUrlParamMap(createParameters(titleId))
                .setResponseHandler(Optional.of((HttpResponse.Handler <Optional<LauncherItem.Builder>>) new UserActivityItemResponseHandler()))
                .setRequestPriority(isCritical ? RequestPriority.CRITICAL : RequestPriority.BACKGROUND)
                .setAuthentication(TokenKey.forCurrentAccount(householdInfo))
                .build();
    }

    private Map<String, String> createParameters(final String titleId) {
        return ImmutableMap.of(TITLE_ID, titleId,
                PRESENTATION_SCHEME_KEY, PRESENTATION_SCHEME_VALUE);
    }

    @Nonnull
    @Override
    protected String getTransformPath() {
        return TRANSFORM_ID;
    }
}
