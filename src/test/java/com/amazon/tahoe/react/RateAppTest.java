/*
 * Checks two store prompts. The rate-app manager asks for a rating only after enough child screens
 * have been shown, sends the parent to the app's store page when they agree, and asks no more
 * after that. The Google Play module reports that an installed Chrome with an old version needs an
 * update and opens its store page. Activities are built with Robolectric, and the dialogs and
 * started intents are read through its shadows.
 */
package com.amazon.tahoe.react;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.amazon.tahoe.react.modules.GooglePlayBridge;
import com.amazon.tahoe.react.yjreader.YJReaderWebViewActivity;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.amazon.tahoe.react.StartTestSupport.app;
import static com.amazon.tahoe.react.StartTestSupport.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StartTestSupport.Runner.class)
public class RateAppTest {

    @Test
    public void asksParentsToRateAfterEnoughChildUseOnlyUntilRated() {
        Activity activity = Robolectric.buildActivity(FreeTimeReactActivity.class).setup().get();
        RateAppManager rateApp = app().getRateAppManager();
        rateApp.requestAppRate(activity);
        // Only the launcher screen has been shown so far, so no dialog appears yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Each time a listed child screen shows counts as child use: after the launcher, an
        // interstitial and the reader make the third, and the prompt is due.
        Robolectric.buildActivity(FreeTimeReactInterstitialActivity.class).setup();
        WritableNativeMap book = new WritableNativeMap();
        book.putString("asin", "B00BOOK");
        // Opening the reader through navigation shows the third child screen counted toward the
        // prompt.
        ScreenTestSupport.open("YJReader", book, YJReaderWebViewActivity.class);
        rateApp.requestAppRate(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping the positive button agrees to rate; idling the main looper runs the posted work
        // that starts the store intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals("market://details?id=com.amazon.tahoe.freetime", store.getDataString());
        // Resetting the shadow clears the latest dialog, so the null below shows that no new
        // prompt appeared after rating.
        ShadowAlertDialog.reset();
        rateApp.requestAppRate(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void offersAWebViewUpdateWhenTheInstalledOneIsTooOld() {
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        // Chrome at version 50.0.2661 is installed in the shadow package manager; the module must
        // report that this version needs an update.
        chrome.versionName = "50.0.2661";
        chrome.applicationInfo = new ApplicationInfo();
        chrome.applicationInfo.packageName = chrome.packageName;
        shadowOf(app().getPackageManager()).installPackage(chrome);
        GooglePlayBridge bridge = module(GooglePlayBridge.class);

        PromiseImpl shouldUpdate = new PromiseImpl();
        bridge.shouldUpdateWebView(shouldUpdate);
        // updateWebView opens the store page of the installed Chrome package, as the last
        // assertion checks.
        bridge.updateWebView();

        assertEquals(true, shouldUpdate.getValue());
        assertEquals("market://details?id=com.android.chrome", shadowOf(app()).getNextStartedActivity().getDataString());
    }
}
