package com.amazon.avod.core.parser.mobileservices;

import javax.annotation.Nonnull;

/**
 * Base of the clients of a data transform: a script the server runs by its path under
 * getDataByTransform/v1 (see {@link com.amazon.avod.core.remotetransform.RemoteTransformRequestFactory}).
 */
public abstract class GetDataByTransformRequestFactory {
    private static final String URL_PATH_PREFIX = "/cdp/getDataByTransform/v1";

    /**
     * @return the transform's path, e.g. "/for_you/v1.jstl"
     */
    @Nonnull
    protected abstract String getTransformPath();

    /**
     * @return the URL path of the transform's call
     */
    @Nonnull
    protected String getCompletePath() {
        return URL_PATH_PREFIX + getTransformPath();
    }
}
