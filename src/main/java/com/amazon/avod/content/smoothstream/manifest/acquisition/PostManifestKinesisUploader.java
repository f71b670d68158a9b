package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.postmanifest.PostManifestKinesisService;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A class that handles uploading PostManifest data to a Kinesis stream
 */
public class PostManifestKinesisUploader implements ManifestUploader {

    /**
     * Uploads each payload in the list as JSON to the manifests kinesis stream.
     * It also triggers the submission of all records currently in its backlog
     */
    @Override
    public void upload(@Nonnull final List<PostManifestPayload> jsonList) {
        // Each payload is queued as a MANIFESTS record. The flush below runs even for an empty
        // list, sending any backlog already queued.
        for (PostManifestPayload postManifest : jsonList) {
            PostManifestKinesisService.getInstance().saveRecord(postManifest.toJSON(), PostManifestKinesisService.PostManifestKinesisStreamType.MANIFESTS);
        }
        PostManifestKinesisService.getInstance().submitAllRecords();
    }
}
