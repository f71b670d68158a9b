/*
 * Exercises a download's DRM licence through the video SDK's DownloadLicenseManager, against a
 * mocked licensing service and a shadowed MediaDrm that records stored key-set ids. The service
 * handler answers only requests asking for the Widevine2License resource, saving each body and
 * returning the LICENCE policy with one content key id. All other requests get null from the
 * handler. Two refreshLicense calls must each send a challenge built from the init data and each
 * store a key set. Then removeLicense on the second set must leave only the first.
 */
package com.amazon.tahoe.react;

import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.ShadowMediaDrmDevice;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;

import static com.amazon.tahoe.react.StartTestSupport.PARENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(StartTestSupport.Runner.class)
// A sandbox of its own (see PlayerSdkTest), with the device's MediaDrm stand-in.
@Config(instrumentedPackages = {"com.amazon.video.sdk", "com.amazon.avod.drm"}, shadows = ShadowMediaDrmDevice.class)
public class LicenceLifecycleTest {
    /** The licence the service grants: its policy, as the device stand-in reads it. */
    private static final String LICENCE = Base64.getEncoder().encodeToString(("LicenseType=Offline\nPlayAllowed=True\n"
            + "PersistAllowed=True\nPlaybackDurationRemaining=172800\nLicenseDurationRemaining=2592000\n").getBytes(StandardCharsets.UTF_8));

    /** A download's licence is acquired from the licensing service into the device, refreshed, and deleted. */
    @Test
    public void downloadLicenceIsAcquiredRefreshedAndDeleted() throws Exception {
        // The handler may run on a server thread while the test thread reads the list, hence a
        // thread-safe list.
        final List<String> challenges = new CopyOnWriteArrayList<>();
        try (VideoSdkTestSupport services = new VideoSdkTestSupport(request -> {
            // Requests for any other resource fall back to whatever VideoSdkTestSupport does with
            // a null answer.
            if (!request.getPath().contains("desiredResources=Widevine2License")) {
                return null;
            }
            challenges.add(request.getBody().readUtf8());
            return new MockResponse().setBody("{\"widevine2License\":{\"license\":\"" + LICENCE
                    + "\",\"metadata\":{\"keyIds\":{\"contentKeyIds\":[\"kid-1\"]}}}}");
        })) {
            services.loadSdk();
            final DownloadLicenseManager licences = MediaSystem.getInstance().getDownloadLicenseManager();
            // The init data is the base64 of "pssh kid-1", the text the decoded challenges are
            // checked to end with.
            final String initData = Base64.getEncoder().encodeToString("pssh kid-1".getBytes(StandardCharsets.UTF_8));
            final DrmPersistenceInfo download = new DrmPersistenceInfo("title-1", PARENT, Optional.of(true), initData,
                    Optional.of(DrmRecord.forMissingRights(DrmScheme.WIDEVINE, RendererSchemeType.MEDIACODEC_MEDIADRM,
                            DrmErrorCode.OFFLINE_LICENSE_MISSING)), "playback-token");

            licences.refreshLicense(download, "download-session");
            // getOnlyElement fails unless the first refresh stored exactly one key set; its id is
            // kept to tell the two sets apart after the second refresh.
            final String acquired = Iterables.getOnlyElement(ShadowMediaDrmDevice.storedKeySetIds());
            licences.refreshLicense(download, "download-session");

            // Each request carried the device's challenge for the title's init data.
            assertEquals(2, challenges.size());
            for (String body : challenges) {
                final String decoded = URLDecoder.decode(body, "UTF-8");
                // (?s) lets .* cross newlines; the group takes the base64 run after
                // widevine2Challenge, whether it follows = as in a form body or ":" as in JSON,
                // after URL decoding has restored escaped characters.
                final String challenge = decoded.replaceAll("(?s).*widevine2Challenge\"?[=:]\"?([A-Za-z0-9+/=]+).*", "$1");
                assertTrue(decoded, new String(Base64.getDecoder().decode(challenge), StandardCharsets.UTF_8)
                        .endsWith("pssh kid-1"));
            }
            final List<String> stored = ImmutableList.copyOf(ShadowMediaDrmDevice.storedKeySetIds());
            // The second refresh must add a new key set rather than replace the first one.
            assertEquals(2, stored.size());
            // The stored order is not assumed: the refreshed id is whichever of the two is not the
            // acquired one.
            final String refreshed = stored.get(0).equals(acquired) ? stored.get(1) : stored.get(0);

            // The key-set id is handed over as the base64 of its UTF-8 bytes, the same encoding
            // used for the init data.
            licences.removeLicense(initData, Base64.getEncoder().encodeToString(refreshed.getBytes(StandardCharsets.UTF_8)),
                    DrmScheme.WIDEVINE, RendererSchemeType.MEDIACODEC_MEDIADRM);
            // Removal finishes in the background, so the store is polled every 20 ms for up to 10
            // seconds; if the refreshed id is still present, the assertion below fails.
            final long end = System.currentTimeMillis() + 10000;
            while (Iterables.contains(ShadowMediaDrmDevice.storedKeySetIds(), refreshed) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(ImmutableList.of(acquired), ImmutableList.copyOf(ShadowMediaDrmDevice.storedKeySetIds()));
        }
    }
}
