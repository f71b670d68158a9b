/*
 * Loads the download status of single file media files from a JSON file once and answers lookups
 * from an immutable map of file name to MediaFileStatus. The map is never reread, so changes to
 * the file after loading are not seen. A missing file, or one with no mediaFiles object, gives an
 * empty status rather than an error.
 */
package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link DownloadContentStatus} kept as a JSON file:
 * {"mediaFiles": {"audio-2.part": {"bitrate": 128000, "fileSizeBytes": 1000}}}.
 */
public final class JsonDownloadContentStatus implements DownloadContentStatus {
    private static final String MEDIA_FILES_KEY = "mediaFiles";
    /**
     * One mapper shared by every load, since fromFileOrNew is static.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final ImmutableMap<String, MediaFileStatus> mMediaFiles;

    private JsonDownloadContentStatus(@Nonnull final Map<String, MediaFileStatus> mediaFiles) {
        // The copy cannot be changed later; Guava's copyOf throws NullPointerException on a null
        // key or value, so a JSON entry whose value is null fails here.
        mMediaFiles = ImmutableMap.copyOf(mediaFiles);
    }

    /**
     * Reads the status file at the given path; a missing file gives a status with no media files.
     * @throws IOException the file exists but cannot be read or parsed.
     */
    @Nonnull
    public static JsonDownloadContentStatus fromFileOrNew(@Nonnull final String filePath) throws IOException {
        Preconditions.checkNotNull(filePath, "filePath");
        final File file = new File(filePath);
        // A file not written yet counts as nothing downloaded, so callers need no separate
        // existence check.
        if (!file.exists()) {
            return new JsonDownloadContentStatus(ImmutableMap.<String, MediaFileStatus>of());
        }
        final JsonNode root = OBJECT_MAPPER.readTree(file);
        // A null root, or a root with no mediaFiles key, also gives an empty status.
        final JsonNode mediaFiles = root == null ? null : root.get(MEDIA_FILES_KEY);
        // An explicit JSON null for mediaFiles is handled like a missing key.
        if (mediaFiles == null || mediaFiles.isNull()) {
            return new JsonDownloadContentStatus(ImmutableMap.<String, MediaFileStatus>of());
        }
        // The TypeReference keeps the map's value type, so each entry is built through
        // MediaFileStatus's JsonCreator; unknown or malformed fields surface as an IOException
        // from Jackson.
        final Map<String, MediaFileStatus> statuses =
                OBJECT_MAPPER.readerFor(new TypeReference<Map<String, MediaFileStatus>>() {}).readValue(mediaFiles);
        return new JsonDownloadContentStatus(statuses);
    }

    @Nullable
    @Override
    public MediaFileStatus getMediaFileStatus(@Nonnull final String fileName) {
        // Lookup is by exact file name; a name with no entry gives null.
        return mMediaFiles.get(fileName);
    }
}
