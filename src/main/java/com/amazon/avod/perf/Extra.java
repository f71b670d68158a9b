package com.amazon.avod.perf;

/**
 * Extra holds a reference to context information which can be associated with one or
 * more Performance events. Clients can use these extras to slice and dice
 * Performance metrics in their services, by providing summary statistics for specific
 * client contexts.
 */
public class Extra {
    private final String mName;

    public Extra(final String name) {
        // The name is not null-checked. A null name prints as "Extra[null]".
        mName = name;
    }

    /**
     * @return A meaningful description of the {@link Extra}
     */
    @Override
    public String toString() {
        // For example, new Extra("SEARCH") gives "Extra[SEARCH]".
        return String.format("Extra[%s]", mName);
    }
}
