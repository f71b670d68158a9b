package com.amazon.tahoe.react;

import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.playback.renderer.mediacodec.MediaCodecMediaDrmRendererScheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(StartTestSupport.Runner.class)
// A sandbox of its own (each test class that loads the SDK names another package set): the SDK's
// start leaves process-wide state (the application-initialized latch, the started media system)
// that the other tests must not inherit.
@Config(instrumentedPackages = "com.amazon.video.sdk")
public class PlayerSdkTest {

    /** The renderer scheme can only be resolved with the server's startup config (third-party device type). */
    @Test
    public void appLoadsThePlayerSdk() throws Exception {
        try (VideoSdkTestSupport services = new VideoSdkTestSupport(request -> null)) {
            assertNotNull(services.loadSdk());
            assertEquals(MediaCodecMediaDrmRendererScheme.class, MediaSystem.getInstance()
                    .getRendererSchemeController().getOrderedRendererSchemes().get(0).getClass());
        }
    }
}
