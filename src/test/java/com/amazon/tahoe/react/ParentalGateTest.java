/*
 * Checks the two gates that stand in front of parent-only actions. A child navigating to Settings
 * is shown a password dialog. A wrong answer starts no feature, while the parent's password starts
 * Settings, makes the parent the current account and sends a profileSwitch event to JS. The local
 * PIN module verifies PINs through promises, and the confirm-PIN dialog locks PIN use after three
 * wrong entries. Dialogs are answered by answer, which types into the latest alert dialog and taps
 * its positive button.
 */
package com.amazon.tahoe.react;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.amazon.tahoe.react.modules.LocalPinStorageManagerBridge;
import com.facebook.react.bridge.PromiseImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static com.amazon.tahoe.react.StartTestSupport.CHILD;
import static com.amazon.tahoe.react.StartTestSupport.PARENT;
import static com.amazon.tahoe.react.StartTestSupport.app;
import static com.amazon.tahoe.react.StartTestSupport.module;
import static com.amazon.tahoe.react.StartTestSupport.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StartTestSupport.Runner.class)
public class ParentalGateTest {

    @Test
    public void protectedFeatureOpensOnlyAfterTheParentPassword() {
        // Only the parent gets a password; the child is registered with none.
        register(PARENT, "parent-password");
        register(CHILD, null);
        app().getAccountManager().setCurrentAccount(CHILD);
        // Events are recorded from this point on, so the list holds only those caused by the two
        // navigations below.
        List<String> events = StartTestSupport.jsEvents();
        Activity child = Robolectric.buildActivity(FreeTimeReactActivity.class).setup().get();

        app().getNavigationController().navigate(child, "Settings", null);
        answer("wrong");
        // nextStartedFeature drains every started intent, so nothing left over from the failed
        // attempt can be mistaken for the result of the second one.
        assertEquals(null, nextStartedFeature(child));

        app().getNavigationController().navigate(child, "Settings", null);
        answer("parent-password");
        Intent started = nextStartedFeature(child);
        assertEquals("Settings", started.getStringExtra("featureName"));
        assertEquals(PARENT, app().getAccountManager().getAccount());
        // The event list is the failure message, so a failure shows every event sent. Entries are
        // recorded as name=data, hence profileSwitch with null data.
        assertTrue(events.toString(), events.contains("profileSwitch=null"));
    }

    @Test
    public void localPinLocksAfterThreeMisses() {
        LocalPinStorageManagerBridge pins = module(LocalPinStorageManagerBridge.class);
        // verifyPin answers through the promise: true for the stored PIN and false for any other.
        pins.updateStoredPin("1234");
        PromiseImpl right = new PromiseImpl();
        pins.verifyPin("1234", right);
        PromiseImpl wrong = new PromiseImpl();
        pins.verifyPin("4321", wrong);
        assertEquals(true, right.getValue());
        assertEquals(false, wrong.getValue());

        Activity activity = Robolectric.buildActivity(FreeTimeReactActivity.class).setup().get();
        List<AuthenticationResult> results = new ArrayList<>();
        // Each of the three wrong tries uses a fresh dialog. The lock is checked before each
        // answer, so it must stay off until the third miss and be on only after it.
        for (int i = 0; i < 3; i++) {
            LocalPinStorageManager.INSTANCE.showConfirmPinAlert(activity, result -> {
                results.add(result);
                // The callback is a Kotlin function type, so the Java lambda has to return Unit
                // explicitly.
                return kotlin.Unit.INSTANCE;
            });
            assertFalse(LocalPinStorageManager.INSTANCE.isPinUsageLocked(app()));
            answer("0000");
        }

        assertEquals(3, results.size());
        // Index 2 holds the result of the third attempt, the one that triggers the lock.
        assertEquals(AuthenticationResult.WRONG_PASSWORD, results.get(2));
        assertTrue(LocalPinStorageManager.INSTANCE.isPinUsageLocked(app()));
    }

    /** Types into the dialog's field and taps OK. */
    private static void answer(String text) {
        // The latest dialog is the one shown by the last action. Idling the main looper after the
        // click runs the work it posts, so its effects are visible as soon as this returns.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = findEditText((ViewGroup) shadowOf(dialog).getView());
        field.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches only the direct children of the dialog's view; a field nested deeper is not found
     * and ends in the AssertionError.
     */
    private static EditText findEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof EditText) {
                return (EditText) group.getChildAt(i);
            }
        }
        throw new AssertionError("no text field in the dialog");
    }

    /**
     * Skips started intents without a featureName extra and returns the first one that has it, or
     * null once none are left.
     */
    private static Intent nextStartedFeature(Activity activity) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.hasExtra("featureName")) {
                return intent;
            }
        }
        return null;
    }
}
