/*
 * Checks that MarkupUtils.format turns an ASIN link into its quoted label, decodes &amp; into &
 * and drops the bold tags.
 */
package com.amazon.avod.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkupUtilsTest {
    @Test
    public void decodesHtmlThenQuotesAsinLinkLabels() {
        assertEquals("Watch \"Cost $5\" & more",
                MarkupUtils.format("Watch [[ASIN:B0X1 Cost $5]] &amp; <b>more</b>"));
    }
}
