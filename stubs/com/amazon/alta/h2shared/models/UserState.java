// Stand-in for the household library's UserState: which household members a query asks for.
package com.amazon.alta.h2shared.models;

public enum UserState {
    REGISTERED,
    ALL
}
