package com.amazon.atv.purchase.activity;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

/**
 * How the purchase service says a purchase error is to be resolved: by a message alone or by the
 * customer adding, selecting or changing a payment instrument.
 */
public enum ErrorActionHandler implements NamedEnum {
    MSG("MSG"),
    ADD_PAYMENT_INSTRUMENT("ADD_PAYMENT_INSTRUMENT"),
    SELECT_PAYMENT_INSTRUMENT("SELECT_PAYMENT_INSTRUMENT"),
    CHANGE_PAYMENT_INSTRUMENT("CHANGE_PAYMENT_INSTRUMENT");

    private final String mValue;

    ErrorActionHandler(@Nonnull final String value) {
        mValue = value;
    }

    @Override
    public String getValue() {
        return mValue;
    }
}
