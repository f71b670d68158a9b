// Stand-in for the weblab client's MobileWeblabServiceEndpoint (com.amazon.weblab.mobile.settings).
package com.amazon.weblab.mobile.settings;

public enum MobileWeblabServiceEndpoint {
    PROD
}
