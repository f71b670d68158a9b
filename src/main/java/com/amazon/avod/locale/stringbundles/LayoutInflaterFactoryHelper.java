package com.amazon.avod.locale.stringbundles;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.ReflectionUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Sets the application's {@link LayoutInflater.Factory2} on the {@link LayoutInflater} of an {@link Activity} through reflection.
 */
public class LayoutInflaterFactoryHelper {

    /**
     * Resets the singleton
     */
    public static void resetInstance() {
        // The new instance has a fresh latch, so initialize must be called again before
        // setLayoutInflaterFactory can be used on it.
        SingletonHolder.sInstance = new LayoutInflaterFactoryHelper();
    }

    /**
     * @return the {@link LayoutInflaterFactoryHelper} singleton
     */
    public static LayoutInflaterFactoryHelper getInstance() {
        return SingletonHolder.sInstance;
    }

    // Guards use of the helper until the factory supplier has been set.
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    private Supplier<LayoutInflater.Factory2> mLayoutInflaterFactorySupplier;

    /**
     * Sets the {@link Supplier} for the {@link LayoutInflater.Factory2} that will be invoked through the reflection liturgy.
     *
     * @param layoutInflaterFactorySupplier The supplier of the collaborator.
     */
    public void initialize(@Nonnull final Supplier<LayoutInflater.Factory2> layoutInflaterFactorySupplier) {
        // Initialization may run only once per instance; a second call is rejected by the latch.
        mInitializationLatch.checkNotStarted();

        // The supplier is assigned between start and complete, so setLayoutInflaterFactory cannot
        // pass its latch check before the supplier is set.
        mInitializationLatch.start(1, TimeUnit.SECONDS);

        mLayoutInflaterFactorySupplier = Preconditions.checkNotNull(layoutInflaterFactorySupplier, "layoutInflaterFactorySupplier");

        mInitializationLatch.complete();
    }

    /**
     * Attempt using reflection to set the {@link LayoutInflater.Factory2} into the {@link LayoutInflater} of the provided {@link Activity}.
     *
     * @param activity The {@link Activity} to have the {@link LayoutInflater.Factory2} set
     *
     * @return True if the operation succeeded.  False otherwise, and an error has been logged.
     */
    public boolean setLayoutInflaterFactory(@Nonnull final Activity activity) {
        mInitializationLatch.checkInitialized();

        Preconditions.checkNotNull(activity, "activity");

        // The supplied factory must also implement InitializableInflaterFactory. The cast and
        // initialize run outside the try, so a failure there is thrown to the caller instead of
        // returning false.
        final LayoutInflater.Factory2 layoutInflaterFactory = mLayoutInflaterFactorySupplier.get();
        ((InitializableInflaterFactory)layoutInflaterFactory).initialize(activity);
        try {
            // Only RuntimeExceptions from looking up or writing the private mFactory2 field are
            // caught; they are logged and reported as false.
            final LayoutInflater layoutInflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ReflectionUtils.FieldWrapper<LayoutInflater.Factory2> factoryField
                    = new ReflectionUtils.FieldWrapper<>(LayoutInflater.class, layoutInflator, "mFactory2");
            factoryField.set(layoutInflaterFactory);
        } catch (RuntimeException e) {
            DLog.errorf("Could not set custom inflator factory!! String overrides and font overrides will not work for a subset of views: %s", e);
            return false;
        }
        return true;
    }

    /**
     * Allows collaborators to initialize using the provided {@link Activity}, before {@link LayoutInflater.Factory2#onCreateView(View, String, Context,
     * AttributeSet)} has been called.
     */
    public interface InitializableInflaterFactory {
        /**
         * Allows collaborators to initialize using the provided {@link Activity}, before {@link LayoutInflater.Factory2#onCreateView(View, String, Context,
         * AttributeSet)} has been called.
         *
         * @param activity The {@link Activity} to intialize using.
         */
        void initialize(Activity activity);
    }

    private static class SingletonHolder {
        /**
         * Volatile so that an instance swapped in by resetInstance is seen by threads calling
         * getInstance.
         */
        private static volatile LayoutInflaterFactoryHelper sInstance = new LayoutInflaterFactoryHelper();
    }
}
