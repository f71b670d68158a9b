package com.amazon.avod.media.ads.internal;

import android.webkit.CookieManager;

import com.amazon.avod.ads.http.HttpCookieStore;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Cookie store of the ad HTTP client kept in the platform's persistent {@link CookieManager}, so ad servers'
 * cookies survive the app process.
 */
public class PersistentAndroidCookieStore implements HttpCookieStore {
    @Override
    public void setCookie(@Nonnull final URL url, @Nonnull final String cookie) {
        CookieManager.getInstance().setCookie(url.toString(), cookie);
    }

    @Nullable
    @Override
    public String getCookie(@Nonnull final URL url) {
        return CookieManager.getInstance().getCookie(url.toString());
    }
}
