/*
 * Checks that the screen pinning module locks and unlocks the shown React screen, reports the
 * state through isLocked, and sends a GuidedAccessStatusChanged event to JS on each change.
 */
package com.amazon.tahoe.react;

import com.amazon.tahoe.react.modules.FreeTimeScreenPinningManager;
import com.facebook.react.bridge.PromiseImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.List;

import static com.amazon.tahoe.react.StartTestSupport.module;
import static org.junit.Assert.assertEquals;

@RunWith(StartTestSupport.Runner.class)
public class ScreenPinningTest {

    @Test
    public void lockPinsTheShownScreenAndTellsReact() {
        // A shown activity is set up first, so there is a screen in front for the lock to pin.
        Robolectric.buildActivity(FreeTimeReactActivity.class).setup();
        FreeTimeScreenPinningManager pinning = module(FreeTimeScreenPinningManager.class);
        List<String> events = StartTestSupport.jsEvents();

        pinning.lock();
        PromiseImpl locked = new PromiseImpl();
        pinning.isLocked(locked);
        pinning.unlock();
        PromiseImpl unlocked = new PromiseImpl();
        pinning.isLocked(unlocked);

        assertEquals(true, locked.getValue());
        assertEquals(false, unlocked.getValue());
        // Events are recorded as name=data, so the list shows the lock and then the unlock, in
        // that order.
        assertEquals("[GuidedAccessStatusChanged=true, GuidedAccessStatusChanged=false]", events.toString());
    }
}
