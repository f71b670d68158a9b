package com.amazon.tahoe.react.utils

import org.joda.time.DateTime

/**
 * Generator class for DateTime.
 */
class DateTimeGenerator {
    /**
     * Each read creates a new instance for the current moment in the default time zone.
     */
    val time: DateTime
        get() = DateTime()
}
