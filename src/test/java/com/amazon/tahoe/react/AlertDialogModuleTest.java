/*
 * Opens the launcher activity, asks the CustomAlertDialog module for an alert with positive and
 * negative buttons, and taps the negative one. The promise stays unsettled until the tap and then
 * resolves with the key of the button that was tapped.
 */
package com.amazon.tahoe.react;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.amazon.tahoe.react.modules.CustomAlertDialog;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.amazon.tahoe.react.StartTestSupport.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StartTestSupport.Runner.class)
public class AlertDialogModuleTest {

    @Test
    public void resolvesWithTheTappedButton() {
        Robolectric.buildActivity(FreeTimeReactActivity.class).setup();
        WritableMap buttons = Arguments.createMap();
        buttons.putString("positive", "Keep");
        buttons.putString("negative", "Discard");
        PromiseImpl tapped = new PromiseImpl();

        module(CustomAlertDialog.class).alert("Leave?", "Changes are not saved.", buttons, tapped);
        // The dialog is shown through the main looper, so the looper is idled before the latest
        // dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(tapped.isSettled());
        assertEquals("Changes are not saved.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The looper is idled again so the click's result reaches the promise.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("negative", tapped.getValue());
    }
}
