/*
 * Calls LocalizationBridge under an en-US configuration: one price in euros, an array of two
 * prices in dollars, and a price with a null currency. It checks the formatted strings and that
 * the null currency rejects its promise. It also reads the clientVersion constant from
 * FreeTimeDeviceInfo.
 */
package com.amazon.tahoe.react;

import com.amazon.tahoe.react.modules.FreeTimeDeviceInfo;
import com.amazon.tahoe.react.modules.LocalizationBridge;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import static com.amazon.tahoe.react.StartTestSupport.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The qualifier fixes the locale that decides symbol placement and grouping below; for example,
 * 1234.5 in USD formats as $1,234.50, with two decimals.
 */
@RunWith(StartTestSupport.Runner.class)
@Config(qualifiers = "en-rUS")
public class LocalizationTest {

    @Test
    public void formatsPricesInTheGivenCurrencyAndTellsDeviceInfo() {
        LocalizationBridge localization = module(LocalizationBridge.class);
        PromiseImpl price = new PromiseImpl();
        localization.localizePrice(4.99, "EUR", price);
        WritableArray prices = Arguments.createArray();
        prices.pushDouble(1);
        prices.pushDouble(1234.5);
        PromiseImpl localized = new PromiseImpl();
        localization.localizePrices(prices, "USD", localized);
        PromiseImpl noCurrency = new PromiseImpl();
        // With no currency code there is nothing to format against, and the promise is expected to
        // reject rather than fall back to a default.
        localization.localizePrice(1.0, null, noCurrency);

        assertEquals("€4.99", price.getValue());
        ReadableArray result = (ReadableArray) localized.getValue();
        assertEquals("$1.00", result.getString(0));
        assertEquals("$1,234.50", result.getString(1));
        assertTrue(noCurrency.isRejected());
        // A fixed literal, so it must match what the module reports in this test build.
        assertEquals("1.0.1.202064", module(FreeTimeDeviceInfo.class).getConstants().get("clientVersion"));
    }
}
