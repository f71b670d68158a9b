package com.amazon.avod.activity.id;

/**
 * An activity that carries an {@link ActivityId}.
 */
public interface UniqueIdActivity {

    ActivityId getId();
}
