// Stand-in for the AWS mobile SDK's KinesisRecorder (an AAR, so not on the class path): saves
// records per stream as files in its directory, and submits them to the endpoint named by the
// setting KinesisRecorder.setEndpoint (POST <endpoint>/<stream>, one record per request, deleted
// once accepted). With no endpoint set, submitting fails and the records stay.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class KinesisRecorder {
    private static final long DISK_BYTE_LIMIT = 5L * 1024 * 1024;
    private static volatile String sEndpoint;

    private final File mDirectory;
    private final Regions mRegion;
    private final AWSCredentialsProvider mCredentialsProvider;
    private final OkHttpClient mClient = new OkHttpClient();
    private long mSequence;

    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        mDirectory = directory;
        mRegion = region;
        mCredentialsProvider = credentialsProvider;
    }

    /** The base URL records are submitted to; null leaves submitting off. */
    public static void setEndpoint(String endpoint) {
        sEndpoint = endpoint;
    }

    public synchronized void saveRecord(byte[] data, String streamName) {
        if (getDiskBytesUsed() + data.length > getDiskByteLimit()) {
            throw new AmazonClientException("Disk byte limit reached");
        }
        File stream = new File(mDirectory, streamName);
        stream.mkdirs();
        try {
            Files.write(new File(stream, String.format("%020d-%06d", System.currentTimeMillis(), mSequence++)).toPath(), data);
        } catch (IOException e) {
            throw new AmazonClientException("Could not save record", e);
        }
    }

    public synchronized void submitAllRecords() {
        String endpoint = sEndpoint;
        if (endpoint == null) {
            throw new AmazonClientException("No Kinesis endpoint set");
        }
        // Only the access key id goes out, as a plain header, whereas the SDK's recorder signs its
        // Kinesis requests (AWS Signature V4) with the full credentials.
        String credentials = mCredentialsProvider != null
                ? mCredentialsProvider.getCredentials().getAWSAccessKeyId() : "";
        File[] streams = mDirectory.listFiles(File::isDirectory);
        for (File stream : streams == null ? new File[0] : streams) {
            File[] records = stream.listFiles();
            if (records == null) {
                continue;
            }
            Arrays.sort(records);
            // Each record is sent in its own POST, whereas the SDK's recorder batches saved
            // records into Kinesis PutRecords calls.
            for (File record : records) {
                try {
                    Request request = new Request.Builder()
                            .url(endpoint + "/" + stream.getName())
                            .header("X-Region", mRegion.getName())
                            .header("X-Credentials", credentials)
                            .post(RequestBody.create(MediaType.get("application/octet-stream"),
                                    Files.readAllBytes(record.toPath())))
                            .build();
                    try (Response response = mClient.newCall(request).execute()) {
                        if (!response.isSuccessful()) {
                            throw new AmazonClientException("Submit failed: HTTP " + response.code());
                        }
                    }
                } catch (IOException e) {
                    throw new AmazonClientException("Submit failed", e);
                }
                record.delete();
            }
        }
    }

    public synchronized void deleteAllRecords() {
        File[] streams = mDirectory.listFiles(File::isDirectory);
        for (File stream : streams == null ? new File[0] : streams) {
            File[] records = stream.listFiles();
            for (File record : records == null ? new File[0] : records) {
                record.delete();
            }
        }
    }

    public long getDiskByteLimit() {
        return DISK_BYTE_LIMIT;
    }

    public synchronized long getDiskBytesUsed() {
        long used = 0;
        File[] streams = mDirectory.listFiles(File::isDirectory);
        for (File stream : streams == null ? new File[0] : streams) {
            File[] records = stream.listFiles();
            for (File record : records == null ? new File[0] : records) {
                used += record.length();
            }
        }
        return used;
    }
}
