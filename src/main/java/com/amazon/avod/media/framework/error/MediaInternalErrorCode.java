package com.amazon.avod.media.framework.error;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.metrics.pmet.MetricParameter;

/**
 * An error code used inside the media framework; each maps to the {@link MediaErrorCode} its
 * callers see.
 */
public interface MediaInternalErrorCode extends MetricParameter {
    MediaErrorCode getExternalCode();
}
