/*
 * Shared Robolectric fixture for bundle store tests. Each test gets a fresh MockWebServer and the
 * controller's base URL pointed at it. Process-wide static state is reset before init, so one
 * test's selection cannot leak into the next. Subclasses enqueue responses with enqueueJson or
 * offerBundleSignedOutsideTheTrustStore, then call the module. They then use awaitSettled, because
 * the promise settles only when Robolectric's main looper is idled.
 */
package com.amazon.amazonbundlestoreandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.amazon.amazonbundlestoreandroid.ABSNativeModules.AmazonBundleStoreModule;
import com.amazon.amazonbundlestoreandroid.Retrofit.GenericController;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/**
 * A plain Application with the bundle store initialised on it, the bundle store's base URL pointed
 * at a MockWebServer on this machine, and the bundle store's module as JS would call it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class BundleStoreTestBase {

    /**
     * JUnit creates one instance per test method, so each test has its own server and tearDown
     * shuts down exactly the one it started.
     */
    protected final MockWebServer server = new MockWebServer();
    protected Application app;
    protected AmazonBundleStoreModule module;

    @Before
    public void setUpBundleStore() throws Exception {
        server.start();
        // Must follow start, because url needs the server's bound port.
        GenericController.setBaseUrl(server.url("/").toString());
        // The bundle store keeps process-wide singletons; each test has its own application.
        clearStatic(AmazonBundleStoreUpdateManager.class, "ourInstance");
        clearStatic(AmazonBundleStore.class, "mReactInstanceManager");
        app = RuntimeEnvironment.getApplication();
        // Fixed values that subclasses assert against: environment key segment-a and app version
        // 2.5.0.
        AmazonBundleStore.init(app, "segment-a", "feature-1", false, "2.5.0", "index.android.bundle");
        module = new AmazonBundleStoreModule(new ReactApplicationContext(app));
    }

    @After
    public void tearDownServer() throws Exception {
        server.shutdown();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class. setAccessible allows a
        // private field to be written, and the null target works because the field is static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected File jsCodeDir() {
        // The directory the tests expect downloaded bundles to live under.
        return new File(app.getFilesDir(), "JSCode");
    }

    protected void enqueueJson(String json) {
        // MockWebServer serves queued responses in enqueue order, one per request.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody(json));
    }

    /**
     * Offers bundle b2 on the server: a well-formed signer certificate and a correct signature,
     * but issued by no anchor in the trust store the code carries.
     */
    public static void offerBundleSignedOutsideTheTrustStore(MockWebServer server) throws Exception {
        // A fresh 2048-bit RSA key pair on every call, so the signer can match no pre-made anchor.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X509V3CertificateGenerator certGenerator = new X509V3CertificateGenerator();
        // Issuer equals subject, so the certificate is self-signed rather than issued by any
        // carried anchor.
        X500Principal name = new X500Principal("CN=test-signer.example");
        certGenerator.setSerialNumber(BigInteger.ONE);
        certGenerator.setIssuerDN(name);
        certGenerator.setSubjectDN(name);
        // Valid from a minute ago to a day ahead, so a rejection cannot come from the validity
        // dates.
        certGenerator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        certGenerator.setNotAfter(new Date(System.currentTimeMillis() + 86400000));
        certGenerator.setPublicKey(keyPair.getPublic());
        certGenerator.setSignatureAlgorithm("SHA256withRSA");
        X509Certificate cert = certGenerator.generate(keyPair.getPrivate());
        // Wraps the DER bytes in PEM armour; the MIME encoder splits the Base64 text into
        // 76-character lines.
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        byte[] bundle = "console.log('bundle b2');".getBytes(StandardCharsets.UTF_8);
        // Signs the exact bundle bytes that are served later, so the signature itself verifies and
        // only the trust check can fail.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(bundle);
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        // Three responses in the order the sync test expects: metadata naming bundle and
        // certificate URLs on this server, then the bundle bytes, then the PEM.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json")
                .setBody("{\"update\":true,\"bundleId\":\"b2\",\"bundleVersion\":2,\"buildVersion\":\"2.0\","
                        + "\"bundleDownloadUrl\":\"" + server.url("/bundles/b2") + "\","
                        + "\"certUrl\":\"" + server.url("/certs/signer.pem") + "\","
                        + "\"signature\":\"" + signature + "\"}"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(bundle)));
        server.enqueue(new MockResponse().setBody(pem));
    }

    /** Runs the main looper (where responses are handed over) until the promise is settled. */
    protected static PromiseImpl awaitSettled(PromiseImpl promise) throws InterruptedException {
        // Gives up after 20 seconds of wall time rather than hanging the test run.
        long end = System.currentTimeMillis() + 20000;
        while (!promise.isSettled() && System.currentTimeMillis() < end) {
            // Idling runs the tasks posted to the main looper; the short sleep lets background
            // network threads make progress between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked again after the loop because the loop also exits on timeout.
        if (!promise.isSettled()) {
            throw new AssertionError("promise not settled");
        }
        return promise;
    }
}
