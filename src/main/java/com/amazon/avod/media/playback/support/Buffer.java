package com.amazon.avod.media.playback.support;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Represents the state of a buffer. The capacities are null when they are not set.
 */
public class Buffer {
    private final Type mType;
    private final long mTimeAvailable;
    /**
     * Boxed, so null can mean the capacity is unset.
     */
    private final Long mTimeCapacity;
    private final long mBytesAvailable;
    private final Long mBytesCapacity;

    /**
     * No validation happens here. If type() was never called, mType stays null.
     */
    private Buffer(Builder builder) {
        mType = builder.mType;
        mTimeAvailable = builder.mTimeAvailable;
        mTimeCapacity = builder.mTimeCapacity;
        mBytesAvailable = builder.mBytesAvailable;
        mBytesCapacity = builder.mBytesCapacity;
    }

    /**
     * Returns the type of the buffer, audio or video.
     * @return The buffer type.
     */
    @Nonnull
    public Type getType() {
        return mType;
    }

    /**
     * Returns the buffered time available.
     * @return An amount of time.
     */
    public long getTimeAvailable() {
        return mTimeAvailable;
    }

    /**
     * Returns the buffered time capacity.
     * @return An amount of time, or null if not set.
     */
    public Long getTimeCapacity() {
        return mTimeCapacity;
    }

    /**
     * Returns the buffered bytes available.
     * @return An amount of bytes available.
     */
    public long getBytesAvailable() {
        return mBytesAvailable;
    }

    /**
     * Returns the buffered byte capacity.
     * @return An amount of bytes, or null if not set.
     */
    public Long getBytesCapacity() {
        return mBytesCapacity;
    }

    public enum Type {
        Video, Audio
    }

    public enum Position {
        /**
         * Position from the beginning of the buffer.
         */
        Front,
        /**
         * Position from the end of the buffer.
         */
        Back
    }

    public static class Builder {
        private Type mType;
        /**
         * The available amounts default to 0 when never set.
         */
        private long mTimeAvailable;
        private Long mTimeCapacity;
        private long mBytesAvailable;
        private Long mBytesCapacity;

        public Builder type(@Nonnull Type type) {
            mType = Preconditions.checkNotNull(type, "buffer type");
            return this;
        }

        public Builder timeAvailable(@Nonnegative long timeAvailable) {
            // Negative values throw IllegalArgumentException.
            Preconditions.checkArgument(timeAvailable >= 0, "timeAvailable must be non negative");
            mTimeAvailable = timeAvailable;
            return this;
        }

        public Builder timeCapacity(@Nonnegative long timeCapacity) {
            Preconditions.checkArgument(timeCapacity >= 0, "timeCapacity must be non negative");
            // Zero is stored as null, so a zero capacity and an unset one cannot be told apart.
            mTimeCapacity = timeCapacity == 0 ? null : timeCapacity;
            return this;
        }

        public Builder bytesAvailable(@Nonnegative long bytesAvailable) {
            Preconditions.checkArgument(bytesAvailable >= 0, "bytesAvailable must be non negative");
            mBytesAvailable = bytesAvailable;
            return this;
        }

        public Builder bytesCapacity(@Nonnegative long bytesCapacity) {
            Preconditions.checkArgument(bytesCapacity >= 0, "bytesCapacity must be non negative");
            // Same as the time capacity: zero becomes null.
            mBytesCapacity = bytesCapacity == 0 ? null : bytesCapacity;
            return this;
        }

        public Buffer build() {
            return new Buffer(this);
        }
    }

}
