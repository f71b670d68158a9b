package com.amazon.tahoe.react.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MultipleAccountManager;

import java.util.EnumSet;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * The customer's preferred marketplace. The app keeps the one last known; the account's own
 * attribute, when the sign-in library has it, replaces it.
 */
public enum Pfm {
    US("ATVPDKIKX0DER", "US"),
    UK("A1F83G8C2ARO7P", "GB"),
    DE("A1PA6795UKMFR9", "DE"),
    CA("A2EUQ1WTGCTBG2", "CA"),
    JP("A1VC38T7YXB528", "JP");

    /** Receives the marketplace, or null when none is known. */
    public interface Callback {
        void onPfm(@Nullable Pfm pfm);
    }

    private static final String PREFERENCES = "PFM_PREFERENCES";
    private static final String PFM_KEY = "PFM";
    private static final String PFM_ATTRIBUTE = "PFM";

    private static volatile Context sContext;
    private static volatile Pfm sCurrent;

    private final String mId;
    private final String mCountry;

    Pfm(String id, String country) {
        mId = id;
        mCountry = country;
    }

    public String getId() {
        return mId;
    }

    /** Loads the marketplace last stored by this app. */
    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sCurrent = fromId(getPreferences().getString(PFM_KEY, null));
    }

    @Nullable
    public static Pfm fromId(@Nullable String marketplaceId) {
        for (Pfm pfm : values()) {
            if (pfm.mId.equals(marketplaceId)) {
                return pfm;
            }
        }
        return null;
    }

    /** The marketplace known now, without asking the account. */
    @Nullable
    public static Pfm peek() {
        return sCurrent;
    }

    @Nullable
    public static Pfm current() {
        return sCurrent;
    }

    /** Stores a new marketplace by id; an unknown id clears it. */
    public static void update(@Nullable String marketplaceId) {
        sCurrent = fromId(marketplaceId);
        if (sContext != null) {
            getPreferences().edit().putString(PFM_KEY, sCurrent == null ? null : sCurrent.mId).apply();
        }
    }

    public static void current(Callback callback) {
        current(callback, EnumSet.noneOf(CustomerAttributeStore.GetAttributeOptions.class));
    }

    /**
     * Asks the primary account's marketplace attribute. An answer updates the known marketplace;
     * without one (no account, no attribute) the known marketplace is given.
     */
    public static void current(final Callback callback, EnumSet<CustomerAttributeStore.GetAttributeOptions> options) {
        final Context context = sContext;
        final String account = context == null ? null
                : new MultipleAccountManager(context).getAccountForMapping(new MultipleAccountManager.PrimaryUserMappingType());
        if (account == null) {
            callback.onPfm(peek());
            return;
        }
        CustomerAttributeStore.getInstance(context).getAttribute(account, PFM_ATTRIBUTE,
                new com.amazon.identity.auth.device.api.Callback() {
                    @Override
                    public void onSuccess(Bundle result) {
                        Pfm pfm = fromId(result.getString("value_key"));
                        if (pfm != null) {
                            update(pfm.mId);
                        }
                        callback.onPfm(peek());
                    }

                    @Override
                    public void onError(Bundle error) {
                        callback.onPfm(peek());
                    }
                }, options);
    }

    /** The known marketplace, else the one of the device's country, else US. */
    public static void guess(Callback callback) {
        Pfm known = peek();
        if (known != null) {
            callback.onPfm(known);
            return;
        }
        String country = Locale.getDefault().getCountry();
        for (Pfm pfm : values()) {
            if (pfm.mCountry.equalsIgnoreCase(country)) {
                callback.onPfm(pfm);
                return;
            }
        }
        callback.onPfm(US);
    }

    private static SharedPreferences getPreferences() {
        return sContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
