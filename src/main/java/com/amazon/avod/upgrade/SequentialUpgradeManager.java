package com.amazon.avod.upgrade;

import com.amazon.avod.util.DLog;

import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * In situations where one only must do upgrade actions from one version to another in a sequential
 * fashion, e.g. 79 to 80; 80 to 81, etc., this convenience is easier to use than the more
 * powerful version.
 *
 * <p/>Note: Do not consider this thread-safe!
 */
public class SequentialUpgradeManager<T> implements UpgradeManager<T> {
    /**
     * TreeMap keeps versions sorted, so subMap iterates actions in ascending order. There is at
     * most one action per version.
     */
    private final SortedMap<Integer, UpgradeAction<? super T>> mSortedMap = new TreeMap<>();

    /**
     * Registers an {@code UpgradeAction} for the specified version. The action is applied on
     * every upgrade whose range, from the old version (inclusive) to the new version (exclusive),
     * contains that version. Actions run in ascending order of their registered versions.
     */
    public void register(int fromVersion, final UpgradeAction<? super T> action) {
        if (action == null) {
            throw new NullPointerException();
        }
        // Registering the same version again replaces the earlier action without any warning.
        mSortedMap.put(fromVersion, action);
    }


    /**
     * Upgrades an instance of type {@code T} from the {@code oldVersion} to the
     * {@code newVersion}.
     *
     * <p/>Note: Do not consider this method or this class to be thread-safe!
     *
     * @param instance the instance to upgrade
     * @param oldVersion the most recent version that the instance has been upgraded to
     * @param newVersion the new version of {@code T} to which an instance is to be upgraded
     */
    @Override
    public void upgrade(final T instance, final int oldVersion, final int newVersion) {
        DLog.logf("Upgrading %s from %d to %d", instance, oldVersion, newVersion);

        // Equal versions are rejected too, so every call covers at least one version.
        if (oldVersion >= newVersion) {
            throw new IllegalStateException(String.format(Locale.US,
                    "fromVersion(%d) should be less than toVersion(%d)", oldVersion, newVersion));
        }

        // subMap is half-open. For oldVersion 79 and newVersion 81, the actions at 79 and 80 run
        // but not the one at 81. If an action throws, later actions are skipped and earlier ones
        // stay applied.
        for (UpgradeAction<? super T> action : mSortedMap.subMap(oldVersion, newVersion).values()) {
            DLog.logf("Upgrading %s from %d to %d. Applying action [%s].",
                    instance,
                    oldVersion,
                    newVersion,
                    action);

            action.applyUpgrade(instance);

            DLog.logf("Action [%s] complete.", action);
        }
    }
}
