// Stand-in for the weblab client's MobileWeblabClientFactory (com.amazon.weblab.mobile). With no
// weblab service here, a client answers each weblab's default treatment (as added to the client
// attributes) until update() picks up a treatment set with setServiceTreatment; update() runs at
// creation when the runtime configuration asks for it, otherwise on the client's first read.
package com.amazon.weblab.mobile;

import android.content.Context;

import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.MobileWeblabRuntimeConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each client copies the weblab defaults into its own map. update fails while the session or
 * marketplace id is null; otherwise it overwrites only weblabs already in that map with the
 * process-wide service treatments. Until update succeeds, each getWeblab call retries it, and
 * getWeblab throws for a name with no treatment.
 */
public final class MobileWeblabClientFactory {
    private static final Map<String, String> SERVICE_TREATMENTS = new ConcurrentHashMap<>();

    private MobileWeblabClientFactory() {
    }

    /** What the (absent) weblab service assigns to a weblab; null clears it. */
    public static void setServiceTreatment(String weblabName, String treatment) {
        if (treatment == null) {
            SERVICE_TREATMENTS.remove(weblabName);
        } else {
            SERVICE_TREATMENTS.put(weblabName, treatment);
        }
    }

    public static IMobileWeblabClient createMobileWeblabClient(MobileWeblabClientAttributes attributes,
            MobileWeblabRuntimeConfiguration configuration, String sessionId, String marketplaceId,
            String directedId, Context context) {
        Client client = new Client(attributes.getWeblabs());
        client.setSessionAndMarketplaceId(sessionId, marketplaceId);
        client.setDirectedId(directedId);
        if (configuration.isUpdateAtInitEnabled()) {
            client.update();
        }
        return client;
    }

    private static final class Client implements IMobileWeblabClient {
        private final Map<String, String> mTreatments;
        private boolean mUpdated;
        private String mDirectedId;
        private String mSessionId;
        private String mMarketplaceId;

        Client(Map<String, String> defaults) {
            mTreatments = new HashMap<>(defaults);
        }

        @Override
        public synchronized IMobileWeblab getWeblab(String weblabName) {
            if (!mUpdated) {
                update();
            }
            final String treatment = mTreatments.get(weblabName);
            if (treatment == null) {
                throw new IllegalArgumentException("Weblab not registered: " + weblabName);
            }
            return new IMobileWeblab() {
                @Override
                public String getTreatmentAssignment() {
                    return treatment;
                }

                @Override
                public void recordTrigger() {
                }
            };
        }

        @Override
        public synchronized boolean update() {
            if (mSessionId == null || mMarketplaceId == null) {
                return false;
            }
            for (String weblab : mTreatments.keySet()) {
                String assigned = SERVICE_TREATMENTS.get(weblab);
                if (assigned != null) {
                    mTreatments.put(weblab, assigned);
                }
            }
            mUpdated = true;
            return true;
        }

        @Override
        public String getDirectedId() {
            return mDirectedId;
        }

        @Override
        public void setDirectedId(String directedId) {
            mDirectedId = directedId;
        }

        @Override
        public String getSessionId() {
            return mSessionId;
        }

        @Override
        public void setSessionId(String sessionId) {
            mSessionId = sessionId;
        }

        @Override
        public String getMarketplaceId() {
            return mMarketplaceId;
        }

        @Override
        public void setMarketplaceId(String marketplaceId) {
            mMarketplaceId = marketplaceId;
        }

        @Override
        public void setSessionAndMarketplaceId(String sessionId, String marketplaceId) {
            mSessionId = sessionId;
            mMarketplaceId = marketplaceId;
        }
    }
}
