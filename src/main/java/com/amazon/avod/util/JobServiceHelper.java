/*
 * Packs a Bundle into a JobInfo's persistable extras and unpacks it again when the job runs, so
 * values can be passed to a job service. createJobInfo encodes the Bundle as one JSON string under
 * a single key and builds a job that may run on any network. createBundle reads that string back
 * from the job parameters and rebuilds a Bundle. The JSON string is the only format shared by both
 * directions, so changes to it must be made on both sides together.
 */
package com.amazon.avod.util;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class for creating JobInfo objects for job services and converting their extras to and from Bundles
 */
public class JobServiceHelper {

    private static final String BUNDLE_KEY = "bundle";

    @Nonnull
    public static JobInfo createJobInfo(@Nonnull final Class jobService, @Nonnull final Context context, @Nonnull final Bundle bundle) {
        Preconditions.checkNotNull(jobService, "jobService");
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(bundle, "bundle");
        final PersistableBundle persistableBundle = createPersistableBundle(bundle);
        // The job id comes from hashing the service's simple name, so each class always gets the
        // same id and two classes with the same simple name get the same id.
        return new JobInfo.Builder(getJobServiceId(jobService.getSimpleName()), new ComponentName(context, jobService))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(persistableBundle)
                .build();
    }

    static PersistableBundle createPersistableBundle(@Nonnull final Bundle bundle) {
        final JSONObject jsonObject = convertBundleToJSONObject(bundle);
        final PersistableBundle persistableBundle = new PersistableBundle();
        persistableBundle.putString(BUNDLE_KEY, jsonObject.toString());
        return persistableBundle;
    }

    private static JSONObject convertBundleToJSONObject(@Nonnull final Bundle bundle) {
        final JSONObject jsonObject = new JSONObject();
        for (final String key : bundle.keySet()) {
            try {
                // JSONObject.wrap turns arrays, collections and maps into JSON forms, and gives
                // null for values it cannot convert.
                jsonObject.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (final JSONException e) {
                // A failing key is skipped and the loop goes on, so the remaining keys are still
                // encoded.
                Preconditions2.failWeakly("Faced a JSONException while creating a JSONObject from bundle %s", bundle);
            }
        }
        return jsonObject;
    }

    @Nullable
    public static Bundle createBundle(@Nonnull final JobParameters params) {
        Preconditions.checkNotNull(params, "params");
        final PersistableBundle persistableBundle = params.getExtras();
        return createBundle(persistableBundle);
    }

    static Bundle createBundle(@Nonnull final PersistableBundle persistableBundle) {
        final String bundleString = persistableBundle.getString(BUNDLE_KEY);
        // Extras that were not built by createPersistableBundle have no such key, so the result is
        // null rather than an empty Bundle.
        if (bundleString == null) {
            return null;
        }
        final Bundle bundle = new Bundle();
        try {
            final JSONObject jsonObject = new JSONObject(bundleString);
            final Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                final String key = iterator.next();
                // For example, an int value is stored in the JSON as a number and comes back as an
                // Integer, so it is dropped here.
                final Object value = jsonObject.get(key);
                // Only String and Boolean values are restored
                if (value instanceof String) {
                    bundle.putString(key, jsonObject.getString(key));
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, jsonObject.getBoolean(key));
                }
            }
        } catch (final JSONException e) {
            // If parsing fails, the keys copied before the failure are kept and that partial
            // Bundle is returned.
            Preconditions2.failWeakly("Faced a JSONException while creating a Bundle from PersistableBundle %s", persistableBundle);
        }
        return bundle;
    }

    static int getJobServiceId(final String simpleName) {
        return Objects.hashCode(simpleName);
    }
}
