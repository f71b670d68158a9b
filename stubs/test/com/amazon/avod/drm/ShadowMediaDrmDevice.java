// Stand-in for the device's MediaDrm (a Widevine device). Opt-in: a run that describes a device
// with Widevine names it in @Config(shadows = ...).
package com.amazon.avod.drm;

import android.media.DeniedByServerException;
import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the device's MediaDrm (Robolectric has no shadow for it): a Widevine CDM with
 * sessions and an offline licence store. A key request carries the session's init data; a licence
 * response is kept under a new key set id, its content being the licence's policy as "Key=Value"
 * lines, which queryKeyStatus reports once the keys are restored. A release key request removes
 * the stored licence. No decryption is done.
 */
@Implements(MediaDrm.class)
public class ShadowMediaDrmDevice {
    public static final UUID WIDEVINE = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    /** The device's offline licences, by key set id. */
    private static final Map<String, Map<String, String>> sLicences = new ConcurrentHashMap<>();
    private static final AtomicInteger sIds = new AtomicInteger();

    /** Open sessions: the init data of their pending key request (empty array if none). */
    private final Map<String, byte[]> mPending = new HashMap<>();
    /** Open sessions' restored or provided keys, by session id. */
    private final Map<String, Map<String, String>> mKeys = new HashMap<>();

    @Resetter
    public static void reset() {
        sLicences.clear();
    }

    /** @return the key set ids of the licences the device holds */
    public static Iterable<String> storedKeySetIds() {
        return sLicences.keySet();
    }

    @Implementation
    protected static boolean isCryptoSchemeSupported(UUID uuid) {
        return WIDEVINE.equals(uuid);
    }

    @Implementation
    protected void __constructor__(UUID uuid) {
    }

    @Implementation
    protected byte[] openSession() {
        final String id = "session-" + sIds.incrementAndGet();
        mPending.put(id, new byte[0]);
        return id.getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected void closeSession(byte[] sessionId) {
        mPending.remove(key(sessionId));
        mKeys.remove(key(sessionId));
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
            HashMap<String, String> optionalParameters) {
        final byte[] data;
        if (keyType == MediaDrm.KEY_TYPE_RELEASE) {
            if (sLicences.remove(key(scope)) == null) {
                throw new IllegalStateException("No offline licence for key set id " + key(scope));
            }
            data = ("release:" + key(scope)).getBytes(StandardCharsets.UTF_8);
        } else {
            session(scope);
            mPending.put(key(scope), init.clone());
            final byte[] prefix = "licence-request:".getBytes(StandardCharsets.UTF_8);
            data = Arrays.copyOf(prefix, prefix.length + init.length);
            System.arraycopy(init, 0, data, prefix.length, init.length);
        }
        final MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", data);
        return request;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] sessionId, byte[] response) throws DeniedByServerException {
        if (session(sessionId).length == 0) {
            throw new IllegalStateException("No key request pending on the session");
        }
        final Map<String, String> policy = new HashMap<>();
        for (String line : new String(response, StandardCharsets.UTF_8).split("\n")) {
            final int eq = line.indexOf('=');
            if (eq > 0) {
                policy.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        if (policy.isEmpty()) {
            throw new DeniedByServerException("Licence response holds no policy");
        }
        final String keySetId = "keyset-" + sIds.incrementAndGet();
        sLicences.put(keySetId, policy);
        mKeys.put(key(sessionId), policy);
        mPending.put(key(sessionId), new byte[0]);
        return keySetId.getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
        session(sessionId);
        final Map<String, String> policy = sLicences.get(key(keySetId));
        if (policy == null) {
            throw new IllegalStateException("No offline licence for key set id " + key(keySetId));
        }
        mKeys.put(key(sessionId), policy);
    }

    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
        session(sessionId);
        final Map<String, String> keys = mKeys.get(key(sessionId));
        return keys == null ? new HashMap<>() : new HashMap<>(keys);
    }

    @Implementation
    protected String getPropertyString(String name) {
        if ("securityLevel".equals(name)) {
            return "L3";
        }
        throw new IllegalArgumentException("Unknown property " + name);
    }

    @Implementation
    protected int getMaxHdcpLevel() {
        return MediaDrm.HDCP_NONE;
    }

    @Implementation
    protected void release() {
        mPending.clear();
        mKeys.clear();
    }

    @Implementation
    protected void finalize() {
    }

    private byte[] session(byte[] sessionId) {
        final byte[] pending = mPending.get(key(sessionId));
        if (pending == null) {
            throw new IllegalStateException("Session not open: " + key(sessionId));
        }
        return pending;
    }

    private static String key(byte[] id) {
        return new String(id, StandardCharsets.UTF_8);
    }
}
