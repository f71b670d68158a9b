// Stand-in for the weblab client's IMobileWeblabClient (com.amazon.weblab.mobile): the experiments
// of one customer session.
package com.amazon.weblab.mobile;

public interface IMobileWeblabClient {
    IMobileWeblab getWeblab(String weblabName);

    boolean update();

    String getDirectedId();

    void setDirectedId(String directedId);

    String getSessionId();

    void setSessionId(String sessionId);

    String getMarketplaceId();

    void setMarketplaceId(String marketplaceId);

    void setSessionAndMarketplaceId(String sessionId, String marketplaceId);
}
