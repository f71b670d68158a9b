package amazon.android.config;

/**
 * Types of last-saved configuration data values. These values are used only as key-value pairs to the store, and have no actual definitions of their
 * hierarchy (abstraction of the config file system).
 */
public enum ConfigType {
    /**
     * ServerConfig
     */
    SERVER,
    /**
     * UserConfig
     */
    USER,
    /**
     * Internal config file values; keys are prefixed with the config namespace.
     */
    INTERNAL,
    /**
     * Persistent config file values
     */
    PERSISTENT,
    /**
     * SDK key-value pairs
     */
    SDK,
    /**
     * Playback heuristic configs
     */
    PLAYBACK_HEURISTICS,
    /**
     * Overrides used for Playback testing and debugging.
     */
    DEBUG_OVERRIDES,
    /**
     * Settings of the signed-in account; cleared with the other non-persistent stores.
     */
    ACCOUNT,
    /**
     * Localization state; kept across cleanup like PERSISTENT.
     */
    LOCALIZATION,

}
