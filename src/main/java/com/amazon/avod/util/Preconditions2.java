/*
 * Static checks come in two kinds: strict ones throw through Guava's Preconditions, and weak ones
 * report through failWeakly and return whether they passed. Every message is built by the private
 * format helper, which accepts a null template and calls String.format only when arguments are
 * given. All full-coverage checks go through checkFullCoverage. That method compares the distinct
 * elements of a collection with the enum's constants minus a blacklist. The thread checks compare
 * the calling thread's Looper with the main Looper.
 */
package com.amazon.avod.util;

import android.os.Looper;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Checks that complement Guava's {@link Preconditions}.
 * <p>
 * The "weak" checks do not throw in release builds: a failure is reported through
 * {@link Throwables2#propagateIfWeakMode(String, String)}, which throws only in debug builds with
 * weak crashes enabled, and the check returns whether it passed.
 * <p>
 * The "full mapping" checks are meant for static enum tables: they fail when an enum constant is
 * neither mapped nor explicitly left out, so adding a constant without mapping it is caught early.
 */
public final class Preconditions2 {
    private static final String TAG = "AmazonVideo.Preconditions2";

    private Preconditions2() {
    }

    public static int checkNonNegative(final int value, @Nullable final String template, final Object... args) {
        // The caller's message is formatted first, and then Guava fills in the value. For example,
        // template "size of %s" with argument "list" and value -3 gives "size of list (-3 < 0)".
        Preconditions.checkArgument(value >= 0, format(template, args) + " (%s < 0)", value);
        return value;
    }

    public static long checkNonNegative(final long value, @Nullable final String template, final Object... args) {
        Preconditions.checkArgument(value >= 0, format(template, args) + " (%s < 0)", value);
        return value;
    }

    public static float checkNonNegative(final float value, @Nullable final String template, final Object... args) {
        // NaN fails this check, because NaN >= 0 is false.
        Preconditions.checkArgument(value >= 0, format(template, args) + " (%s < 0)", value);
        return value;
    }

    public static double checkNonNegative(final double value, @Nullable final String template, final Object... args) {
        Preconditions.checkArgument(value >= 0, format(template, args) + " (%s < 0)", value);
        return value;
    }

    public static int checkPositive(final int value, @Nullable final String template, final Object... args) {
        // Zero fails here, unlike in checkNonNegative.
        Preconditions.checkArgument(value > 0, format(template, args) + " (%s <= 0)", value);
        return value;
    }

    public static long checkPositive(final long value, @Nullable final String template, final Object... args) {
        Preconditions.checkArgument(value > 0, format(template, args) + " (%s <= 0)", value);
        return value;
    }

    public static double checkPositive(final double value, @Nullable final String template, final Object... args) {
        // There is no float overload, so a float argument widens to double and uses this one.
        Preconditions.checkArgument(value > 0, format(template, args) + " (%s <= 0)", value);
        return value;
    }

    /**
     * @return the value when non-negative, else (after a weak failure) the fallback.
     */
    public static int checkNonNegativeWeakly(final int value, final int fallback, @Nullable final String template, final Object... args) {
        // The caller's formatted text is passed as an argument, not as the template, so it is not
        // formatted a second time. With value -1 and fallback 0, the failure is reported and 0 is
        // returned when weak mode does not throw.
        return checkStateWeakly(value >= 0, "%s (%s < 0)", format(template, args), value) ? value : fallback;
    }

    public static long checkNonNegativeWeakly(final long value, final long fallback, @Nullable final String template, final Object... args) {
        return checkStateWeakly(value >= 0, "%s (%s < 0)", format(template, args), value) ? value : fallback;
    }

    public static boolean checkStateWeakly(final boolean expression, @Nullable final String template, final Object... args) {
        if (!expression) {
            // This throws only when Throwables2 is in weak-crash mode; otherwise execution
            // continues and false is returned.
            failWeakly(template, args);
        }
        return expression;
    }

    public static boolean checkArgumentWeakly(final boolean expression, @Nullable final String template, final Object... args) {
        // This behaves the same as checkStateWeakly; only the name differs for callers.
        return checkStateWeakly(expression, template, args);
    }

    public static <T> boolean checkNotNullWeakly(@Nullable final T reference, @Nullable final String template, final Object... args) {
        // " is null" is appended to the caller's text, so the template "player" produces "player
        // is null".
        return checkStateWeakly(reference != null, "%s is null", format(template, args));
    }

    public static void failWeakly(@Nullable final String template, final Object... args) {
        Throwables2.propagateIfWeakMode(TAG, format(template, args));
    }

    /**
     * Always throws {@link IllegalStateException}.
     */
    public static void fail(@Nullable final String template, final Object... args) {
        // A null template gives the message "null".
        throw new IllegalStateException(format(template, args));
    }

    public static void checkMainThread() {
        // The message names the offending thread to help trace the caller.
        Preconditions.checkState(isMainThread(), "Must be called on the main thread, not on %s", Thread.currentThread().getName());
    }

    public static void checkNotMainThread() {
        Preconditions.checkState(!isMainThread(), "Must not be called on the main thread");
    }

    public static boolean checkNotMainThreadWeakly() {
        return checkStateWeakly(!isMainThread(), "Must not be called on the main thread");
    }

    /**
     * Checks that every constant of the enum is a key of the map.
     */
    @Nonnull
    public static <K extends Enum<K>, V, M extends Map<K, V>> M checkFullKeyMapping(@Nonnull final Class<K> enumClass, @Nonnull final M map) {
        // An empty blacklist means every constant must appear as a key.
        return checkFullKeyMappingWithBlacklist(enumClass, map, ImmutableSet.<K>of());
    }

    /**
     * Checks that every constant of the enum except those in the blacklist is a key of the map,
     * and that no blacklisted constant is.
     */
    @Nonnull
    public static <K extends Enum<K>, M extends Map<K, ?>> M checkFullKeyMappingWithBlacklist(@Nonnull final Class<K> enumClass,
            @Nonnull final M map, @Nonnull final Set<K> blacklist) {
        // Map keys are already distinct, so only missing or blacklisted constants can fail this
        // check.
        checkFullCoverage(enumClass, map.keySet(), blacklist, "keys of " + map);
        return map;
    }

    /**
     * Checks that every constant of the enum is a value of the map.
     */
    @Nonnull
    public static <V extends Enum<V>, M extends Map<?, V>> M checkFullValueMapping(@Nonnull final Class<V> enumClass, @Nonnull final M map) {
        return checkFullValueMappingWithBlacklist(enumClass, map, ImmutableSet.<V>of());
    }

    @Nonnull
    public static <V extends Enum<V>, M extends Map<?, V>> M checkFullValueMappingWithBlacklist(@Nonnull final Class<V> enumClass,
            @Nonnull final M map, @Nonnull final Set<V> blacklist) {
        // Values can repeat, and repeats collapse in checkFullCoverage. Two keys mapping to the
        // same constant still pass as long as every expected constant appears.
        checkFullCoverage(enumClass, map.values(), blacklist, "values of " + map);
        return map;
    }

    @Nonnull
    public static <E extends Enum<E>, S extends Set<E>> S checkFullSetWithBlacklist(@Nonnull final Class<E> enumClass,
            @Nonnull final S set, @Nonnull final Set<E> blacklist) {
        checkFullCoverage(enumClass, set, blacklist, "set " + set);
        return set;
    }

    @Nonnull
    public static <E extends Enum<E>, L extends List<E>> L checkFullListWithBlacklist(@Nonnull final Class<E> enumClass,
            @Nonnull final L list, @Nonnull final Set<E> blacklist) {
        // Order and repeated entries in the list are ignored; only the set of distinct constants
        // is compared.
        checkFullCoverage(enumClass, list, blacklist, "list " + list);
        return list;
    }

    private static <E extends Enum<E>> void checkFullCoverage(@Nonnull final Class<E> enumClass, @Nonnull final Collection<? extends E> covered,
            @Nonnull final Set<E> blacklist, @Nonnull final String what) {
        Preconditions.checkNotNull(enumClass, "enumClass");
        // The expected set is every constant of the enum except the blacklisted ones.
        final Set<E> expected = Sets.difference(EnumSet.allOf(enumClass), blacklist);
        // Copying collapses duplicates. ImmutableSet rejects nulls, so a null element throws
        // NullPointerException here.
        final Set<E> actual = ImmutableSet.copyOf(covered);
        // This fails both for a missing constant and for a blacklisted constant that is present.
        // With enum {A, B, C}, blacklist {C} and covered {A, C}, the message reports missing [B]
        // and unexpected [C].
        Preconditions.checkArgument(actual.equals(expected), "%s: %s must cover %s (missing %s, unexpected %s)",
                enumClass.getSimpleName(), what, expected, Sets.difference(expected, actual), Sets.difference(actual, expected));
    }

    private static boolean isMainThread() {
        // myLooper() is null on threads without a Looper, so those threads count as not the main
        // thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Nonnull
    private static String format(@Nullable final String template, final Object... args) {
        // Returns "null" for a null template, so messages never throw while being built.
        if (template == null) {
            return "null";
        }
        // Without arguments the template is returned untouched, so a literal '%' such as in "100%"
        // never reaches String.format.
        return (args == null || args.length == 0) ? template : String.format(template, args);
    }
}
