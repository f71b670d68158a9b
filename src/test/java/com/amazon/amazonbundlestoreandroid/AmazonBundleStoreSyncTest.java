package com.amazon.amazonbundlestoreandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.facebook.react.bridge.PromiseImpl;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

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
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class AmazonBundleStoreSyncTest extends BundleStoreTestBase {

    @Test
    public void syncRefusesBundleSignedOutsideTheCarriedTrustStore() throws Exception {
        // A well-formed signer certificate and a correct signature, but issued by no anchor in the
        // trust store the code carries.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X509V3CertificateGenerator certGenerator = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=test-signer.example");
        certGenerator.setSerialNumber(BigInteger.ONE);
        certGenerator.setIssuerDN(name);
        certGenerator.setSubjectDN(name);
        certGenerator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        certGenerator.setNotAfter(new Date(System.currentTimeMillis() + 86400000));
        certGenerator.setPublicKey(keyPair.getPublic());
        certGenerator.setSignatureAlgorithm("SHA256withRSA");
        X509Certificate cert = certGenerator.generate(keyPair.getPrivate());
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        byte[] bundle = "console.log('bundle b2');".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(bundle);
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        enqueueJson("{\"update\":true,\"bundleId\":\"b2\",\"bundleVersion\":2,\"buildVersion\":\"2.0\","
                + "\"bundleDownloadUrl\":\"" + server.url("/bundles/b2") + "\","
                + "\"certUrl\":\"" + server.url("/certs/signer.pem") + "\","
                + "\"signature\":\"" + signature + "\"}");
        server.enqueue(new MockResponse().setBody(new Buffer().write(bundle)));
        server.enqueue(new MockResponse().setBody(pem));
        String bundleBefore = AmazonBundleStore.getJSBundleFile();

        PromiseImpl promise = new PromiseImpl();
        module.sync(promise);
        awaitSettled(promise);

        RecordedRequest metadata = server.takeRequest();
        assertEquals("/metadata", metadata.getRequestUrl().encodedPath());
        assertEquals("segment-a", metadata.getRequestUrl().queryParameter("environmentKey"));
        assertEquals("2.5.0", metadata.getRequestUrl().queryParameter("appVersion"));
        assertEquals("/bundles/b2", server.takeRequest().getPath());
        assertEquals("/certs/signer.pem", server.takeRequest().getPath());
        assertTrue(promise.isRejected());
        assertTrue(promise.getMessage(), promise.getMessage().contains("trust anchor"));
        assertFalse(jsCodeDir().exists());
        assertEquals("DefaultBundle", SessionSharedPrefs.getInstance().getLoadBundleId());
        assertEquals(bundleBefore, AmazonBundleStore.getJSBundleFile());
    }

    @Test
    public void moduleSettersChangeWhatTheNextSyncAsksFor() throws Exception {
        PromiseImpl setSegment = new PromiseImpl();
        module.setSegmentId("segment-b", setSegment);
        assertEquals("Amazon Bundle Store Environment Key updated to segment-b", setSegment.getValue());
        enqueueJson("{\"update\":false}");
        PromiseImpl firstSync = new PromiseImpl();
        module.sync(firstSync);
        assertEquals("There is no bundle update", awaitSettled(firstSync).getValue());
        assertEquals("segment-b", server.takeRequest().getRequestUrl().queryParameter("environmentKey"));

        // An empty key restores the one given to init.
        module.setEnvironmentKey("", new PromiseImpl());
        enqueueJson("{\"update\":false}");
        PromiseImpl secondSync = new PromiseImpl();
        module.sync(secondSync);
        awaitSettled(secondSync);
        RecordedRequest second = server.takeRequest();
        assertEquals("segment-a", second.getRequestUrl().queryParameter("environmentKey"));
        assertEquals("false", second.getRequestUrl().queryParameter("isFirstRequest"));
    }
}
