package com.amazon.avod.playbackclient.trickplay;

import android.graphics.BitmapFactory;

import com.amazon.avod.playbackclient.trickplay.download.TrickplayManifest;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The trickplay (seek preview) images of a title, each with the timecode it shows, as the
 * trickplay plugin laid them out on disk.
 */
public class TrickplayIndex {
    private final ImmutableList<TrickplayImage> mImages;

    /**
     * @param images the title's images, in any order
     */
    public TrickplayIndex(@Nonnull final List<TrickplayImage> images) {
        Preconditions.checkNotNull(images, "images");
        mImages = ImmutableList.copyOf(Ordering.natural().onResultOf(TrickplayImage::getTimecodeMillis).sortedCopy(images));
    }

    /**
     * @return the image nearest to the timecode (the earlier one on a tie), or null without images
     */
    @Nullable
    public TrickplayImage findClosestImage(final long timecodeMillis) {
        TrickplayImage closest = null;
        for (final TrickplayImage image : mImages) {
            if (closest == null
                    || Math.abs(image.getTimecodeMillis() - timecodeMillis) < Math.abs(closest.getTimecodeMillis() - timecodeMillis)) {
                closest = image;
            }
        }
        return closest;
    }

    /**
     * @return the path of the image nearest to the timecode, or null without images
     */
    @Nullable
    public String getImageFileForTimecode(final long timecodeMillis) {
        final TrickplayImage image = findClosestImage(timecodeMillis);
        return image == null ? null : image.getFile().getAbsolutePath();
    }

    /**
     * @return the images as a manifest: each file by its timecode, and the size of the first image
     * (0x0 without images or when it can't be read)
     */
    @Nonnull
    public TrickplayManifest getRawManifest() {
        final Map<Long, String> files = new TreeMap<>();
        for (final TrickplayImage image : mImages) {
            files.put(image.getTimecodeMillis(), image.getFile().getAbsolutePath());
        }
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        if (!mImages.isEmpty()) {
            BitmapFactory.decodeFile(mImages.get(0).getFile().getAbsolutePath(), bounds);
        }
        return new TrickplayManifest(files, Math.max(0, bounds.outWidth), Math.max(0, bounds.outHeight));
    }

    /**
     * One preview image: the file and the content time it shows.
     */
    public static class TrickplayImage {
        private final long mTimecodeMillis;
        private final File mFile;

        public TrickplayImage(final long timecodeMillis, @Nonnull final File file) {
            mTimecodeMillis = timecodeMillis;
            mFile = Preconditions.checkNotNull(file, "file");
        }

        public long getTimecodeMillis() {
            return mTimecodeMillis;
        }

        @Nonnull
        public File getFile() {
            return mFile;
        }
    }
}
