/*
 * Singleton that keeps two account-scoped flags recording whether the app has yet started with a
 * signed-in user and without one. Both flags begin true, and marking a status writes false to the
 * matching flag. isFirstStart stays true only while neither flag has been cleared.
 */
package com.amazon.avod.util;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

public class AppStartConfig
  extends ConfigBase
{
  private final ConfigurationValue<Boolean> mFirstAppStartWithoutUser;
  private final ConfigurationValue<Boolean> mFirstAppStartWithUser;
  
  protected AppStartConfig()
  {
    super("AppStartConfig");
    mFirstAppStartWithoutUser = newBooleanConfigValue("firstAppStartWithoutUser", true, ConfigType.ACCOUNT);
    mFirstAppStartWithUser = newBooleanConfigValue("firstAppStartWithUser", true, ConfigType.ACCOUNT);
  }
  
  public static AppStartConfig getInstance()
  {
    return AppStartConfig.SingletonHolder.INSTANCE;
  }
  
  public boolean isFirstAppStartForSignedStatus(boolean isSignedIn)
  {
    return whichConfig(isSignedIn).getValue();
  }
  
  public boolean isFirstStart()
  {
    return (whichConfig(true).getValue()) && (whichConfig(false).getValue());
  }
  
  public void markFirstAppStartForSignedStatus(boolean isSignedIn)
  {
    whichConfig(isSignedIn).updateValue(false);
  }
  
  /**
   * Maps the sign-in status to its flag: true selects the with-user flag, and false selects the
   * without-user flag.
   */
  private ConfigurationValue<Boolean> whichConfig(boolean isSignedIn)
  {
    if (isSignedIn) {
      return mFirstAppStartWithUser;
    }
    return mFirstAppStartWithoutUser;
  }
  
  private static class SingletonHolder
  {
    private static final AppStartConfig INSTANCE = new AppStartConfig();
  }
}
