/*
 * Provides parental controls for when none apply: it reports no restrictions provider, PIN off and
 * no action as controlled, so callers gate nothing.
 */
package com.amazon.avod.contentrestriction.impl;

import android.app.Activity;

import com.amazon.avod.contentrestriction.ParentalControls;
import com.amazon.avod.contentrestriction.RestrictedActionType;

public class NoParentalControls extends ParentalControls {

    @Override
    public boolean hasRestrictionsProvider() {
        return false;
    }

    @Override
    public boolean isPinOn() {
        return false;
    }

    /**
     * Launches nothing and returns at once.
     */
    @Override
    public void startActivity(Activity fromActivity, RestrictedActionType action) {
    }

    @Override
    public boolean isParentalControlled(RestrictedActionType restrictedAction) {
        return false;
    }
}
