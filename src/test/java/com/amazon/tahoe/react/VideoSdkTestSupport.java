package com.amazon.tahoe.react;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.provider.Settings;

import com.amazon.video.sdk.PlayerSdk;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import static com.amazon.tahoe.react.StartTestSupport.PARENT;
import static com.amazon.tahoe.react.StartTestSupport.app;
import static com.amazon.tahoe.react.StartTestSupport.register;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video player SDK's services for tests that load it from the started app. The SDK's service
 * host is https://&lt;route&gt;.api.amazonvideo.com: the JVM's https proxy is a MockWebServer on this
 * machine that tunnels CONNECT and serves TLS with a certificate the trust store holds. Its startup
 * config enables auto renderer scheme resolution (third-party devices) and emulator support; the
 * Robolectric device is an emulator (ro.kernel.qemu=1, no MediaDrm scheme) with an Android id and an
 * AAC and an AVC decoder, signed in to an account of the US marketplace. Tests using it run in a sandbox of their own (see PlayerSdkTest).
 */
public final class VideoSdkTestSupport implements AutoCloseable {
    private static final String[] PROPERTIES = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
            "javax.net.ssl.trustStoreType"};

    /** One certificate per sandbox: the SDK loaded there keeps the trust it first got. */
    private static final HeldCertificate CERT = new HeldCertificate.Builder().addSubjectAlternativeName("*.api.amazonvideo.com").build();

    public final MockWebServer server = new MockWebServer();
    private final File mTrustFile;
    private volatile String mRegion = "";

    /**
     * @param answers the server's answer to each request other than the startup config; null: "{}"
     * @param startupConfig further keys and values (key, value, ...) of the startup config
     */
    public VideoSdkTestSupport(Function<RecordedRequest, MockResponse> answers, String... startupConfig)
            throws IOException, GeneralSecurityException {
        StringBuilder config = new StringBuilder("{\"key\":\"playback_isAutoSchemeResolutionEnabled\",\"value\":\"true\"},"
                + "{\"key\":\"playback_isEmulatorSupportEnabled\",\"value\":\"true\"}");
        for (int i = 0; i + 1 < startupConfig.length; i += 2) {
            config.append(",{\"key\":\"").append(startupConfig[i]).append("\",\"value\":\"").append(startupConfig[i + 1]).append("\"}");
        }
        HeldCertificate cert = CERT;
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("CONNECT".equals(request.getMethod())) {
                    return peek();
                }
                if (request.getPath().startsWith("/cdp/usage/v3/GetAppStartupConfig")) {
                    return new MockResponse().setBody("{\"deviceConfig\":{\"additionalConfig\":{\"values\":[" + config + "]}}" + mRegion + "}");
                }
                MockResponse answer = answers.apply(request);
                return answer != null ? answer : new MockResponse().setBody("{}");
            }
        });
        server.start();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server", cert.certificate());
        mTrustFile = File.createTempFile("trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(mTrustFile)) {
            trust.store(out, "secret".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", mTrustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        register(PARENT, "secret", "PFM", "ATVPDKIKX0DER");
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ShadowSystemProperties.override("ro.kernel.qemu", "1");
        addDecoder("c2.android.aac.decoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2));
        addDecoder("c2.android.avc.decoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080));
    }

    /** The customer's video region the startup config gives from now on (none by default). */
    public VideoSdkTestSupport videoRegion(String country, String avMarketplace) {
        mRegion = ",\"customerConfig\":{\"currentTerritory\":\"" + country + "\",\"videoCountryOfRecord\":\"" + country
                + "\"},\"territoryConfig\":{\"avMarketplace\":\"" + avMarketplace + "\"}";
        return this;
    }

    /** The app's PlayerSdkManager loads the SDK off the main thread while the main looper runs. */
    public PlayerSdk loadSdk() throws Exception {
        Future<PlayerSdk> sdk = Executors.newSingleThreadExecutor().submit(() -> app().getPlayerSdkManager().getPlayerSdk());
        long end = System.currentTimeMillis() + 30000;
        while (!sdk.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return sdk.get(1, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws IOException {
        // The https proxy stays pointed at this machine: SDK work still running after the test
        // reaches the closed local port, never the real host.
        for (String key : PROPERTIES) {
            System.clearProperty(key);
        }
        server.shutdown();
        mTrustFile.delete();
    }

    private static void addDecoder(String name, MediaFormat format) {
        CodecCapabilitiesBuilder caps = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setProfileLevels(new CodecProfileLevel[0]);
        if (format.containsKey(MediaFormat.KEY_WIDTH)) {
            caps.setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps.build()).build());
    }
}
