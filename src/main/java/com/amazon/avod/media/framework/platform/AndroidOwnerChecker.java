package com.amazon.avod.media.framework.platform;

import android.os.Process;

/**
 * Tells whether the app runs as the device's owner, the first user of a multi-user device.
 */
public class AndroidOwnerChecker {
    /**
     * Android gives each user a range of this many app uids; the owner's range is the first.
     */
    private static final int PER_USER_UID_RANGE = 100000;
    private static final int OWNER_USER_ID = 0;

    public boolean isUserDeviceOwner() {
        return Process.myUid() / PER_USER_UID_RANGE == OWNER_USER_ID;
    }
}
