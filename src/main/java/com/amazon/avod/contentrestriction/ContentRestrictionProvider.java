package com.amazon.avod.contentrestriction;

import java.util.concurrent.Executor;

import javax.annotation.Nonnull;

/**
 * Supplies a ContentRestrictionPolicy for each of download, playback and purchase, and builds the
 * state machine that applies a chosen policy to one context. The listener passed to
 * provideContentRestrictionStateMachine is called on the executor passed with it, not necessarily
 * on the thread that starts the machine.
 */
public interface ContentRestrictionProvider {

    /**
     * Get the policy this provider returns for downloading
     */
    ContentRestrictionPolicy provideDownloadPolicy();
    /** Get the policy this provider returns for playing **/
    ContentRestrictionPolicy providePlaybackPolicy();
    /** Get the policy this provider returns for purchasing **/
    ContentRestrictionPolicy providePurchasePolicy();

    /**
     * Build a ContentRestrictionStateMachine for the given policy
     *
     * @param policy Contains instructions for the checks the state machine should perform.
     * @param pinCheckContext Contextual information for the restricted action or event being performed.
     * @param onPinCheckListener Callbacks for handling success or failures in pin check.
     * @param callbackExecutor The executor on which the listener callbacks will be called on.
     */
    ContentRestrictionStateMachine provideContentRestrictionStateMachine(@Nonnull ContentRestrictionPolicy policy,
                                                                         @Nonnull ContentRestrictionContext pinCheckContext,
                                                                         @Nonnull ContentRestrictionStateMachine.OnPinCheckListener onPinCheckListener,
                                                                         @Nonnull Executor callbackExecutor);

    /**
     * An indicator if current provider is the Echo provider
     */
    boolean isEchoDevice();

    /**
     * Predicate for whether this restrictedActionType requires a device password check for this environment
     */
    boolean requiresDevicePinEntry(@Nonnull final RestrictedActionType restrictedActionType);
}
