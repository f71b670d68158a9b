package com.amazon.avod.service.downloadaction;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.core.parser.mobileservices.GetDataByTransformRequestFactory;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.userdownload.DownloadAction;
import com.amazon.bolthttp.HttpResponse;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The client for making the request and receiving the response for downloadaction service.
 */
public class DownloadActionServiceClient extends GetDataByTransformRequestFactory {

  /**
   * Data transform path to the downloadaction service.
   */
  private static final String TRANSFORM_ID = "/api_downloadability/v1.jstl";

  /**
   * Key for asset ids in URL parameter map
   */
  public static final String TITLE_ID = "itemId";

  /**
   * Get the DownloadAction for each of the given title ids.
   *
   * NOTE: This call does several synchronous requests (up to 1 per id in {@code titleIds}). Be wary of calling this from the UI thread!
   *
   * @throws AVODRemoteException Thrown if no DownloadAction information was able to be retrieved for one of the specified ids.
   */
  public ImmutableMap<String, Optional<DownloadAction>> getDownloadActions(@Nonnull final List<String> titleIds, final boolean background) throws AVODRemoteException {
    Preconditions.checkNotNull(titleIds, "titleIds");

    final ImmutableMap.Builder<String, Optional<DownloadAction>> downloadActions = ImmutableMap.builder();
    // Requests run one after another. The first title with no result aborts the whole call, and
    // results already fetched are discarded.
    for (final String titleId : titleIds) {
      final ImmutableMap<String, Optional<DownloadAction>> titleIdToDownloadAction = fetchDownloadAction(titleId, background);
      // An empty map covers a request that could not be built, a null response value and an
      // unparseable body.
      if (titleIdToDownloadAction == null || titleIdToDownloadAction.isEmpty()) {
        throw new AVODRemoteException(String.format("unable to retrieve result for %s", titleId), null);
      }
      // ImmutableMap.Builder rejects duplicate keys at build(), so a title ID repeated in titleIds
      // makes build() throw IllegalArgumentException.
      downloadActions.putAll(titleIdToDownloadAction);
    }
    return downloadActions.build();
  }

  private ImmutableMap<String, Optional<DownloadAction>> fetchDownloadAction(final String titleId, final boolean background) {
    try {
      final Request<DownloadActions> request = createRequest(titleId, background);
      final Response<DownloadActions> serviceResponse  = ServiceClient.getInstance().executeSync(request);
      // A null value becomes an empty map, which the caller reports as a failure.
      return serviceResponse.getValue() != null ? serviceResponse.getValue().getDownloadActions() : ImmutableMap.<String, Optional<DownloadAction>>of();
    } catch (RequestBuildException e) {
      return ImmutableMap.of();
    }
  }

  private Request<DownloadActions> createRequest(final String titleId, final boolean background) throws RequestBuildException {
    // The handler gets the same titleId as the URL parameter, so the parsed map is keyed by the
    // requested ID.
    return ATVRequestBuilder.newBuilder()
      .setHttpMethod(Request.HttpMethod.GET)
      .setUrlPath(getCompletePath())
      .setUrlParamMap(createParameters(titleId))
      .setResponseHandler(Optional.<HttpResponse.Handler<DownloadActions>>of(new DownloadActionResponseHandler(titleId)))
      .setRequestPriority(background ? RequestPriority.BACKGROUND : RequestPriority.CRITICAL)
      .legacyBuildWithFillerAuth();
  }

  private Map<String, String> createParameters(final String titleId) {
    return ImmutableMap.of(
      TITLE_ID, titleId
    );
  }

  @Override
  @Nonnull
  protected String getTransformPath() {
    return TRANSFORM_ID;
  }

}
