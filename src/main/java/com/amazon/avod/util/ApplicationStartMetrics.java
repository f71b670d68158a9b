/*
 * Listens for application visibility changes and turns them into start metrics. A move from a
 * background state to the foreground on an active device counts as a cold start on the listener's
 * first callback and as a warm start afterwards, and it triggers a matching activity marker. Such
 * a move also counts a first-time start once per sign-in status. A move from foreground to
 * background triggers a background marker. Counter names carry a suffix for the signed-in or
 * signed-out state.
 */
package com.amazon.avod.util;

import android.content.Context;

import com.amazon.avod.identity.Identity;
import com.amazon.avod.perf.ActivityMarkers;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class ApplicationStartMetrics
  implements ApplicationVisibilityTracker.ApplicationStateListener
{
  private static final String COLD_START_COUNTER = "ColdStarts";
  private static final String COUNTER_SUFFIX_AUTHENTICATED = "-Authenticated";
  private static final String COUNTER_SUFFIX_UNAUTHENTICATED = "-Unauthenticated";
  private static final String FIRST_TIME_START_COUNTER = "FirstTimeStarts";
  private static final String WARM_START_COUNTER = "WarmStarts";
  private final AppStartConfig mAppStartConfig;
  private final Context mContext;
  private final Identity mIdentity;
  /**
   * Cleared at the end of every callback, whatever the transition, so a foreground entry counts as
   * cold only if it is the first change this listener receives.
   */
  private boolean mIsColdLaunch = true;
  /**
   * Set when AppStartConfig reports that neither sign-in status has started yet, and cleared once
   * a first-start marker fires.
   */
  private boolean mIsFirstStart;
  
  ApplicationStartMetrics(@Nonnull Context context, @Nonnull Identity identity, @Nonnull AppStartConfig appStartConfig)
  {
    mContext = Preconditions.checkNotNull(context, "context");
    mIdentity = Preconditions.checkNotNull(identity, "identity");
    mAppStartConfig = Preconditions.checkNotNull(appStartConfig, "appStartConfig");
  }
  
  public ApplicationStartMetrics(@Nonnull Context context)
  {
    this(context, Identity.getInstance(), AppStartConfig.getInstance());
  }
  
  @Override
  public void onApplicationStateChanged(ApplicationVisibility previousVisibility, ApplicationVisibility newVisibility)
  {
    StringBuilder counterName;
    // Only entries into the active foreground from either background state count as starts;
    // transitions into DEVICE_INACTIVE_IN_FOREGROUND are ignored here.
    if ((newVisibility == ApplicationVisibility.DEVICE_ACTIVE_IN_FOREGROUND) && ((previousVisibility == ApplicationVisibility.DEVICE_ACTIVE_IN_BACKGROUND) || (previousVisibility == ApplicationVisibility.DEVICE_INACTIVE_IN_BACKGROUND)))
    {
      TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "ApplicationStartMetrics:ReportOnForeground");
      boolean isSignedIn = mIdentity.getHouseholdInfo().getCurrentUser().isPresent();
      String suffix;
      if (isSignedIn)
      {
        suffix = "-Authenticated";
      }
      else
      {
        suffix = "-Unauthenticated";
      }
      // Checked before markFirstAppStartForSignedStatus below clears a flag, so the very first
      // start still sees both flags true.
      if (mAppStartConfig.isFirstStart()) {
        mIsFirstStart = true;
      }
      if (mIsColdLaunch)
      {
        counterName = new StringBuilder();
        counterName.append("ColdStarts");
        counterName.append(suffix);
        Profiler.incrementCounter(counterName.toString());
        if (mIsFirstStart)
        {
          Profiler.trigger(ActivityMarkers.ACTIVITY_COLD_FIRST_START);
          mIsFirstStart = false;
        }
        else
        {
          Profiler.trigger(ActivityMarkers.ACTIVITY_COLD_START);
        }
      }
      else
      {
        counterName = new StringBuilder();
        counterName.append("WarmStarts");
        counterName.append(suffix);
        Profiler.incrementCounter(counterName.toString());
        if (mIsFirstStart)
        {
          Profiler.trigger(ActivityMarkers.ACTIVITY_WARM_FIRST_START);
          mIsFirstStart = false;
        }
        else
        {
          Profiler.trigger(ActivityMarkers.ACTIVITY_WARM_START);
        }
      }
      // Example: a signed-out first launch counts FirstTimeStarts-Unauthenticated and clears only
      // that flag. A later signed-in start then counts FirstTimeStarts-Authenticated once.
      if (mAppStartConfig.isFirstAppStartForSignedStatus(isSignedIn))
      {
        mAppStartConfig.markFirstAppStartForSignedStatus(isSignedIn);
        counterName = new StringBuilder();
        counterName.append("FirstTimeStarts");
        counterName.append(suffix);
        Profiler.incrementCounter(counterName.toString());
      }
      Profiler.endTrace(traceKey);
    }
    // The background marker fires for a move from either foreground state into either background
    // state.
    if (((newVisibility == ApplicationVisibility.DEVICE_ACTIVE_IN_BACKGROUND) || (newVisibility == ApplicationVisibility.DEVICE_INACTIVE_IN_BACKGROUND)) && ((previousVisibility == ApplicationVisibility.DEVICE_ACTIVE_IN_FOREGROUND) || (previousVisibility == ApplicationVisibility.DEVICE_INACTIVE_IN_FOREGROUND))) {
      Profiler.trigger(ActivityMarkers.ACTIVITY_TO_BACKGROUND);
    }
    mIsColdLaunch = false;
  }
}
