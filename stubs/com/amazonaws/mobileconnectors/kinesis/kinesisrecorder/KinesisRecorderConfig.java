// Stand-in for the AWS mobile SDK's KinesisRecorderConfig (an AAR, so not on the class path): the
// recorders' settings; only the on-disk storage limit is used (see KinesisFirehoseRecorder).
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

public class KinesisRecorderConfig {
    private long mMaxStorageSize = 5L * 1024 * 1024;

    public KinesisRecorderConfig withMaxStorageSize(long maxStorageSize) {
        mMaxStorageSize = maxStorageSize;
        return this;
    }

    public long getMaxStorageSize() {
        return mMaxStorageSize;
    }
}
