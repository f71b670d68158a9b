package com.amazon.avod.identity.internal;

import android.os.Bundle;

import com.amazon.avod.util.DLog;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * This is utility to launch the device's sign in experience using the MAP SDK
 */
public class ThirdPartyAccountManager {

    /**
     * Keys are full locales with both language and country, and lookup uses exact equality. A
     * locale such as en_CA misses and falls back to the US entry.
     */
    private static final ImmutableMap<Locale, SignInParams> SIGN_IN_PARAMS =
            new ImmutableMap.Builder<Locale, SignInParams>()
                    .put(
                            Locale.US,
                            new SignInParams("amazon.com", "amzn_piv_android_v2_us"))
                    .put(
                            Locale.UK,
                            new SignInParams("amazon.co.uk", "amzn_piv_android_v2_uk"))
                    .put(
                            Locale.GERMANY,
                            new SignInParams("amazon.de", "amzn_piv_android_v2_de"))
                    .put(
                            Locale.JAPAN,
                            new SignInParams("amazon.co.jp", "amzn_piv_android_v2_jp"))
                    .build();
    /**
     * The US entry, used whenever the locale key is not in the map.
     */
    private static final SignInParams DEFAULT_SIGN_IN_PARAMS = SIGN_IN_PARAMS.get(Locale.US);

    /**
     * @return The bundle to pass to the MAPAccountManager signIn method, containing data needed to correctly render a login page
     */
    @Nonnull
    public Bundle createRegistrationOptionsBundleFor3P() {
        final Locale locale = Locale.getDefault();
        final Locale paramsKey = getParamsKey(locale);
        // firstNonNull is needed because a map miss returns null.
        final SignInParams signInParams = MoreObjects.firstNonNull(SIGN_IN_PARAMS.get(paramsKey), DEFAULT_SIGN_IN_PARAMS);

        DLog.logf("Create registration options: device locale %s converted to %s", locale, signInParams);

        // The bundle gets the device locale itself, not the mapped key. A "ja" device gets the
        // amazon.co.jp domain but language "ja".
        return signInParams.createRegistrationBundle(locale);
    }

    /**
     * e.g. Let's say that the device locale is reported as "ja" (instead of "ja-JP"). Since Locale#getCountry returns an empty string in this case, we need a map locale that returns
     * "ja" alone as a match. To do that, we match against the language code instead of the full locale.
     *
     * @return {@link Locale#JAPAN} if the device locale's language is Japanese. Otherwise, the device locale itself.
     */
    @Nonnull
    private static Locale getParamsKey(@Nonnull final Locale locale) {
        // Any Japanese-language locale, with or without a country, maps to Locale.JAPAN.
        if (Objects.equal(locale.getLanguage(), Locale.JAPAN.getLanguage())) {
            // If the device locale is Japanese, use Japanese without regard to country code
            return Locale.JAPAN;
        } else {
            // See comments above about certain local strings consisting in a language code alone (e.g. "ja")
            return locale;
        }
    }

    private static class SignInParams {
        /** Sign-in domain */
        private final String mDomain;
        /** Will be supplied for amzn openid.assoc_handle parameter */
        private final String mAssocHandle;

        private SignInParams(
                @Nonnull final String domain,
                @Nonnull final String assocHandle) {
            mDomain = Preconditions.checkNotNull(domain, "domain");
            mAssocHandle = Preconditions.checkNotNull(assocHandle, "assocHandle");
        }

        public Bundle createRegistrationBundle(@Nonnull final Locale locale) {
            final Bundle bundle = new Bundle();

            bundle.putString("com.amazon.identity.ap.pageid",
                    "amzn_device_common_dark");


            // Splash screen background.
            bundle.putInt("splashscreen_resource",
                    android.R.color.background_dark);

            // Progress bar spinner size and position
            bundle.putSerializable("progressbar_state",
                    MAPAccountManager.AuthPortalActivityUIOptions.ProgressBarState.SPINNER_MEDIUM);
            bundle.putSerializable("progressbar_position",
                    MAPAccountManager.AuthPortalActivityUIOptions.ScreenPosition.CENTER_CENTER);

            bundle.putString("com.amazon.identity.ap.domain", mDomain);

            // Auth portal request parameters go in a nested bundle under their own key, separate
            // from the UI options above.
            bundle.putBundle("com.amazon.identity.ap.request.parameters", createAuthPortalBundle(locale));

            return bundle;
        }

        private Bundle createAuthPortalBundle(@Nonnull final Locale locale) {
            final Bundle authPortalBundle = new Bundle();
            // Locale.toString gives forms such as "en_US", or just "ja" when there is no country.
            authPortalBundle.putString("language", locale.toString());
            authPortalBundle.putString("openid.assoc_handle", mAssocHandle);
            return authPortalBundle;
        }

        @Override
        public String toString() {
            // The assoc handle is masked in logs; the domain is not.
            return MoreObjects.toStringHelper(getClass().getSimpleName())
                    .add("domain", mDomain)
                    .add("assocHandle", DLog.maskString(mAssocHandle))
                    .toString();
        }
    }

}
