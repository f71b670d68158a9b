// Stand-in for the AWS mobile SDK's remote configuration (Arcus) sync callback (only an AAR is
// served); see RemoteConfigurationManager.
package com.amazonaws.mobileconnectors.remoteconfiguration;

public interface ConfigurationSyncCallback {
    void onConfigurationModified(Configuration configuration);

    void onConfigurationUnmodified(Configuration configuration);

    void onThrottle(long throttleDelay);

    void onFailure(Exception exception);
}
