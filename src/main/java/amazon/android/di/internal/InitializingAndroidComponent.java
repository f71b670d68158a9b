package amazon.android.di.internal;

/**
 * An Android component (application, activity, service) whose dependency injection and
 * initialization is run by a {@link DependencyInjectingInitializer}. The three background steps
 * run in order on the initializer's thread; {@link #onInitializationComplete()} runs after them.
 */
public interface InitializingAndroidComponent {

    /**
     * Runs in the background before injection.
     */
    void preInjectionInitializeInBackground();

    /**
     * Performs the injection of this component, in the background.
     */
    void injectInBackground();

    /**
     * Runs in the background after injection (and, for components other than the application,
     * after the application has initialized).
     */
    void postInjectionInitializeInBackground();

    /**
     * Called once injection and initialization have completed.
     */
    void onInitializationComplete();

    /**
     * @return true if this component may be initialized synchronously on the caller's thread once
     * the application has initialized.
     */
    boolean canSupportSynchronousInitialization();
}
