/*
 * Classifies the device CPU by matching the platform-reported ABI string, by prefix, against the
 * enum's constant names; INSTANCE holds the result computed once when the enum class loads.
 */
package com.amazon.avod.playback.renderer.visualon;

import android.os.Build;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Encapsulates the current device's CPU architecture.
 */
public enum VisualOnCpuArchitecture {
    X86, ARM, MIPS, UNKNOWN;

    public static final VisualOnCpuArchitecture INSTANCE = getCpuArchitecture();

    private static VisualOnCpuArchitecture getCpuArchitecture() {
        return getCpuArchitectureFromString(Build.CPU_ABI);
    }

    /**
     * Maps a CPU ABI string to its architecture.
     */
    static VisualOnCpuArchitecture getCpuArchitectureFromString(@Nonnull final String cpuAbi) {
        Preconditions.checkNotNull(cpuAbi);
        // Trimming and upper-casing make "armeabi-v7a" match ARM and "x86_64" match X86.
        final String upperCpuAbi = cpuAbi.trim().toUpperCase();
        if (upperCpuAbi.startsWith(ARM.name())) {
            return ARM;
        } else if (upperCpuAbi.startsWith(X86.name())) {
            return X86;
        } else if (upperCpuAbi.startsWith(MIPS.name())) {
            return MIPS;
        }
        // Anything without a known prefix, including an empty string, maps to UNKNOWN.
        return UNKNOWN;
    }
}
