// Stand-in for the AWS mobile SDK's KinesisFirehoseRecorder (an AAR, so not on the class path):
// works as the KinesisRecorder stand-in does (records saved per delivery stream in its directory,
// submitted to the endpoint set by KinesisRecorder.setEndpoint as POST <endpoint>/<stream>), with
// string records and the storage limit of its KinesisRecorderConfig.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class KinesisFirehoseRecorder extends KinesisRecorder {
    private final KinesisRecorderConfig mConfig;

    public KinesisFirehoseRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider,
            KinesisRecorderConfig config) {
        super(directory, region, credentialsProvider);
        mConfig = config;
    }

    public void saveRecord(String data, String streamName) {
        saveRecord(data.getBytes(StandardCharsets.UTF_8), streamName);
    }

    @Override
    public long getDiskByteLimit() {
        return mConfig.getMaxStorageSize();
    }
}
