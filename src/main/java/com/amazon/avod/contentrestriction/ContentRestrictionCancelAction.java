package com.amazon.avod.contentrestriction;

/*
 * Defines an object that performs an action if and only if the user chooses to cancel the PIN entry for 
 * a purchase, play, or download.
 */
public interface ContentRestrictionCancelAction {
    /**
     * Action to perform if the user cancels PIN entry
     */
    void onCancel();
}
