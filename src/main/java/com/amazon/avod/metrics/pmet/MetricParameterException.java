package com.amazon.avod.metrics.pmet;

import javax.annotation.Nonnull;

/**
 * An exception that can name itself in a form fit for a metric parameter (letters, digits, '.'
 * and '-'), so metrics can count failures by kind.
 */
public interface MetricParameterException {
    @Nonnull
    String toReportableString();
}
