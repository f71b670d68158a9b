package com.amazon.avod.media.ads.internal;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.platform.Handlers;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * Fades a black transition view in and out when switching between ads and content.
 */
public class AdTransitioner
{
    /**
     * Animation used when transitioning out.
     */
    private final Animation mTransitionOutAnimation;

    /**
     * Animation used when transitioning in.
     */
    private final Animation mTransitionInAnimation;

    /**
     * Executor on which the transition completion callbacks are run.
     */
    private final ExecutorService mExecutor;

    /**
     * Parent view that contains the transition view. Can be {@code null}.
     */
    private ViewGroup mParentViewGroup;

    /**
     * Transition view used by this class to do transitions.
     */
    private final View mTransitionView;

    /**
     * The UI handler used to touch UI elements.
     */
    private final Handler mUiHandler;

    /**
     * Creates an instance of this manager.
     *
     * @param context context used for creating the transition view. Must not be {@code null}.
     * @param executor The executor on which transition completion callbacks are run.
     */
    public AdTransitioner(final Context context, final ExecutorService executor)
    {
        // The fade from opaque to clear becomes the transition in, revealing the player. The fade
        // from clear to opaque becomes the transition out, covering it.
        this(Handlers.getUIHandler(), new View(context), executor, createAlphaAnimation(1.0f, 0.0f, new AccelerateInterpolator()),
                createAlphaAnimation(0.0f, 1.0f, new DecelerateInterpolator()));
    }

    /**
     * Creates an instance of this manager with all of its dependencies supplied directly.
     */
    AdTransitioner(final Handler uiHandler, final View transitionView, final ExecutorService executor, final Animation transitionInAnimation,
                   final Animation transitionOutAnimation)
    {
        // Each animation is a single instance, reused for every transition in its direction.
        mUiHandler = uiHandler;
        mTransitionView = transitionView;
        mExecutor = executor;
        mTransitionOutAnimation = transitionOutAnimation;
        mTransitionInAnimation = transitionInAnimation;
    }

    /**
     * Initializes the manager by adding the transition view to the given parent.
     * <p>
     * If the manager is already initialized, then it must be terminated via {@link #terminate()} first.
     *
     * @param parentViewGroup specify parent view group to which to add the transition view. Must not be {@code null}.
     */
    public void initialize(final ViewGroup parentViewGroup)
    {
        // Throws IllegalStateException on a second call until terminate clears the parent.
        Preconditions.checkState(mParentViewGroup == null, "Initialize may only be called once.");
        // The parent is recorded on the caller's thread, but the view is only added once the
        // posted runnable runs on the UI thread.
        mParentViewGroup = Preconditions.checkNotNull(parentViewGroup);

        mUiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Starts GONE so the black view neither draws nor takes part in layout until a
                // transition begins.
                mTransitionView.setVisibility(View.GONE);
                mTransitionView.setBackgroundColor(Color.rgb(0, 0, 0));

                final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);

                // This makes sure that the transition view is at the bottom of view group.
                parentViewGroup.addView(mTransitionView, 0, layoutParams);
            }
        });
    }

    /**
     * Terminates the manager by removing the transition view from its parent.
     */
    public void terminate()
    {
        // Copy locally so the field can be cleared before the removal runs
        final ViewGroup parentViewGroup = mParentViewGroup;
        // Clearing first lets initialize be called again at once. A second terminate finds null
        // and posts nothing.
        mParentViewGroup = null;

        if (parentViewGroup != null)
        {
            mUiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    parentViewGroup.removeView(mTransitionView);
                }
            });
        }
    }

    /**
     * Gets the executor that this transition manager is using, which is the one specified in the constructor.
     *
     * @return The executor that this transition manager is using.
     */
    @Nonnull
    public ExecutorService getExecutor()
    {
        return mExecutor;
    }

    /**
     * Transitions out of player.
     *
     * @param duration length of time to spend working through the transition with the transition view and running transition action. Must not be
     *                 {@code null}.
     * @param completionAction logic to perform once the transition is complete
     */
    public void transitionOut(final TimeSpan duration, final Runnable completionAction)
    {
        // Ends with the black view opaque over the content, because fillAfter keeps the final
        // alpha and the view is not hidden.
        startTransition(mTransitionOutAnimation, duration, completionAction, false);
    }

    /**
     * Transitions into the resumed player.
     *
     * @param duration length of time to spend working through the transition with the transition view and running transition action. Must not be
     *                 {@code null}.
     * @param completionAction logic to perform once the transition is complete.
     */
    public void transitionIn(final TimeSpan duration, final Runnable completionAction)
    {
        // Passes true so the black view is set GONE once it has faded out.
        startTransition(mTransitionInAnimation, duration, completionAction, true);
    }

    /**
     * Creates an alpha animation.
     *
     * @param fromAlpha Initial Alpha.
     * @param toAlpha Final Alpha.
     * @param interpolator The interpolator. Will not be {@code null}.
     * @return Animation object. Will not be {@code null}.
     */
    private static AlphaAnimation createAlphaAnimation(final float fromAlpha, final float toAlpha, final Interpolator interpolator)
    {
        final AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
        alphaAnimation.setInterpolator(interpolator);

        // When the animation is complete, the view remains in the last state.
        alphaAnimation.setFillEnabled(true);
        alphaAnimation.setFillAfter(true);
        return alphaAnimation;
    }

    /**
     * Starts a transition.
     *
     * @param transitionAnimationBase base transition animation. Must not be {@code null}.
     * @param transitionDurationTimeSpan the amount of time the transition should run for
     * @param completionCallback Callback to invoke after transition is complete, can be {@code null}.
     * @param isTransitioningIntoPlayer {@code true} to hide the transition view once the transition is complete, {@code false} otherwise.
     */
    private void startTransition(final Animation transitionAnimationBase, final TimeSpan transitionDurationTimeSpan,
                                 final Runnable completionCallback, final boolean isTransitioningIntoPlayer)
    {
        // All view work is posted to the UI thread, so this may be called from any thread and
        // returns before the animation starts.
        mUiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                transitionAnimationBase.setAnimationListener(
                        new TransitionAnimationListener(completionCallback, isTransitioningIntoPlayer));
                // The same Animation instance serves every transition in one direction, so each
                // start replaces its listener and duration. The duration is the TimeSpan in whole
                // milliseconds, for example 500 ms gives 500.
                transitionAnimationBase.setDuration(transitionDurationTimeSpan.getTotalMilliseconds());

                // Keep the view invisible until the animation starts so that it does not flash in.
                if (mTransitionView.getVisibility() == View.GONE)
                {
                    mTransitionView.setVisibility(View.INVISIBLE);
                }
                mTransitionView.startAnimation(transitionAnimationBase);
            }
        });
    }

    /**
     * Animation listener that shows the transition view, optionally hides it at the end, and runs the completion callback.
     */
    class TransitionAnimationListener implements Animation.AnimationListener
    {
        /**
         * Completion callback to perform once the transition is complete. Can be {@code null}.
         */
        private final Runnable mCompletionCallback;

        /**
         * Whether or not to hide the transition view once the transition is completed.
         */
        private final boolean mHideTransitionView;

        /**
         * Creates a new transition listener callback that will not hide the transition view once completed. The callback method is run on an executor.
         *
         * @param completionCallback Callback to execute when transition is complete, can be {@code null}.
         */
        public TransitionAnimationListener(final Runnable completionCallback)
        {
            this(completionCallback, false);
        }

        /**
         * Creates a new transition listener callback.
         *
         * @param completionCallback Callback to execute when transition is complete, can be {@code null}.
         * @param hideTransitionView whether or not to hide the transition view once the transition is completed.
         */
        public TransitionAnimationListener(final Runnable completionCallback, final boolean hideTransitionView)
        {
            mCompletionCallback = completionCallback;
            mHideTransitionView = hideTransitionView;
        }

        @Override
        public void onAnimationEnd(final Animation animation)
        {
            // Only transitions into the player hide the view; after a transition out it stays
            // visible and opaque.
            if (mHideTransitionView)
            {
                mTransitionView.setVisibility(View.GONE);
            }

            if (mCompletionCallback != null)
            {
                // Animation callbacks arrive on the UI thread; the completion is handed to the
                // executor so it runs off that thread.
                mExecutor.submit(mCompletionCallback);
            }
        }

        @Override
        public void onAnimationRepeat(final Animation animation)
        {
        }

        @Override
        public void onAnimationStart(final Animation animation)
        {
            // The view becomes VISIBLE only once the animation starts, the counterpart of the
            // INVISIBLE step in startTransition.
            mTransitionView.setVisibility(View.VISIBLE);

        }
    }
}
