/*
 * Maps the package name of the app that owns a download to a delivery type and to a metric-name
 * prefix for download reports. Both methods test the same package checks in the same order
 * (ReadyNow, Freetime, the app itself, PVVR, example app), and the first match wins. Only the app
 * check goes through the injected AppUidManager instance; the rest are static. An owner that
 * matches none of them raises a weak failure: getDeliveryType also reports a counter and falls
 * back to DOWNLOAD, and getMetricNamePrefix builds a prefix from the package name itself.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.Throwables2;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A helper class that can be used to provide common implementations for generating download reports.
 */
public class DownloadReporterHelper {
    private final AppUidManager mAppUidManager;

    public DownloadReporterHelper(final @Nonnull AppUidManager appUidManager) {
        mAppUidManager = checkNotNull(appUidManager, "appUidManager");
    }

    /**
     * AIV, PVVR and example-app owners all map to DOWNLOAD, so only ReadyNow and Freetime get
     * their own delivery type.
     */
    DeliveryType getDeliveryType(final @Nonnull UserDownload download) {
        checkNotNull(download, "download");
        final String downloadOwningApp = download.getOwningAppPackageName();

        if (AppUidManager.isReadyNowPackage(downloadOwningApp)) {
            return DeliveryType.READYNOW;
        } else if (AppUidManager.isFreetimePackage(downloadOwningApp)) {
            return DeliveryType.FREETIME;
        } else if (mAppUidManager.isAIVPackage(downloadOwningApp)) {
            return DeliveryType.DOWNLOAD;
        } else if (AppUidManager.isPVVRPackage(downloadOwningApp)) {
            return DeliveryType.DOWNLOAD;
        } else if (AppUidManager.isExampleAppPackage(downloadOwningApp)) {
            return DeliveryType.DOWNLOAD;
        }

        // Fail, at least weakly, for an unidentified owner so that the metric name prefix creation below
        // can be updated accordingly.
        Throwables2.propagateIfWeakMode("Download", "Unidentified download owner %s",
                downloadOwningApp);

        // Reaching this point reports a counter, so that we know we need to update this code.
        final String counterName = String.format("UnidentifiedDownloadOwner:%s", downloadOwningApp);
        // The owner is part of the counter name, so each unknown package gets its own counter: an
        // owner of "com.foo" reports "UnidentifiedDownloadOwner:com.foo".
        Profiler.reportCounterMetric(new SimpleCounterMetric(counterName));

        return DeliveryType.DOWNLOAD;
    }

    /**
     * Keep these checks in step with getDeliveryType so that a download's prefix and delivery type
     * describe the same owner.
     */
    public String getMetricNamePrefix(final @Nonnull UserDownload download) {
        checkNotNull(download, "download");
        final String downloadOwningApp = download.getOwningAppPackageName();

        if (AppUidManager.isReadyNowPackage(downloadOwningApp)) {
            return "ReadyNow:";
        } else if (AppUidManager.isFreetimePackage(downloadOwningApp)) {
            return "Freetime:";
        } else if (mAppUidManager.isAIVPackage(downloadOwningApp)) {
            return "AmazonVideo:";
        } else if (AppUidManager.isPVVRPackage(downloadOwningApp)) {
            return "PrimeVideoVR:";
        } else if (AppUidManager.isExampleAppPackage(downloadOwningApp)) {
            return "SdkExample:";
        } else {
            Preconditions2.failWeakly("Unexpected download owner %s", downloadOwningApp);
            // For an unknown owner such as "com.foo", this returns "com.foo:", which keeps the
            // same colon-terminated shape as the fixed prefixes.
            return String.format("%s:", downloadOwningApp);
        }
    }
}
