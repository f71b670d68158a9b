/*
 * Reports the device's display state to a media event queue as display events, covering screen
 * size, player size, HDMI audio connection and windowing mode. The reporter registers itself as a
 * broadcast receiver for HDMI audio plug broadcasts in initialize and unregisters in terminate.
 * Each broadcast updates the connected flag and queues a new event, while produce queues one on
 * demand using the last known flag. Every event reads the default display's metrics, takes the
 * player size from the playback view in PlaybackDisplayContext when one can be reached, and picks
 * the mode from the activity held there. The nested builder assembles an immutable event whose
 * size values reject negatives.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class AloysiusDisplayReporter extends BroadcastReceiver implements MediaEventProducer, MediaEventReporter {

    // The android.intent action is used below API level 21, the android.media action from API level 21 on.
    private static final String HDMI_AUDIO_PLUG_INTENT = "android.intent.action.HDMI_AUDIO_PLUG";
    private static final String HDMI_AUDIO_PLUG_MEDIA = "android.media.action.HDMI_AUDIO_PLUG";
    /**
     * Guards only registration and unregistration; onReceive and produce run without taking it.
     */
    private final Object mMutex = new Object();
    private final MediaEventQueue mMediaEventQueue;
    private final Context mContext;
    private final WindowManager mWindowManager;
    private final PlaybackDisplayContext mPlaybackDisplayContext;
    /**
     * False until the first broadcast arrives, so events produced before any plug broadcast report
     * the display as not connected.
     */
    private boolean mIsConnected;
    /**
     * Set after registration and never cleared here, so terminate unregisters whenever initialize
     * has run.
     */
    private boolean mIsInitialized;

    public AloysiusDisplayReporter(@Nonnull final MediaEventQueue mediaEventQueue, @Nonnull final Context context) {
        mMediaEventQueue = checkNotNull(mediaEventQueue, "mediaEventQueue");
        mContext = checkNotNull(context, "context");
        // Looked up once and reused by every event to read the default display's metrics.
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Shared context that this reporter only reads, for the current playback view and
        // activity.
        mPlaybackDisplayContext = PlaybackDisplayContext.getInstance();
    }

    @Override
    public void initialize() {
        synchronized (mMutex) {
            // LOLLIPOP is API level 21, so devices below it listen for the android.intent action
            // and all others for the android.media one.
            final String intentName = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                    ? HDMI_AUDIO_PLUG_INTENT : HDMI_AUDIO_PLUG_MEDIA;
            final IntentFilter intentFilter = new IntentFilter(intentName);
            // From here on onReceive runs for each matching broadcast until terminate unregisters
            // the receiver.
            mContext.registerReceiver(this, intentFilter);
            mIsInitialized = true;
        }
    }

    @Override
    public void terminate() {
        synchronized (mMutex) {
            // Skips unregistering when initialize never ran, since Android throws
            // IllegalArgumentException when unregistering a receiver that was never registered.
            if (mIsInitialized) {
                mContext.unregisterReceiver(this);
            }
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A "state" extra of 1 means plugged in; 0, any other value, or the -1 default used when
        // the extra is absent all count as disconnected.
        mIsConnected = intent.getIntExtra("state", -1) == 1;
        addEventToQueue();
    }

    @Override
    public void produce() {
        // Reuses the connected flag from the last broadcast rather than querying the HDMI state
        // again.
        addEventToQueue();
    }

    private void addEventToQueue() {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // For a 1920 by 1080 display this is 2,073,600, passed below as both the total and the
        // visible count, so the whole screen is always reported as visible.
        final int pixelsTotal = displayMetrics.widthPixels * displayMetrics.heightPixels;

        final DisplayMediaEvent.Builder builder = new DisplayMediaEvent.Builder()
                .connected(mIsConnected)
                .display(displayMetrics.widthPixels, displayMetrics.heightPixels)
                .visible(pixelsTotal, pixelsTotal);

        // Treats a missing holder and a holder whose get returns null alike, and both lead to the
        // display-size fallback below.
        final View playbackView = mPlaybackDisplayContext.getPlaybackView() != null
                ? mPlaybackDisplayContext.getPlaybackView().get() : null;
        if (playbackView != null) {
            builder.player(playbackView.getWidth(), playbackView.getHeight());
        } else {
            // Without a playback view the player is reported at the full display size, for example
            // 1920 by 1080.
            builder.player(displayMetrics.widthPixels, displayMetrics.heightPixels);
        }

        final Activity activity = mPlaybackDisplayContext.getActivity() != null
                ? mPlaybackDisplayContext.getActivity().get() : null;
        // Picture-in-picture is tested first because Android also reports picture-in-picture
        // activities as being in multi-window mode; the API checks are needed because
        // isInPictureInPictureMode needs API 26 and isInMultiWindowMode needs API 24.
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isInPictureInPictureMode()) {
            builder.mode(DisplayMediaEvent.Mode.PictureInPicture);
        } else if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode()) {
            builder.mode(DisplayMediaEvent.Mode.Embedded);
        } else {
            // Used when no activity is available or it is in neither windowed mode.
            builder.mode(DisplayMediaEvent.Mode.Fullscreen);
        }

        mMediaEventQueue.add(builder.build());
    }

    /**
     * Immutable snapshot of the display state, copied from a Builder at construction.
     */
    static class DisplayMediaEvent implements MediaEvent {
        private final boolean mConnected;
        @Nonnull
        private final DisplayInfo mDisplay;
        @Nonnull
        private final DisplayInfo mPlayer;
        @Nullable
        private final Visible mVisible;
        private final Mode mMode;

        /**
         * Fields the builder never set stay null or false; addEventToQueue sets all of them before
         * building.
         */
        private DisplayMediaEvent(@Nonnull final Builder builder) {
            checkNotNull(builder, "builder");
            mConnected = builder.mConnected;
            mDisplay = builder.mDisplay;
            mPlayer = builder.mPlayer;
            mVisible = builder.mVisible;
            mMode = builder.mMode;
        }

        public boolean isConnected() {
            return mConnected;
        }

        @Nonnull
        public DisplayInfo getDisplay() {
            return mDisplay;
        }

        @Nonnull
        public DisplayInfo getPlayer() {
            return mPlayer;
        }

        @Nullable
        public Visible getVisible() {
            return mVisible;
        }

        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Display;
        }

        @Nonnull
        public Mode getMode() {
            return mMode;
        }

        static enum Mode {
            Fullscreen,
            Embedded,
            PictureInPicture,
        }

        /**
         * Each setter replaces any earlier value, and the size setters construct value objects
         * that throw IllegalArgumentException on a negative argument.
         */
        private static class Builder {
            private boolean mConnected;
            private AloysiusDisplayReporter.DisplayMediaEvent.DisplayInfo mDisplay;
            private AloysiusDisplayReporter.DisplayMediaEvent.DisplayInfo mPlayer;
            private AloysiusDisplayReporter.DisplayMediaEvent.Visible mVisible;
            private AloysiusDisplayReporter.DisplayMediaEvent.Mode mMode;

            public Builder connected(final boolean connected) {
                mConnected = connected;
                return this;
            }

            public Builder display(@Nonnegative final int width, @Nonnegative final int height) {
                mDisplay = new DisplayInfo(width, height);
                return this;
            }

            public Builder player(@Nonnegative final int width, @Nonnegative final int height) {
                mPlayer = new AloysiusDisplayReporter.DisplayMediaEvent.DisplayInfo(width, height);
                return this;
            }

            public Builder visible(@Nonnegative final int pixelsTotal, @Nonnegative final int pixelsVisible) {
                mVisible = new AloysiusDisplayReporter.DisplayMediaEvent.Visible(pixelsTotal, pixelsVisible);
                return this;
            }

            public Builder mode(@Nonnull final Mode mode) {
                mMode = checkNotNull(mode, "mode");
                return this;
            }

            @Nonnull
            public MediaEvent build() {
                return new DisplayMediaEvent(this);
            }
        }

        /**
         * Width and height pair in pixels, checked at construction to be zero or more.
         */
        static class DisplayInfo {
            private final int mWidth;
            private final int mHeight;

            private DisplayInfo(@Nonnegative final int width, @Nonnegative final int height) {
                checkArgument(width >= 0, "width must be non negative");
                checkArgument(height >= 0, "height must be non negative");
                mWidth = width;
                mHeight = height;
            }

            @Nonnegative
            public int getWidth() {
                return mWidth;
            }

            @Nonnegative
            public int getHeight() {
                return mHeight;
            }
        }

        /**
         * Total and visible pixel counts, both checked at construction to be zero or more.
         */
        static class Visible {
            private final int mPixelsTotal;
            private final int mPixelsVisible;

            private Visible(@Nonnegative final int pixelsTotal, @Nonnegative final int pixelsVisible) {
                checkArgument(pixelsTotal >= 0, "pixelsTotal must be non negative");
                checkArgument(pixelsVisible >= 0, "pixelsVisible must be non negative");
                mPixelsTotal = pixelsTotal;
                mPixelsVisible = pixelsVisible;
            }

            @Nonnegative
            public int getPixelsTotal() {
                return mPixelsTotal;
            }

            @Nonnegative
            public int getPixelsVisible() {
                return mPixelsVisible;
            }
        }
    }
}
