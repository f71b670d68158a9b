/*
 * Lists the events sent to the React Native side, each bound to the exact name string used when
 * emitting.
 */
package com.amazon.tahoe.react.utils

enum class ReactEvent(val eventName: String){
    START_OOBE("startOobe"),
    REFRESH_SUBSCRIPTION_STATE("refreshSubscriptionState"),
    PROFILE_SWITCH("profileSwitch"),
    FEATURE_WILL_APPEAR("featureWillAppear"),
    /**
     * Unlike the other names, this one starts with an uppercase letter, and names are sent exactly
     * as written.
     */
    GUIDED_ACCESS_STATUS_CHANGED("GuidedAccessStatusChanged"),
    SAVE_ENTRIES("saveEntries"),
    CONTENT_NEEDS_REFRESH("contentNeedsRefresh"),
    ACTIVE_FEATURE_HEART_BEAT("activeFeatureHeartBeat"),
    ONE_CLICK_SETUP_COMPLETE("oneClickSetupComplete"),
    MANAGE_PROFILE_COMPLETE("manageProfileComplete"),
    ACTIVE_FEATURE_ACTIVE_FEATURE_PING("activeFeatureActiveFeaturePing"),
    WEBLAB_TREATMENT_VALUE_UPDATE("weblabTreatmentValueUpdate")
}
