/*
 * Exercises native screens opened the way the app opens them, through ScreenTestSupport.open. The
 * interstitial settings screen keeps a stack of features. popOrPushToFeature pushes one, updating
 * the title and the save button, and back pops to the previous feature, whether or not it had
 * params. The progress screen is started with a SHOW_PROGRESS action and finishes on close. The
 * no-network dialog shown over a WelcomeScreen feature offers only a try-again button.
 */
package com.amazon.tahoe.react;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static com.amazon.tahoe.react.ScreenTestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The interstitial settings stack, the progress screen and the no-network dialog. */
@RunWith(StartTestSupport.Runner.class)
public class SettingsStackScreenTest {

    @Test
    public void settingsStackPushesAndPopsFeatures() {
        WritableNativeMap params = new WritableNativeMap();
        // With presentationStyle InterstitialSettings, navigation opens the settings stack screen,
        // which open asserts. The title fills the navigation bar.
        params.putString("presentationStyle", "InterstitialSettings");
        params.putString("title", "Settings");
        FreeTimeReactInterstitialSettingsActivity screen =
                open("Settings", params, FreeTimeReactInterstitialSettingsActivity.class);
        TextView title = screen.findViewById(R.id.navigation_title);
        assertEquals("Settings", title.getText().toString());

        WritableNativeMap child = new WritableNativeMap();
        child.putString("title", "Edit child");
        screen.popOrPushToFeature("EditChild", child);
        // The main looper is idled so posted work from the push runs before the checks.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("EditChild", screen.getFeatureName());
        // The save button is visible for EditChild and gone again after back, so its visibility
        // follows the feature on top of the stack.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.save_button).getVisibility());

        screen.onBackPressed();
        assertEquals("Settings", title.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.save_button).getVisibility());
        // The content view still has children after popping, so the Settings feature's view is
        // shown again.
        assertTrue(((ViewGroup) screen.findViewById(R.id.feature_content)).getChildCount() > 0);
    }

    @Test
    public void backReturnsToAFeatureOpenedWithoutParams() {
        WritableNativeMap params = new WritableNativeMap();
        params.putString("presentationStyle", "InterstitialSettings");
        FreeTimeReactInterstitialSettingsActivity screen =
                open("Settings", params, FreeTimeReactInterstitialSettingsActivity.class);
        // Two features are pushed with null params; back must land on ChildSettings, not Settings,
        // so the stack keeps entries that had no params.
        screen.popOrPushToFeature("ChildSettings", null);
        screen.popOrPushToFeature("EditChild", null);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        screen.onBackPressed();
        assertEquals("ChildSettings", screen.getFeatureName());
    }

    @Test
    public void progressScreenShowsAndCloses() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The progress screen is started from the host, so its intent is read from the host's
        // shadow and used to build the activity.
        ProgressActivity.Companion.show(host);
        Intent shown = shadowOf(host).getNextStartedActivity();
        assertEquals("com.amazon.tahoe.action.SHOW_PROGRESS", shown.getAction());
        ProgressActivity progress = Robolectric.buildActivity(ProgressActivity.class, shown).setup().get();

        // close is called on the companion with no reference to the activity, yet the screen that
        // was shown ends up finishing.
        ProgressActivity.Companion.close();

        assertTrue(progress.isFinishing());
    }

    @Test
    public void noNetworkDialogOffersTryAgainOnAStartOobeFeature() {
        Activity host = Robolectric.buildActivity(WelcomeHost.class).setup().get();
        // The dialog uses the tag "fragment_alert"; executePendingTransactions adds it at once, so
        // the latest dialog below is this one.
        NoNetworkDialogFragment.Companion.newInstance().show(host.getFragmentManager(), "fragment_alert");
        host.getFragmentManager().executePendingTransactions();

        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.try_again),
                dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button is hidden, leaving try again as the only choice.
        assertEquals(View.GONE, dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    /** A screen showing the welcome feature, a failure on which restarts the setup. */
    public static class WelcomeHost extends Activity implements Feature {
        @Override
        public String getFeatureName() {
            return "WelcomeScreen";
        }
    }
}
