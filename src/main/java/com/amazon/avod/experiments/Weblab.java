package com.amazon.avod.experiments;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A weblab.
 */
@Deprecated
public class Weblab implements Experiment {
    private final String mName;
    private final State mState;
    private final String mTreatment;
    private final Optional<Long> mLastUpdateTime;
    /**
     * Volatile so that setStale on one thread is seen by isStale on another. It is the only
     * mutable field and is never reset.
     */
    private volatile boolean mIsStale;

    /**
     * Constructs a new Weblab instance.
     *
     * @param name the name of the weblab
     * @param state the state of the weblab
     * @param treatment the treatment being used
     * @param lastUpdateTime UTC timestamp for when the weblab was last updated, if any
     */
    public Weblab(@Nonnull final String name,
                  @Nonnull final State state,
                  @Nonnull final String treatment,
                  @Nonnull final Optional<Long> lastUpdateTime) {
        mName = Preconditions.checkNotNull(name, "name");
        mState = Preconditions.checkNotNull(state, "state");
        mTreatment =  Preconditions.checkNotNull(treatment, "treatment");
        mLastUpdateTime =  Preconditions.checkNotNull(lastUpdateTime, "lastUpdateTime");
        mIsStale = false;
        // Only an unsynced weblab can not have a last sync time
        if (mState == State.UNSYNCED) {
            // Breaking this pairing throws IllegalStateException from the constructor, so
            // getTimeSinceSync can rely on a timestamp for every state except UNSYNCED.
            Preconditions.checkState(!mLastUpdateTime.isPresent(), "unsynced experiment can't have an mtime");
        } else {
            Preconditions.checkState(mLastUpdateTime.isPresent(), "missing mtime");
        }
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public State getState() {
        return mState;
    }

    @Override
    public String getTreatment() {
        return mTreatment;
    }

    @Override
    public long getTimeSinceSync(final TimeUnit timeUnit) {
        // Throws for an UNSYNCED weblab, whose timestamp is absent. The result is negative if the
        // stored time lies ahead of the clock.
        return timeUnit.convert(System.currentTimeMillis() - mLastUpdateTime.get(), TimeUnit.MILLISECONDS);
    }

    /**
     * Tells whether or not the weblab is stale.
     *
     * @return true if stale, otherwise false
     */
    public boolean isStale() {
        return mIsStale;
    }

    /**
     * Marks the weblab as stale.
     */
    public void setStale() {
        mIsStale = true;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", mName)
                .add("state", mState)
                .add("treatment", mTreatment)
                .add("lastupdated", mLastUpdateTime.or(0L))
                .toString();
    }

    @Override
    public int hashCode() {
        // Equality and the hash ignore the update time and the stale flag. The same name, state
        // and treatment synced at two different times therefore count as one entry in a set.
        return Objects.hashCode(mName, mState, mTreatment);
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Weblab)) {
            return false;
        }
        Weblab other = (Weblab) object;
        return Objects.equal(mName, other.mName) &&
                Objects.equal(mState, other.mState) &&
                Objects.equal(mTreatment, other.mTreatment);
    }
}
