/*
 * Drives the AmazonAccountManagerBridge React module directly, passing PromiseImpl objects and
 * reading what each call settled with. The first test runs on a device with no registered account.
 * The second registers a parent and a child account through StartTestSupport before the module is
 * created. It then goes through the primary-account, marketplace, current-account and child calls,
 * and ends by checking that the child is no longer registered with MAPAccountManager.
 */
package com.amazon.tahoe.react;

import com.amazon.tahoe.react.modules.AmazonAccountManagerBridge;
import com.facebook.react.bridge.PromiseImpl;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.amazon.tahoe.react.StartTestSupport.CHILD;
import static com.amazon.tahoe.react.StartTestSupport.PARENT;
import static com.amazon.tahoe.react.StartTestSupport.module;
import static com.amazon.tahoe.react.StartTestSupport.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(StartTestSupport.Runner.class)
public class AccountModuleTest {

    @Test
    public void signedOutDeviceHasNoAccountAndNoToken() {
        AmazonAccountManagerBridge accounts = module(AmazonAccountManagerBridge.class);
        PromiseImpl authenticated = new PromiseImpl();
        accounts.isAuthenticated(authenticated);
        PromiseImpl token = new PromiseImpl();
        accounts.getAccessToken(token);

        assertEquals(false, authenticated.getValue());
        assertTrue(token.isRejected());
    }

    @Test
    public void primaryAccountTokensMarketplaceAndChildren() {
        // Both accounts are registered before module() creates the bridge, PARENT with a second
        // argument and CHILD with null.
        register(PARENT, "secret");
        register(CHILD, null);
        AmazonAccountManagerBridge accounts = module(AmazonAccountManagerBridge.class);

        PromiseImpl primary = new PromiseImpl();
        accounts.getPrimaryAccount(primary);
        PromiseImpl token = new PromiseImpl();
        accounts.getPrimaryAccountAccessToken(token);
        // Calls whose outcome is only checked through a later getter get an inline promise that is
        // never read.
        accounts.updatePfm("A1F83G8C2ARO7P", new PromiseImpl());
        PromiseImpl pfm = new PromiseImpl();
        accounts.getPfm(pfm);
        accounts.setCurrentAccount(CHILD, new PromiseImpl());
        PromiseImpl primarySet = new PromiseImpl();
        accounts.isPrimaryAccountSet(primarySet);
        accounts.setLastActiveChild(CHILD, new PromiseImpl());
        PromiseImpl removed = new PromiseImpl();
        accounts.removeChild(CHILD, removed);
        PromiseImpl lastChild = new PromiseImpl();
        accounts.getLastActiveChild(lastChild);

        assertEquals(PARENT, primary.getValue());
        assertNotNull(token.getValue());
        assertEquals("A1F83G8C2ARO7P", pfm.getValue());
        // isPrimaryAccountSet is asked after the current account was switched to CHILD, and is
        // expected to settle with false.
        assertEquals(false, primarySet.getValue());
        assertEquals(true, removed.getValue());
        // setLastActiveChild ran before removeChild, and afterwards the last active child reads as
        // an empty string, so removing the child also clears that record.
        assertEquals("", lastChild.getValue());
        // Checks the removal at the account manager itself, not only through the bridge's promise.
        assertFalse(new com.amazon.identity.auth.device.api.MAPAccountManager(StartTestSupport.app()).isAccountRegistered(CHILD));
    }
}
