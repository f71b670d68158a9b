package com.amazon.avod.identity.internal;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.TokenManagement;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

/**
 * This class helps determine what APIs are available to us. Based on the version of MAP on the device, some APIs will or won't work.
 */
public class MAPVersion {
    /**
     * The reflection lookup runs once, on the first call, and the result is reused afterwards.
     * Only this exact seven-argument signature counts; any other overload gives false.
     */
    private static final Supplier<Boolean> SUPPORTS_GET_TOKEN_FOR_ACTOR =
            Suppliers.memoize(new Supplier<Boolean>() {
                @Override
                public Boolean get() {
                    try {
                        TokenManagement.class.getMethod("getTokenForActor", Context.class, String.class, String.class, String.class, String.class, Bundle.class, Callback.class);
                        return true;
                    } catch (final NoSuchMethodException e) {
                        return false;
                    }
                }
            });

    /**
     * Hidden because it is just a collection of static fields.
     */
    private MAPVersion() { }

    /**
     * True only when the TokenManagement class on the device declares getTokenForActor with that
     * signature.
     */
    public static boolean supportsActors() {
        return SUPPORTS_GET_TOKEN_FOR_ACTOR.get();
    }
}
