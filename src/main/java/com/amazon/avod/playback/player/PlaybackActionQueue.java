/*
 * Buffers playback actions in a thread-safe deque that producers append to the tail or push to the
 * head. A consumer either polls without blocking with getNextAction, which collapses runs of
 * same-typed actions, or blocks in waitForNextAction until something arrives. waitForNextAction
 * puts the action it took back at the head, so a later getNextAction still returns it.
 */
package com.amazon.avod.playback.player;

import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A thread-safe store for {@link Action}s.
 */
public class PlaybackActionQueue {

    private final BlockingDeque<Action> mActionsQueue = new LinkedBlockingDeque<Action>();

    public void enqueueAction(@Nonnull final Action newAction) {
        Preconditions.checkNotNull(newAction, "newAction");

        DLog.logf("Enqueue action: %s", newAction.getActionType());

        this.mActionsQueue.add(newAction);
    }

    public void enqueueActionToHead(@Nonnull final Action newAction) {
        Preconditions.checkNotNull(newAction, "newAction");

        DLog.logf("Enqueue action to the head: %s", newAction.getActionType());

        this.mActionsQueue.addFirst(newAction);
    }

    @Nullable
    public Action getNextAction() {
        // Keeps only the last of consecutive same-typed actions, with types compared by ==. For
        // example, a queue of A, A, B logs and drops the first A, returns the second A and leaves
        // B queued. An empty queue returns null.
        Action polledAction = mActionsQueue.poll();
        while (polledAction != null) {
            Action nextAction = mActionsQueue.peek();
            if (nextAction != null && nextAction.getActionType() == polledAction.getActionType()) {
                DLog.logf("Skipping action due to duplication: %s", polledAction.getActionType());
                polledAction = mActionsQueue.poll();
            } else {
                break;
            }
        }

        return polledAction;
    }

    public void waitForNextAction() {
        try {
            Action nextAction = mActionsQueue.takeFirst();
            // Put back at the head so waiting does not consume the action.
            mActionsQueue.addFirst(nextAction);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that takeFirst cleared, so the caller's thread can still
            // see the interruption.
            Thread.currentThread().interrupt();
            DLog.exceptionf(e);
        }
    }
}
