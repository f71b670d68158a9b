/*
 * Verifies that content was signed with the key of a supplied X.509 certificate chain, where the
 * chain's first certificate must carry a common name with a fixed suffix and the chain must lead
 * to a trust anchor in a key store built into the class. The constructor builds the certificate
 * factory, PKIX validator and trust parameters once; if that fails, the error is kept and every
 * validate call throws it wrapped. validate parses the chain and checks, in order, the leaf's
 * validity dates, its common-name suffix, the chain's trust and finally the signature over the
 * streamed content. Each check throws on failure, so validate only ever returns true. Both
 * overloads are synchronized on the instance, so one call at a time uses the shared factory and
 * validator.
 */
package com.amazon.amazonbundlestoreandroid.security;

import android.net.http.SslCertificate;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.amazon.amazonbundlestoreandroid.util.StreamUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.GZIPInputStream;

/**
 * Provides method to check signature of arbitrary file
 */
public class SecureContentValidator {

    /**
     * Key store type handed to KeyStore.getInstance when loading the embedded trust store in
     * getKeyStore.
     */
    private static final String BOUNCY_CASTLE_KEY_STORE_TYPE = "BKS";

    /**
     * Password passed to KeyStore.load for the embedded store.
     */
    private static final char[] BOUNCY_CASTLE_PASSWORD = "dontcare".toCharArray();

    private static final String DEFAULT_CERTIFICATE_TYPE = "X.509";

    private static final String DEFAULT_CERT_PATH_VALIDATOR_ALGORITHM = "PKIX";

    /**
     * Suffix that the leaf certificate's common name must end with, checked in checkCommonName.
     */
    private static final String ABS_APP_CERT_COMMON_NAME = "-signer.example";

    /**
     * This field and the two below are null when construction failed; in that case mInitError is
     * non-null and validate stops before using them.
     */
    private final CertificateFactory mCertificateFactory;

    private final CertPathValidator mCertPathValidator;

    private final CertPathParameters mTrustedCertPathParameters;

    /**
     * Holds the construction failure, or null when setup worked; validate rethrows it as the cause
     * of a GeneralSecurityException.
     */
    private final Throwable mInitError;

    public SecureContentValidator() {
        CertificateFactory certificateFactory = null;
        CertPathValidator certPathValidator = null;
        CertPathParameters trustedCertPathParameters = null;
        Throwable initError = null;

        try {
            certificateFactory = CertificateFactory.getInstance(DEFAULT_CERTIFICATE_TYPE);
            certPathValidator = CertPathValidator.getInstance(DEFAULT_CERT_PATH_VALIDATOR_ALGORITHM);

            // Building PKIXParameters from a KeyStore makes its trusted certificate entries the
            // trust anchors for checkCertificateChainTrust.
            final PKIXParameters params = new PKIXParameters(getKeyStore());
            // With revocation off, path validation does no CRL or OCSP lookups and checks only
            // signatures, validity and anchoring.
            params.setRevocationEnabled(false);
            trustedCertPathParameters = params;
        } catch (final Exception e) {
            // Keeps the wrapped cause when there is one, so a key store load failure wrapped by
            // another exception is reported by its root error.
            initError = e.getCause() != null ? e.getCause() : e;
        }

        // Final fields are assigned once, here, from locals that hold a value or null on every
        // path through the try.
        mCertificateFactory = certificateFactory;
        mCertPathValidator = certPathValidator;
        mTrustedCertPathParameters = trustedCertPathParameters;
        mInitError = initError;
    }

    /**
     * Loads the trusted key store embedded as a gzipped Base64 string.
     *
     * @return key store used for signature validation
     * @throws Exception
     */
    private static KeyStore getKeyStore() throws Exception {
        // Base64 text of gzip-compressed key store data; it is decoded, decompressed and loaded
        // below.
        final String encodedKeyStore = "H4sIAAAAAAAAAGNgYGBkYGAQOXhB9CGrOmPX+eySypDCl1pOAb3lDAzsZxgZGA2ASvIcu1gXMYAAa4SeqYElAwOLsEETC79BE9P3BcxMjExMjAwGvGycWm0ebd95GRlZWRkMMgy5DTjZmENZ2ISZQoMNVQ2UQRwuYZngksSitMzUnBSFkNTkjLz8nPz0zNRiHQXPvGQ9QyMDA5AybmFNhDLnnMTiYgUjBefUopLMtMzkxJLM/DwFx9KSjPyizJJKAzlxXgMTAzMjS0NzY0tDsyhxXmNkLh1d0sSogBwMjKwMzE2MvAxAcQ6mJkZGhu1GJ/69LFzG0rqWRzDl/jnf9yeYJdrtF67+bbNs/ofDC29duZGnHTzht8oSu5YP817Ev3mq7vJVY5l99b0HWh9OrA/Wn3eKlXGyXH+ajOVy319R24pZVNNel9c/jzzmNVNVJOS12vHP9ZJXDQr6129w0/q/9rXm2+vzV7G0L77ys3OpSfxt54lNZjfTbDbu2Nn0d46VncAJ6/dsqWlVsyUlbP8XBtoY6MXvsy0v3hTLlnNYOWyWdqvaJJnlTJuf2POu56hs2mFm+2rOZdPNezJPfT0z98XflF7xBuO8OK/YmSfl2rfMlTpwNU/YVDnu/ux42/fXvpcdemW3u4JXxik9m+XGj2u38rs/uSxgXM3EyLy48ahB4yEDWWDYyvKxiLGI7I/ffvHcXfm2L9Gha+5cFzjEt7LjuUHjJJC8Mktjl0FjewNWNQtzlmTRL2qbgAmcB+QmYRZWA2ZGxv9oyZ0ZFL2sc+075l48KRW6cE3m58+Rt2Yztkv5h69cWMmpdfu7/ia5M8fjsm40ty+c/t7T1K6czTEiaX9fxA6udPs3m+8qpsmfDPlVdMbWx+FG4/ryec1Vuxcd/2oi3ndT0OHLHx0tX9H65UmxeqqXGbgVpGQzforv+LK3+61G5F1fsW7x5hObUo/rVi1dtSe4Lfdu+JJTPxQcuTM+fPldsi8stqry60/Z1se6U/d9LZzgfKZXfhYDV7vmy1ClCAblV4+FnDWj3Tnu9jhmpbKteKq4ynHLVMWpO2svmqwWvrZ2z51HtpZn99qVFiyUiGQ+qbSlf87VOK3rS7dd4cr9sd1B0G2WfCVf0n7+6W8e6MuLT2F4fkxxNf9bWS3mtX+tapc/iT95d8E8AMtujGljBAAA";

        final KeyStore keyStore = KeyStore.getInstance(BOUNCY_CASTLE_KEY_STORE_TYPE);
        // The text is Base64-decoded first and then gunzipped, so the store is parsed from the
        // decompressed bytes.
        final InputStream keyStoreInputStream = new GZIPInputStream(
                new ByteArrayInputStream(Base64.decode(encodedKeyStore, Base64.DEFAULT)));
        // The finally block closes the stream even when load throws on a bad format or password.
        try {
            keyStore.load(keyStoreInputStream, BOUNCY_CASTLE_PASSWORD);
        } finally {
            StreamUtil.finallyClose(keyStoreInputStream);
        }
        return keyStore;
    }

    /**
     * Checks certificate chain against signature for arbitrary input stream.
     *
     * @param certificatesInputStream       certificates chain input stream
     * @param signatureBytes                file signature bytes
     * @param unsignedContentInputStream    arbitrary content input stream
     * @return true if verification has passed successfully; any failure is thrown
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public synchronized boolean validate(@NonNull final InputStream certificatesInputStream,
                                         @NonNull final byte[] signatureBytes,
                                         @NonNull final InputStream unsignedContentInputStream)
            throws IOException, GeneralSecurityException {
        // A failed constructor makes every call fail the same way, rather than later failing on a
        // null field.
        if (mInitError != null) {
            throw new GeneralSecurityException("Initialization failed", mInitError);
        }

        final CertPath certPath = parseCertificateChain(certificatesInputStream);
        // The first certificate in the parsed order is taken as the signer, so callers must put
        // the leaf first in the chain data.
        final X509Certificate leafCertificate = (X509Certificate) certPath.getCertificates().get(0);
        // The date and name checks on the leaf run before the full path validation, and the
        // content stream is read only after the chain has been accepted.
        checkCertificateExpiration(leafCertificate);
        checkCommonName(leafCertificate);
        checkCertificateChainTrust(certPath);
        checkSignature(leafCertificate, signatureBytes, unsignedContentInputStream);
        return true;
    }

    /**
     * Convenience overload taking raw bytes; the signature arrives as Base64 text and is decoded
     * before delegating to the stream version.
     */
    public synchronized boolean validate(@NonNull final byte[] downloadedCert, @NonNull final String signature, @NonNull final byte[] unsignedContent) throws Exception {
        final InputStream downloadedCertStream = new ByteArrayInputStream(downloadedCert);
        final InputStream unsignedContentInputStream = new ByteArrayInputStream(unsignedContent);
        final byte[] sigBytes = Base64.decode(signature, Base64.DEFAULT);
        return validate(downloadedCertStream, sigBytes, unsignedContentInputStream);
    }

    /**
     * Creates certification path from raw bytes
     *
     * @param certificatesInputStream certificates chain input stream
     * @throws CertificateException
     */
    private CertPath parseCertificateChain(final InputStream certificatesInputStream) throws CertificateException {
        // Buffering lets the factory read several certificates in a row from one stream.
        final BufferedInputStream bufferedInputStream = new BufferedInputStream(certificatesInputStream);
        final Collection<X509Certificate> certificatesCollection =
                (Collection<X509Certificate>) mCertificateFactory.generateCertificates(bufferedInputStream);

        if (certificatesCollection != null) {
            // An empty chain is rejected here; otherwise the get(0) in validate would fail with no
            // certificate to check.
            if (certificatesCollection.size() == 0) {
                throw new CertificateException("Cert Chain error");
            }
        }

        // generateCertPath keeps the list order, which PKIX validation expects to run from leaf
        // toward the anchor.
        return mCertificateFactory.generateCertPath(new ArrayList<X509Certificate>(certificatesCollection));
    }

    /**
     * Checks certificate expiration.
     *
     * @param certificate certificate to check expiration
     * @throws CertificateExpiredException
     * @throws CertificateNotYetValidException
     */
    private void checkCertificateExpiration(
            final X509Certificate certificate) throws CertificateExpiredException,
            CertificateNotYetValidException {
        // Throws if the current time falls outside the certificate's notBefore/notAfter range.
        certificate.checkValidity();
    }

    /**
     * Checks the common name of the leaf certificate.
     *
     * @param leafCertificate certificate to check common name
     * @throws CertPathValidatorException
     */
    private void checkCommonName(
            final X509Certificate leafCertificate) throws CertPathValidatorException {
        final String commonName = parseCommonName(leafCertificate);

        // A missing CN fails, as does one without the leading hyphen; "build-signer.example"
        // passes but "signer.example" does not.
        if (commonName == null || !commonName.endsWith(ABS_APP_CERT_COMMON_NAME)) {
            throw new CertPathValidatorException("Unrecognized common name");
        }
    }

    /**
     * Returns CN from certificate.
     *
     * @param certificate certificate
     * @return certificate owner CN
     */
    String parseCommonName(final X509Certificate certificate) {
        // SslCertificate.getIssuedTo returns the subject name, and getCName extracts its CN. This
        // method is package-private, unlike the checks around it.
        return new SslCertificate(certificate).getIssuedTo().getCName();
    }

    /**
     * Checks certificate chain trust based on keystore
     *
     * @param certificateChain certificates chain
     * @throws CertPathValidatorException
     * @throws InvalidAlgorithmParameterException
     */
    private void checkCertificateChainTrust(
            final CertPath certificateChain) throws CertPathValidatorException,
            InvalidAlgorithmParameterException {
        // Throws CertPathValidatorException when the chain does not end at one of the key store
        // anchors or a link fails to verify.
        mCertPathValidator.validate(certificateChain, mTrustedCertPathParameters);
    }

    /**
     * Checks signature for input stream
     *
     * @param leafCertificate               leaf certificate in certificates chain
     * @param signatureBytes                signature bytes
     * @param unsignedContentInputStream    input stream with unsigned content
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws IOException
     * @throws SignatureException
     */
    private void checkSignature(
            final X509Certificate leafCertificate,
            final byte[] signatureBytes,
            final InputStream unsignedContentInputStream) throws NoSuchAlgorithmException,
            InvalidKeyException, IOException, SignatureException {
        // The algorithm is the one recorded in the leaf certificate for its own signature, for
        // example SHA256withRSA, so the content must be signed with that same algorithm.
        final Signature signatureVerifier =
                Signature.getInstance(leafCertificate.getSigAlgName());
        // Verification uses the public key from the leaf certificate.
        signatureVerifier.initVerify(leafCertificate);

        final BufferedInputStream bufferedUnsignedContentInputStream =
                new BufferedInputStream(unsignedContentInputStream);

        // Content of any length is fed to the verifier in 1024-byte chunks until read returns -1;
        // this method does not close the caller's stream.
        final byte[] buffer = new byte[1024];
        int length;
        while ((length = bufferedUnsignedContentInputStream.read(buffer)) != -1) {
            signatureVerifier.update(buffer, 0, length);
        }

        // A false result becomes an exception, which is why validate never returns false.
        if (!signatureVerifier.verify(signatureBytes)) {
            throw new SignatureException("Signature verification failed");
        }
    }
}
