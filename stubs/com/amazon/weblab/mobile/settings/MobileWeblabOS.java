// Stand-in for the weblab client's MobileWeblabOS (com.amazon.weblab.mobile.settings).
package com.amazon.weblab.mobile.settings;

public enum MobileWeblabOS {
    ANDROID
}
