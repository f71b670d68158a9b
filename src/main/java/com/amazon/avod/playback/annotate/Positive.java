/*
 * Defines a type-qualifier annotation for numbers that must be strictly positive, plus a nested
 * validator that judges constant values. The checker returns ALWAYS for a number above zero and
 * NEVER for zero, negatives and any non-number.
 */
package com.amazon.avod.playback.annotate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.meta.TypeQualifier;
import javax.annotation.meta.TypeQualifierValidator;
import javax.annotation.meta.When;

/**
 * The annotated element is checked that it is strictly positive.
 */
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE,
        ElementType.FIELD})
@TypeQualifier(applicableTo = Number.class)
@Retention(RetentionPolicy.CLASS)
public @interface Positive {
    When when() default When.ALWAYS;

    public static class Checker implements TypeQualifierValidator<Positive> {

        @Override
        public When forConstantValue(final Positive qualifierArgument, final Object value) {
            // A constant that is not a Number can never meet the qualifier, and this check keeps
            // the cast below from failing.
            if (!(value instanceof Number)) {
                return When.NEVER;
            }

            final Number number = (Number) value;
            final boolean isPositive;
            if (number instanceof Long) {
                isPositive = number.longValue() > 0L;
            } else if (number instanceof Double ) {
                // NaN compares false here, so it yields NEVER.
                isPositive = number.doubleValue() > 0.0;
            } else if (number instanceof Float ) {
                isPositive = number.floatValue() > 0.0f;
            } else {
                // Other Number types go through intValue, so a BigDecimal of 0.5 truncates to 0
                // and yields NEVER.
                isPositive = number.intValue() > 0;
            }

            return isPositive? When.ALWAYS : When.NEVER;
        }
    }

}
