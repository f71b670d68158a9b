/*
 * Keeps the latest video track list from the Sye player, sorted by ascending bitrate, together
 * with the current track and the codec name and aspect ratio of the first track. Every field is
 * written and read under one lock, so listener callbacks and getters on other threads do not
 * interleave partway through an update.
 */
package com.amazon.avod.playback.sye.listeners;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.playerListeners.IVideoTrackListener;
import com.valvovik.sye.syeClient.video.ISyeVideoTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class VideoTracksHolder implements IVideoTrackListener {

    private List<ISyeVideoTrack> mSortedVideoTracks;
    private ISyeVideoTrack mCurrentVideoTrack;
    private float mAspectRatio = -1;
    private String mCodec = "unknown";
    private Object mMutex = new Object();

    @Override
    public void onVideoTracks(List<? extends ISyeVideoTrack> syeVideoTrackList) {
        // A null list throws NullPointerException; an empty list keeps the previous values.
        Preconditions.checkNotNull(syeVideoTrackList, "syeVideoTrackList");
        if (syeVideoTrackList.isEmpty()) {
            DLog.warnf("syeVideoTrackList is empty. Ignore the call");
            return;
        }
        synchronized (mMutex) {
            // Aspect ratio and codec come from the first track in the list as given, before
            // sorting; for example, 1920x1080 gives about 1.778, and a zero height gives -1, the
            // same value as before any list arrives.
            ISyeVideoTrack videoTrack = syeVideoTrackList.get(0);
            int height = videoTrack.getHeight();
            int width = videoTrack.getWidth();
            if (height == 0) {
                mAspectRatio = -1;
            }
            else {
                mAspectRatio = (float)width / height;
            }
            mCodec = videoTrack.getCodecName();
            // A copy is sorted, leaving the caller's list unchanged; getSortedVideoTracks returns
            // this internal list itself, and null until the first non-empty update.
            mSortedVideoTracks = new ArrayList<>(syeVideoTrackList);
            Collections.sort(mSortedVideoTracks, new Comparator<ISyeVideoTrack>() {
                @Override
                public int compare(ISyeVideoTrack lhs, ISyeVideoTrack rhs) {
                    return lhs.getBitrate() - rhs.getBitrate();
                }
            });
        }
    }

    @Override
    public void onVideoTrackChange(ISyeVideoTrack prevVideoTrack, ISyeVideoTrack currentVideoTrack) {
        synchronized (mMutex) {
            mCurrentVideoTrack = currentVideoTrack;
        }
    }

    public float getAspectRatio() {
        synchronized (mMutex) {
            return mAspectRatio;
        }
    }

    @Nonnull
    public String getCodecName() {
        synchronized (mMutex) {
            return mCodec;
        }
    }

    @Nullable
    public ISyeVideoTrack getCurrentVideoTrack() {
        synchronized (mMutex) {
            return mCurrentVideoTrack;
        }
    }

    @Nullable
    public List<ISyeVideoTrack> getSortedVideoTracks() {
        synchronized (mMutex) {
            return mSortedVideoTracks;
        }
    }
}
