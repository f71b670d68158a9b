package com.amazon.avod.playback.sye.statistics;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.SyeConfig;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.ISyePlayer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Reads the live-stream player's statistics at the configured interval and hands them to every
 * registered {@link StatisticsListener}, on the given executor, until that executor shuts down.
 */
public class StatisticsNotifier {
    private final ISyePlayer mPlayer;
    private final Set<StatisticsListener> mListeners = new CopyOnWriteArraySet<>();

    private StatisticsNotifier(@Nonnull final ISyePlayer player) {
        mPlayer = Preconditions.checkNotNull(player, "player");
    }

    /**
     * Creates a notifier that starts reading statistics one interval from now.
     */
    @Nonnull
    public static StatisticsNotifier create(@Nonnull final ISyePlayer player,
            @Nonnull final ScheduledExecutorService executor, @Nonnull final SyeConfig config) {
        Preconditions.checkNotNull(executor, "executor");
        final StatisticsNotifier notifier = new StatisticsNotifier(player);
        final long intervalMillis = config.getStatisticsNotificationIntervalMillis();
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                notifier.notifyListeners();
            }
        }, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
        return notifier;
    }

    public void addListener(@Nonnull final StatisticsListener listener) {
        mListeners.add(Preconditions.checkNotNull(listener, "listener"));
    }

    void notifyListeners() {
        if (mListeners.isEmpty()) {
            return;
        }
        final String statistics;
        try {
            statistics = mPlayer.getStatistics();
        } catch (final RuntimeException e) {
            // The player may already be torn down; the next interval tries again.
            DLog.exceptionf(e, "Could not read the live stream statistics");
            return;
        }
        for (final StatisticsListener listener : mListeners) {
            listener.onStatisticsAvailable(statistics);
        }
    }
}
