/*
 * Names the four combinations of the app-in-foreground and device-active flags, each constant
 * carrying its pair of booleans.
 */
package com.amazon.avod.util;

public enum ApplicationVisibility
{
  /**
   * Constructor arguments are (isAppInForeground, isDeviceActive) in that order, and fromValues
   * maps the same pair back to a constant.
   */
  DEVICE_ACTIVE_IN_FOREGROUND(true, true),  DEVICE_ACTIVE_IN_BACKGROUND(false, true),  DEVICE_INACTIVE_IN_FOREGROUND(true, false),  DEVICE_INACTIVE_IN_BACKGROUND(false, false);
  
  private boolean mIsAppInForeground;
  private boolean mIsDeviceActive;
  
  private ApplicationVisibility(boolean isAppInForeground, boolean isDeviceActive)
  {
    mIsAppInForeground = isAppInForeground;
    mIsDeviceActive = isDeviceActive;
  }
  
  /**
   * Checks the combinations in turn, and both false falls through to
   * DEVICE_INACTIVE_IN_BACKGROUND. For example, fromValues(false, true) gives
   * DEVICE_ACTIVE_IN_BACKGROUND.
   */
  public static ApplicationVisibility fromValues(boolean isAppInForeground, boolean isDeviceActive)
  {
    if ((isAppInForeground) && (isDeviceActive)) {
      return DEVICE_ACTIVE_IN_FOREGROUND;
    }
    if ((isAppInForeground) && (!isDeviceActive)) {
      return DEVICE_INACTIVE_IN_FOREGROUND;
    }
    if ((!isAppInForeground) && (isDeviceActive)) {
      return DEVICE_ACTIVE_IN_BACKGROUND;
    }
    return DEVICE_INACTIVE_IN_BACKGROUND;
  }
  
  public boolean isAppInForeground()
  {
    return mIsAppInForeground;
  }
  
  public boolean isDeviceActive()
  {
    return mIsDeviceActive;
  }
}
