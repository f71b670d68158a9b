// Stand-in for the household library's HouseholdRole: the role of a member of the Amazon household.
package com.amazon.alta.h2shared.models;

public enum HouseholdRole {
    ADULT,
    CHILD,
    PENDING_ADULT
}
