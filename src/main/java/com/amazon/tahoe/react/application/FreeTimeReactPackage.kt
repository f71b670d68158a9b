/*
 * Supplies React with the native modules for the host; FreeTimeReactNativeHost lists this as its
 * only package. Modules that need app-wide state are given the objects FreeTimeApplication built
 * in onCreate, so native code and JavaScript act on the same navigation, network, metrics, rate
 * app and screen pinning state. Other modules get objects made on the spot, such as a new download
 * manager, GooglePlayUtils or WeblabManager.
 */
package com.amazon.tahoe.react.application

import com.amazon.amazonbundlestoreandroid.ABSNativeModules.AmazonBundleStoreModule
import com.amazon.identity.auth.device.api.MAPAccountManager
import com.amazon.tahoe.react.auth.MultipleAccountManagerFacade
import com.amazon.tahoe.react.modules.AmazonAccountManagerBridge
import com.amazon.tahoe.react.modules.CodeBranchBridge
import com.amazon.tahoe.react.modules.CrashReporter
import com.amazon.tahoe.react.modules.CustomAlertDialog
import com.amazon.tahoe.react.modules.DownloadBridge
import com.amazon.tahoe.react.modules.FileSystemStorage
import com.amazon.tahoe.react.modules.FreeTimeDebugPanelManager
import com.amazon.tahoe.react.modules.FreeTimeDeviceInfo
import com.amazon.tahoe.react.modules.FreeTimeGlobalAttributesStore
import com.amazon.tahoe.react.modules.FreeTimeKeyPerformanceEventTracker
import com.amazon.tahoe.react.modules.FreeTimeMetricsRecorder
import com.amazon.tahoe.react.modules.FreeTimeRateAppManager
import com.amazon.tahoe.react.modules.FreeTimeScreenPinningManager
import com.amazon.tahoe.react.modules.GooglePlayBridge
import com.amazon.tahoe.react.modules.LocalPinStorageManagerBridge
import com.amazon.tahoe.react.modules.LocalizationBridge
import com.amazon.tahoe.react.modules.NavigationBridge
import com.amazon.tahoe.react.modules.NetworkMonitorBridge
import com.amazon.tahoe.react.modules.TestabilityBridge
import com.amazon.tahoe.react.offlineMode.DownloadManager
import com.amazon.tahoe.react.utils.GooglePlayUtils
import com.amazon.tahoe.react.weblab.WeblabManager
import com.amazon.tahoe.react.weblab.WeblabReactManager
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Creates every native module the app's JS calls, joined to the application's shared objects.
 */
class FreeTimeReactPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // The cast assumes that the application context is FreeTimeApplication; with any other
        // application class it would throw a ClassCastException before any module is made.
        val app = reactContext.applicationContext as FreeTimeApplication
        // Each call builds a new set of modules. The account bridge gets its own new
        // MAPAccountManager and facade instead of the application's. The WebView update flag is
        // read once, when the GooglePlayBridge is made.
        return listOf(
                AmazonAccountManagerBridge(reactContext, MAPAccountManager(reactContext), MultipleAccountManagerFacade(reactContext)),
                AmazonBundleStoreModule(reactContext),
                CodeBranchBridge(reactContext, app.testabilityHandler),
                CrashReporter(reactContext),
                CustomAlertDialog(reactContext),
                DownloadBridge(reactContext, DownloadManager(reactContext)),
                FileSystemStorage(reactContext),
                FreeTimeDebugPanelManager(reactContext, app.debugPanelManager),
                FreeTimeDeviceInfo(reactContext),
                FreeTimeGlobalAttributesStore(reactContext),
                FreeTimeKeyPerformanceEventTracker(reactContext),
                FreeTimeMetricsRecorder(reactContext, app.metricsRecorder),
                FreeTimeRateAppManager(reactContext, app.rateAppManager),
                FreeTimeScreenPinningManager(reactContext, app.screenPinningManager),
                GooglePlayBridge(reactContext, GooglePlayUtils(reactContext), app.testabilityHandler.isUpdateWebViewDisabled),
                LocalPinStorageManagerBridge(reactContext),
                LocalizationBridge(reactContext),
                NavigationBridge(reactContext, app.navigationController),
                NetworkMonitorBridge(reactContext, app.networkMonitor),
                TestabilityBridge(reactContext, app.testabilityHandler),
                WeblabReactManager(reactContext, WeblabManager(reactContext, app.accountManager))
        )
    }
}
