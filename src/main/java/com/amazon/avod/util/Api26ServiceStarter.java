/*
 * Starts a service from a caller-supplied intent. It chooses between a foreground start and a
 * plain start based on SDK level, background restriction and whether the app is in the foreground
 * on an active device.
 */
package com.amazon.avod.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class Api26ServiceStarter
  extends ServiceStarter
{
  private final ApplicationVisibilityTracker mApplicationVisibilityTracker = ApplicationVisibilityTracker.getInstance();
  
  public Api26ServiceStarter(@Nonnull Context context)
  {
    super(context);
  }
  
  private boolean isAppInForeground()
  {
    ApplicationVisibility applicationVisibility = mApplicationVisibilityTracker.getApplicationVisibility();
    return (applicationVisibility.isDeviceActive()) && (applicationVisibility.isAppInForeground());
  }
  
  @Override
  public void startForegroundService(@Nonnull Intent intent)
  {
    Preconditions.checkNotNull(intent, "intent");
    
    Preconditions2.checkStateWeakly(isAppInForeground(), "App was in the background while attempting to start this service");
    
    ActivityManager activityManager = (ActivityManager)mContext.getSystemService("activity");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    {
      // On API 28 and above, a background-restricted app gets a plain startService, and only while
      // it is in the foreground on an active device. Otherwise nothing is started and no error is
      // raised.
      if (activityManager.isBackgroundRestricted())
      {
        if (isAppInForeground()) {
          mContext.startService(intent);
        }
      }
      else {
        mContext.startForegroundService(intent);
      }
    }
    else {
      mContext.startForegroundService(intent);
    }
  }
}
