package com.amazon.avod.media.drm;

/**
 * A decoder's handle on a DRM session, released when the decoder is done with it.
 */
public interface DrmCryptoSession {
    void release();
}
