/*
 * Reports whether the media system came up, sending each outcome to three sinks: the playback
 * event reporter, a Profiler counter and a QA log. On failure, reportLoadError sends a fixed error
 * subtype and message along with the exception text. On success, reportLoadMetric joins the
 * renderer scheme class names into one string and builds a JSON note of device, playback-support
 * and display details. It then reports that string and note as one metric. The display metrics and
 * configuration captured at construction are read only when that note is built.
 */
package com.amazon.avod.media.playback.reporting;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.PlaybackSupportInfo;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for operational metrics reporting
 */
public class MediaSystemLoadReporter {
  private final PlaybackEventReporter mEventReporter;
  private final DisplayMetrics mDisplayMetrics;
  private final Configuration mConfiguration;

  /**
   * Short JSON keys for the note built in getNoteField; renaming any of them changes the field
   * names that consumers of the note see.
   */
  private static final String CLIENT_ATTRIBUTES = "cltAttr";
  private static final String CORE_FREQUENCY = "freq";
  private static final String FINGERPRINT = "fp";
  private static final String HARDWARE = "hw";
  private static final String HIGHEST_SUSTAINABLE_BITRATE = "maxBit";
  private static final String MEDIA_SYSTEM_INITIALIZATION_FAILED = "Failed to initialize Media System.";
  private static final String MEDIA_SYSTEM_INITIALIZATION_METRIC_NAME = "AppLoad";
  private static final String MEDIA_SYSTEM_INITIALIZATION_ERROR_SUBTYPE = "MediaSystemInitializationError";
  private static final String MEDIA_SYSTEM_LOAD_FAILURE_COUNTER_NAME = "MediaSystem-LoadFailure";
  /**
   * This is only a prefix; reportLoadMetric appends the scheme string, so each distinct scheme
   * combination gets its own counter.
   */
  private static final String MEDIA_SYSTEM_LOAD_SUCCESS_COUNTER_NAME = "MediaSystem-LoadSuccess";
  private static final String NEON_SUPPORT = "neon";
  private static final String NUMBER_OF_CORES = "cores";
  private static final String HARDWARE_ACCELERATED = "hwAcc";
  private static final String PLAYBACK_SUPPORTED = "supp";
  private static final String PLAYBACK_SUSTAINABLE = "sust";
  private static final String PLAYBACK_INFO = "pbkInfo";
  private static final String SCREEN_DPI = "dpi";
  private static final String FONT_MULTIPLIER = "font";
  private static final String RESOLUTION_CHAIN = "resPath";

  /**
   * @param pageName A name for the page of the application, passed to the standalone event reporter.
   */
  public MediaSystemLoadReporter(@Nonnull final Context appContext,
                                 @Nonnull final EventReporterFactory eventReporterFactory,
                                 @Nonnull final String pageName) {

    // Resolves the reporter and the resource-backed configuration and display metrics, then
    // delegates to the main constructor.
    this(eventReporterFactory.newStandaloneEventReporter(pageName),
          appContext.getResources().getConfiguration(),
          appContext.getResources().getDisplayMetrics());
  }

  public MediaSystemLoadReporter(@Nonnull final PlaybackEventReporter eventReporter,
                                 @Nonnull final Configuration configuration,
                                 @Nonnull final DisplayMetrics displayMetrics) {
    // Null arguments fail here with NullPointerException rather than later during reporting.
    mEventReporter = Preconditions.checkNotNull(eventReporter);
    mConfiguration = Preconditions.checkNotNull(configuration);
    mDisplayMetrics = Preconditions.checkNotNull(displayMetrics);
  }

  public void reportLoadError(@Nonnull final Exception exception) {
    Preconditions.checkNotNull(exception);
    // The event reporter receives exception.toString(), which includes the class name, while the
    // QA log below receives only getMessage(), which may be null.
    mEventReporter.reportError(MEDIA_SYSTEM_INITIALIZATION_ERROR_SUBTYPE,
        MEDIA_SYSTEM_INITIALIZATION_FAILED, exception.toString());

    Profiler.incrementCounter(MEDIA_SYSTEM_LOAD_FAILURE_COUNTER_NAME);

    QALog.newQALog(QALog.QAEvent.MEDIASYSTEM_INITIALIZE)
          .addMetric(QALog.QAMetric.SUCCESS, false)
          .addMetric(QALog.QAMetric.ERROR_CODE, exception.getMessage())
          .send();
  }

  /**
   * Reports the initialization load of the MediaSystem
   * @param schemes      ordered list of <b>one or more</b> {@link RendererScheme} used to
   *                     initialize the MediaSystem
   * @param resolutionPath the resolution path taken to retrieve the RendererScheme
   * @param clientAttributes metrics which are static and related to the client
   */
  public void reportLoadMetric(@Nonnull final ImmutableList<RendererScheme> schemes,
                               @Nonnull final String resolutionPath,
                               @Nullable final String clientAttributes) {
    Preconditions.checkNotNull(schemes, "rendererSchemes");
    // An empty list raises IllegalStateException rather than IllegalArgumentException, before any
    // reporting happens.
    Preconditions.checkState(schemes.size() >= 1, "rendererSchemes must contain one" +
            " or more schemes");
    Preconditions.checkNotNull(resolutionPath);

    // Only the first scheme's detector is consulted, for both device capability and playback
    // support info.
    DeviceCapabilityDetector detector = schemes.get(0).getCapabilityDetector();
    DeviceCapability deviceCapability = detector.getDeviceCapability();
    // A null capability does not stop reporting; getNoteField substitutes zero and false for the
    // capability fields.
    if (deviceCapability == null) {
      DLog.warnf("Failed to get device capabilities.");
      // drop through
    }

    // For schemes of classes FooScheme and BarScheme, this builds "FooScheme;BarScheme;" with a
    // trailing separator. The same string serves as the metric sub-name, the counter suffix and
    // the QA value.
    StringBuilder mediaFrameworkSchemes = new StringBuilder();
    for (final RendererScheme scheme : schemes) {
      mediaFrameworkSchemes.append(scheme.getClass().getSimpleName());
      mediaFrameworkSchemes.append(";");
    }

    String note = getNoteField(detector, deviceCapability, clientAttributes, resolutionPath);

    // Measure and unit are null, so the metric carries only its name, the scheme string and the
    // JSON note.
    mEventReporter.reportMetric(MEDIA_SYSTEM_INITIALIZATION_METRIC_NAME,
        mediaFrameworkSchemes.toString(),
        /*measure*/null, note, /*unit*/null);

    // With a single FooScheme, the counter name is "MediaSystem-LoadSuccess-FooScheme;".
    Profiler.incrementCounter(
      String.format("%s-%s", MEDIA_SYSTEM_LOAD_SUCCESS_COUNTER_NAME, mediaFrameworkSchemes.toString()));

    QALog.newQALog(QALog.QAEvent.MEDIASYSTEM_INITIALIZE)
        .addMetric(QALog.QAMetric.SUCCESS, true)
        .addMetric(QALog.QAMetric.RENDERER_SCHEME, mediaFrameworkSchemes)
        .send();
  }

  /**
   * @param capability A nullable DeviceCapability instance.
   * @return A serialized JSON containing device metadata in a key-value schema.
   */
  @Nonnull
  private String getNoteField(@Nonnull final DeviceCapabilityDetector detector,
                              @Nullable final DeviceCapability capability,
                              @Nullable final String clientAttributes,
                              @Nonnull final String resolutionPath) {
    // Playback support info is read even when capability is null, so the supported, sustainable
    // and info keys are always present.
    final PlaybackSupportInfo playbackInfo = detector.getPlaybackSupportInfo();
    final JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put(FINGERPRINT, Build.FINGERPRINT);
      jsonObject.put(RESOLUTION_CHAIN, resolutionPath);
      // When capability is null, cores and frequency become 0 and the neon and
      // hardware-acceleration flags become false.
      jsonObject.put(NUMBER_OF_CORES, ((capability != null) ? capability.getNumberOfCores() : 0));
      jsonObject.put(CORE_FREQUENCY, ((capability != null) ? capability.getCoreFrequency() : 0));
      jsonObject.put(NEON_SUPPORT, ((capability != null) ? capability.getNeonSupport() : false));
      jsonObject.put(HARDWARE_ACCELERATED, ((capability != null) ? capability.getHardwareAcceleration() : false));
      jsonObject.put(PLAYBACK_SUPPORTED, playbackInfo.isPlaybackSupported());
      jsonObject.put(PLAYBACK_SUSTAINABLE, playbackInfo.isPlaybackSustainable());
      jsonObject.put(PLAYBACK_INFO, playbackInfo.name());
      // The bitrate comes from the detector, but it is reported only when a capability exists;
      // otherwise it is 0.
      jsonObject.put(HIGHEST_SUSTAINABLE_BITRATE, (capability != null)
          ? detector.getHighestSustainableBitrate()
          : 0);
      jsonObject.put(HARDWARE, Build.HARDWARE);
      jsonObject.put(SCREEN_DPI, mDisplayMetrics.densityDpi);
      // The font scale is formatted to two decimals, so 1.0 gives "1.00" and 1.15 gives "1.15".
      // String.format uses the default locale, so the decimal separator follows the device.
      jsonObject.put(FONT_MULTIPLIER, String.format("%.2f", mConfiguration.fontScale));
      // putOpt skips a null value, so the client attributes key is absent rather than null when
      // none are given.
      jsonObject.putOpt(CLIENT_ATTRIBUTES, clientAttributes);
    } catch (JSONException e) {
      // Keys added before the failure stay in the object, and that partial JSON is still returned
      // below.
      DLog.errorf("Failed to populate JSON object: %s", e);
    }
    return jsonObject.toString();
  }
}
