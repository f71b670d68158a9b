/*
 * Turns the extras of Android's battery-changed intent into an immutable snapshot.
 * fromBatteryChangedIntent reads each extra with a fallback, maps the three integer codes through
 * the nested enums' fromBatteryManager methods, and scales the level to a percentage. The mapping
 * methods, the factory and the constructor are package-private, so code in this package such as
 * BatteryInfoProvider builds instances and other code only reads them. Unknown codes map to
 * UNKNOWN, or to BATTERY for the plug source, instead of throwing.
 */
package com.amazon.avod.playback.capability;

import android.content.Intent;
import android.os.BatteryManager;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A snapshot of the battery, read from the sticky battery-changed broadcast. QoS reports it at
 * playback start and stop.
 */
public final class BatteryInfo {
    public enum Status {
        UNKNOWN, CHARGING, DISCHARGING, NOT_CHARGING, FULL;

        @Nonnull
        static Status fromBatteryManager(final int status) {
            // Any code without a case, including the -1 fallback used when the extra is missing,
            // gives UNKNOWN.
            switch (status) {
                case BatteryManager.BATTERY_STATUS_CHARGING: return CHARGING;
                case BatteryManager.BATTERY_STATUS_DISCHARGING: return DISCHARGING;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING: return NOT_CHARGING;
                case BatteryManager.BATTERY_STATUS_FULL: return FULL;
                default: return UNKNOWN;
            }
        }
    }

    public enum Health {
        UNKNOWN, GOOD, OVERHEAT, DEAD, OVER_VOLTAGE, UNSPECIFIED_FAILURE, COLD;

        @Nonnull
        static Health fromBatteryManager(final int health) {
            // Codes without a case, such as the -1 fallback, give UNKNOWN here as well.
            switch (health) {
                case BatteryManager.BATTERY_HEALTH_GOOD: return GOOD;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT: return OVERHEAT;
                case BatteryManager.BATTERY_HEALTH_DEAD: return DEAD;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: return OVER_VOLTAGE;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE: return UNSPECIFIED_FAILURE;
                case BatteryManager.BATTERY_HEALTH_COLD: return COLD;
                default: return UNKNOWN;
            }
        }
    }

    public enum PowerSource {
        BATTERY, AC, USB, WIRELESS;

        @Nonnull
        static PowerSource fromBatteryManager(final int plugged) {
            // Any value other than the three plug types, including the 0 fallback for a missing
            // extra, maps to BATTERY.
            switch (plugged) {
                case BatteryManager.BATTERY_PLUGGED_AC: return AC;
                case BatteryManager.BATTERY_PLUGGED_USB: return USB;
                case BatteryManager.BATTERY_PLUGGED_WIRELESS: return WIRELESS;
                default: return BATTERY;
            }
        }
    }

    private final Status mStatus;
    private final Health mHealth;
    private final PowerSource mPowerSource;
    /**
     * A percentage of the intent's scale, or -1; see fromBatteryChangedIntent for how it is
     * derived.
     */
    private final int mLevel;
    private final int mTemperature;
    private final int mVoltage;

    /**
     * The enum values must be non-null, while the three ints are stored unchecked.
     */
    BatteryInfo(@Nonnull final Status status, @Nonnull final Health health, @Nonnull final PowerSource powerSource,
            final int level, final int temperature, final int voltage) {
        mStatus = Preconditions.checkNotNull(status, "status");
        mHealth = Preconditions.checkNotNull(health, "health");
        mPowerSource = Preconditions.checkNotNull(powerSource, "powerSource");
        mLevel = level;
        mTemperature = temperature;
        mVoltage = voltage;
    }

    /**
     * @param batteryChanged the sticky ACTION_BATTERY_CHANGED intent
     * @return the battery state it carries; the level is a percentage of the intent's scale
     */
    @Nonnull
    static BatteryInfo fromBatteryChangedIntent(@Nonnull final Intent batteryChanged) {
        // A missing extra reads as -1, so the percentage below can test for it.
        final int level = batteryChanged.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = batteryChanged.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The level becomes a percentage only when level is at least 0 and scale is positive,
        // which also prevents a division by zero; otherwise it is -1. Integer division truncates:
        // for example, level 57 on scale 200 gives 5700 / 200 = 28, not 28.5.
        return new BatteryInfo(
                Status.fromBatteryManager(batteryChanged.getIntExtra(BatteryManager.EXTRA_STATUS, -1)),
                Health.fromBatteryManager(batteryChanged.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)),
                PowerSource.fromBatteryManager(batteryChanged.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)),
                (level >= 0 && scale > 0) ? level * 100 / scale : -1,
                batteryChanged.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1),
                batteryChanged.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
    }

    @Nonnull
    public Status getStatus() {
        return mStatus;
    }

    @Nonnull
    public Health getHealth() {
        return mHealth;
    }

    @Nonnull
    public PowerSource getPowerSource() {
        return mPowerSource;
    }

    /**
     * @return the charge in percent, or -1 when the broadcast did not carry it
     */
    public int getLevel() {
        return mLevel;
    }

    /**
     * @return the temperature in tenths of a degree Celsius, or -1 when not known
     */
    public int getTemperature() {
        return mTemperature;
    }

    /**
     * @return the voltage in millivolts, or -1 when not known
     */
    public int getVoltage() {
        return mVoltage;
    }

    @Override
    public String toString() {
        // Leaves out temperature and voltage, so two snapshots that differ only in those print the
        // same.
        return MoreObjects.toStringHelper(this).add("status", mStatus).add("health", mHealth)
                .add("power", mPowerSource).add("level", mLevel).toString();
    }
}
