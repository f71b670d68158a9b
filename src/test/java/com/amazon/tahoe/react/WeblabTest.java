/*
 * Checks that the weblab manager reports the weblab's treatment to React through
 * weblabTreatmentValueUpdate events. It reports false before any account exists, and true once an
 * account and marketplace are set and the service treatment is T1.
 */
package com.amazon.tahoe.react;

import com.amazon.tahoe.react.utils.Pfm;
import com.amazon.tahoe.react.weblab.WeblabReactManager;
import com.amazon.weblab.mobile.MobileWeblabClientFactory;
import com.facebook.react.bridge.PromiseImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import static com.amazon.tahoe.react.StartTestSupport.PARENT;
import static com.amazon.tahoe.react.StartTestSupport.module;
import static com.amazon.tahoe.react.StartTestSupport.register;
import static org.junit.Assert.assertEquals;

@RunWith(StartTestSupport.Runner.class)
public class WeblabTest {

    @After
    public void tearDown() {
        // The service treatment is static factory state, so it is cleared here to keep it out of
        // the tests that follow.
        MobileWeblabClientFactory.setServiceTreatment("TAHOE_309328", null);
    }

    @Test
    public void treatmentT1TurnsTheWeblabOnForReact() {
        WeblabReactManager weblabs = module(WeblabReactManager.class);
        List<String> events = StartTestSupport.jsEvents();
        // This first report comes before any account or treatment exists, so it must be false.
        weblabs.getWeblabTreatmentValues();

        register(PARENT, null);
        Pfm.update(Pfm.US.getId());
        MobileWeblabClientFactory.setServiceTreatment("TAHOE_309328", "T1");
        // The manager refreshes the treatment from the service only when updateWeblabs is called.
        weblabs.updateWeblabs(new PromiseImpl());
        weblabs.getWeblabTreatmentValues();

        assertEquals("weblabTreatmentValueUpdate={rothkoVideoPlayer=false}", events.get(0));
        assertEquals("weblabTreatmentValueUpdate={rothkoVideoPlayer=true}", events.get(1));
    }
}
