package com.amazon.avod.licensing;

/**
 * Names shared by the licensing (rights) events of downloads.
 */
public final class LicensingConstants {
    /**
     * The rights events the licence service knows, by their event names.
     */
    public enum LicensingEventName {
        Consume,
        Release,
        BulkRelease
    }

    private LicensingConstants() {
    }
}
