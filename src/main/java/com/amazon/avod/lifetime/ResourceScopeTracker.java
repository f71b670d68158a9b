package com.amazon.avod.lifetime;

import com.amazon.avod.threading.UIThreadUtils;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Preconditions;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A helper class that allows for tracking the lifetime of a specific resource to be sure that it is
 * properly freed when it is no longer needed.
 * 
 */
public class ResourceScopeTracker {
    
    /**
     * Keyed by reference identity, not equals(), so two equal but distinct resources are tracked
     * separately. Acquiring the same instance twice keeps a single entry, and one release then
     * clears it.
     */
    private final Map<Object, ResourceInfo> mResources = new IdentityHashMap<Object, ResourceInfo>();
    /**
     * Volatile because finalize() reads it on the finalizer thread without taking mLock.
     */
    private volatile boolean mIsShutdown = false;
    private final Object mLock = new Object();
    private final Object mObject;
    
    /**
     * Instantiate a tracker for a specific object or context. An object could be a class encapsulating 
     * ownership of resources or a Fragment, for example.
     */
    public ResourceScopeTracker(@Nonnull final Object object) {
        mObject = Preconditions.checkNotNull(object, "object");
    }
    
    /**
     * Informs the tracker instance that a resource has been acquired.
     * 
     * @param resource The resource object to track.
     */
    public void acquire(@Nonnull final Object resource) {
        Preconditions.checkNotNull(resource, "resource");
        synchronized (mLock) {
            // Use after shutdown is only checked weakly, while a second shutdown() below always
            // throws.
            Preconditions2.checkStateWeakly(!mIsShutdown, 
                "Cannot acquire resource %s (%s) after shutdown for context (%s)", 
                resource.getClass().getSimpleName(), resource.toString(), mObject.getClass().getSimpleName());
            // The ResourceInfo captures the acquiring stack trace now, so a later leak report can
            // point at its origin.
            mResources.put(resource, new ResourceInfo(resource));
        }
    }
    
    /**
     * Informs the tracker instance that a resource has been released.
     * 
     * @param resource The resource object to track.
     */
    public void release(@Nonnull final Object resource) {
        Preconditions.checkNotNull(resource, "resource");
        synchronized (mLock) {
            Preconditions2.checkStateWeakly(!mIsShutdown, 
                "Cannot release resource %s (%s) after shutdown for context (%s)", 
                resource.getClass().getSimpleName(), resource.toString(), mObject.getClass().getSimpleName());
            // remove() returns null for a resource that was never acquired or was already
            // released, so either case trips this check.
            Preconditions2.checkStateWeakly(mResources.remove(resource) != null, 
                                            "Release called for a resource which is not live (%s)", resource);
        }
    }
    
    /**
     * Instructs the resource tracker instance that it should now shutdown and 
     * report any outstanding resources that were not properly released.
     * <p>
     * This method should be called directly from the tracked object's release method, or an analogous
     * resource scope expiration flow.
     */
    public void shutdown() {
        // Holding mLock makes shutdown atomic with acquire/release, so no resource can be added
        // while leaks are being reported.
        synchronized (mLock) {
            Preconditions.checkState(!mIsShutdown, "Duplicate call to shutdown resource tracker for context (%s)", mObject.getClass().getSimpleName());

            mIsShutdown = true;
            
            // Every resource still in the map is a leak. Entries are not removed here, and each
            // one produces its own report.
            for (final ResourceInfo resourceInfo : mResources.values()) {
                final Throwable cause = resourceInfo.mResourceAllocationSite;
                /* FIXME find a way to hide this text or improve usability. Currently the user needs to look past this message into the stack trace. */
                String messageString = String.format("Resources were acquired but never released (%s)", resourceInfo.toString());
                if (cause != null) {
                    messageString += "\nSee the cause of this exception for the origin of the leak";
                }
                
                // With a cause, the exception's cause carries the stack trace of the acquire()
                // call that leaked.
                final Throwable leoResourceLeakError = cause != null ? 
                    new LeakedResourceException(messageString, cause) :
                    new LeakedResourceException(messageString);
                
                Throwables2.propagateIfWeakMode("ResourceLeak", leoResourceLeakError);
            }

        }
    }
    
    /**
     * Reports the missing shutdown instead of throwing, because an exception thrown from a
     * finalizer is discarded by the runtime.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            /*
             * If this fails, it is very strongly encouraged to call shutdown() within the context of 
             * whatever method has ownership of the resources being tracked (generally a release method 
             * or similarly named cleanup callback).
             */
            Preconditions.checkState(mIsShutdown, "Resource tracker was not shutdown prior to GC for context (%s)", mObject.getClass().getSimpleName());
        } catch (final RuntimeException leaseShutdownRuntimeException) {
            UIThreadUtils.reportException(leaseShutdownRuntimeException);
        } finally {
            super.finalize();
        }
    }

    /**
     * Inner (non-static) class because it reads the outer mObject to name the owning context.
     */
    private final class ResourceInfo {
        private final Object mResource;
        private final Throwable mResourceAllocationSite;
        
        private ResourceInfo(@Nonnull final Object resource) {
            mResource = Preconditions.checkNotNull(resource, "resource");
            final String infoMessage = String.format("Stack trace where resource was acquired for object (%s)", mObject.getClass().getSimpleName());
            // Created but never thrown. It exists only to record the stack at acquire time.
            mResourceAllocationSite = new Throwable(infoMessage);
        }
        
        @Override
        public String toString() {
            return String.format("%s (%s)", mResource.getClass().getSimpleName(), mResource.toString());
        }
    }
    
    private static final class LeakedResourceException extends RuntimeException {
        private static final long serialVersionUID = -5682019227773227717L;

        LeakedResourceException(final String messageString, final Throwable cause) {
            super(messageString, cause);
        }
        
        LeakedResourceException(final String messageString) {
            super(messageString);
        }
    }
}
