/*
 * Gson model of the metadata reply. Its getters tell the updater whether to update or roll back,
 * where to download the bundle and certificate, and whether metrics are tracked.
 */
package com.amazon.amazonbundlestoreandroid.Retrofit.Api.GetMetadata;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class GetMetadataResponse {

    @SerializedName("bundleVersion")
    private int bundleVersion;

    @SerializedName("signature")
    private String signature;

    @SerializedName("bundleId")
    private String bundleId;

    @SerializedName("resolvedToSame")
    private boolean resolvedToSame;

    /**
     * The JSON key certUrl fills the field named cert, so getCert returns that URL value.
     */
    @SerializedName("certUrl")
    private String cert;

    @SerializedName("bucket")
    private String bucket;

    @SerializedName("isMandatory")
    private boolean isMandatory;

    @SerializedName("buildVersion")
    private String buildVersion;

    /**
     * Gson builds this class through its implicit no-argument constructor, so a reply without an
     * update key leaves this false.
     */
    @SerializedName("update")
    private boolean update = false;

    @SerializedName("bundleDownloadUrl")
    private String bundleDownloadUrl;

    @SerializedName("rollback")
    private boolean rollback;

    @SerializedName("saveCert")
    private boolean saveCert;

    /**
     * For the same reason, a reply that omits trackMetrics leaves metrics tracking on.
     */
    @SerializedName("trackMetrics")
    private boolean trackMetrics = true;

    /**
     * Boolean fields that are absent from the JSON stay at Java's default of false.
     */
    @SerializedName("isPreviousBundleStable")
    private boolean isPreviousBundleStable;

    public int getBundleVersion() {
        return bundleVersion;
    }

    public void setBundleVersion(int bundleVersion) {
        this.bundleVersion = bundleVersion;
    }

    /**
     * No setter exists for rollback, update, resolvedToSame, isMandatory or
     * isPreviousBundleStable, so only the parsed JSON sets them.
     */
    public boolean isRollback() {
        return rollback;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public boolean isResolvedToSame() {
        return resolvedToSame;
    }

    public String getCert() {
        return cert;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public boolean isUpdate() {
        return update;
    }

    public String getBundleDownloadUrl() {
        return bundleDownloadUrl;
    }

    public boolean shouldSaveCert(){
        return saveCert;
    }

    public void setSaveCert(boolean saveCert) {
        this.saveCert = saveCert;
    }

    public boolean getTrackMetrics() {
        return trackMetrics;
    }

    public void setTrackMetrics(boolean trackMetrics) {
        this.trackMetrics = trackMetrics;
    }

    public boolean isMandatory(){
        return isMandatory;
    }

    public boolean isPreviousBundleStable() {
        return isPreviousBundleStable;
    }

    public String getBuildVersion() {
        // Maps both a missing and an empty buildVersion to "", so callers never get null here.
        return TextUtils.isEmpty(buildVersion) ? "" : buildVersion;
    }
}
