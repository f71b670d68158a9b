package com.amazon.avod.clickstream.ui;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.amazon.avod.clickstream.DeviceOrientation;
import com.amazon.avod.clickstream.logger.ClickstreamLogger;
import com.amazon.avod.clickstream.logger.event.ClickstreamEventLogger;
import com.amazon.avod.session.SessionManager;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

/**
 * Provides convenience methods for clickstream logging from the UI.
 * It is important to call {@code initialize(Context)} before invoking this class.
 */
public class ClickstreamUILogger {
    private final InitializationLatch mInitLatch = new InitializationLatch(this);

    private ClickstreamLogger mClickstreamLogger;
    private Display mDisplay;
    private SessionManager mSessionManager;

    /** Initialize the clickstream UI Logger with a particular application context. */
    public void initialize(final Context context) {
        // The latch starts before setup and completes only after every field is set. If the
        // display check throws, it never completes and newEvent calls fail its check.
        mInitLatch.start(30L, TimeUnit.SECONDS);
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Preconditions.checkArgument(display != null, "Couldn't access valid display object");
        mDisplay = display;
        mSessionManager = SessionManager.getInstance();
        mClickstreamLogger = new ClickstreamEventLogger();
        mInitLatch.complete();
    }

    /** Create a new UI event / builder instance. */
    public ClickstreamDataUIBuilder newEvent() {
        mInitLatch.checkInitialized();
        // Orientation and session id are captured when the event is created, not when it is
        // reported.
        return new ClickstreamDataUIBuilder(mClickstreamLogger)
                .withDeviceOrientation(getCurrentDeviceOrientation())
                .withSessionId(mSessionManager.getSessionId());
    }

    private DeviceOrientation getCurrentDeviceOrientation() {
        // Compares the current display size on each call; a square display counts as vertical.
        return (mDisplay.getWidth() > mDisplay.getHeight()) ?
                DeviceOrientation.HORIZONTAL : DeviceOrientation.VERTICAL;
    }
}
