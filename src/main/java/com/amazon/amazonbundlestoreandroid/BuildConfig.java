package com.amazon.amazonbundlestoreandroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.amazon.amazonbundlestoreandroid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final String DEVICE_TYPE = "YOUR_DEVICE_TYPE"; //Amazon bundle store app Device Type
  public static final String SERVICE_NAME = "ABSSDKService"; //Amazon bundle store app Service Name
  public static final String ENV_NAME = "prod"; //AMAZON BUNDLE STORE ENV name
  public static final String SDK_VERSION = "1.1.1295.0"; //AMAZON BUNDLE STORE SDK VERSION
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String TRUSTED_CERTS = "H4sIAAAAAAAAAGNgYGBkYGAQOXhB9CGrOmPX+eySypDCl1pOAb3lDAzsZxgZGA2ASvIcu1gXMYAAa4SeqYElAwOLsEETC79BE9P3BcxMjExMjAwGvGycWm0ebd95GRlZWRkMMgy5DTjZmENZ2ISZQoMNVQ2UQRwuYZngksSitMzUnBSFkNTkjLz8nPz0zNRiHQXPvGQ9QyMDA5AybmFNhDLnnMTiYgUjBefUopLMtMzkxJLM/DwFx9KSjPyizJJKAzlxXgMTAzMjS0NzY0tDsyhxXmNkLh1d0sSogBwMjKwMzE2MvAxAcQ6mJkZGhu1GJ/69LFzG0rqWRzDl/jnf9yeYJdrtF67+bbNs/ofDC29duZGnHTzht8oSu5YP817Ev3mq7vJVY5l99b0HWh9OrA/Wn3eKlXGyXH+ajOVy319R24pZVNNel9c/jzzmNVNVJOS12vHP9ZJXDQr6129w0/q/9rXm2+vzV7G0L77ys3OpSfxt54lNZjfTbDbu2Nn0d46VncAJ6/dsqWlVsyUlbP8XBtoY6MXvsy0v3hTLlnNYOWyWdqvaJJnlTJuf2POu56hs2mFm+2rOZdPNezJPfT0z98XflF7xBuO8OK/YmSfl2rfMlTpwNU/YVDnu/ux42/fXvpcdemW3u4JXxik9m+XGj2u38rs/uSxgXM3EyLy48ahB4yEDWWDYyvKxiLGI7I/ffvHcXfm2L9Gha+5cFzjEt7LjuUHjJJC8Mktjl0FjewNWNQtzlmTRL2qbgAmcB+QmYRZWA2ZGxv9oyZ0ZFL2sc+075l48KRW6cE3m58+Rt2Yztkv5h69cWMmpdfu7/ia5M8fjsm40ty+c/t7T1K6czTEiaX9fxA6udPs3m+8qpsmfDPlVdMbWx+FG4/ryec1Vuxcd/2oi3ndT0OHLHx0tX9H65UmxeqqXGbgVpGQzforv+LK3+61G5F1fsW7x5hObUo/rVi1dtSe4Lfdu+JJTPxQcuTM+fPldsi8stqry60/Z1se6U/d9LZzgfKZXfhYDV7vmy1ClCAblV4+FnDWj3Tnu9jhmpbKteKq4ynHLVMWpO2svmqwWvrZ2z51HtpZn99qVFiyUiGQ+qbSlf87VOK3rS7dd4cr9sd1B0G2WfCVf0n7+6W8e6MuLT2F4fkxxNf9bWS3mtX+tapc/iT95d8E8AMtujGljBAAA";
}
