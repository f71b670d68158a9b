/*
 * Keeps a registry of QA test features keyed by runtime class, behind a global switch that decides
 * whether callers get the working registry or a no-op subclass. Activating or deactivating a
 * feature sends a QALog event and then updates the map. Activating an already-registered class, or
 * deactivating an unregistered one, only logs an error. Since getInstance reads the flag on each
 * call, setEnabled should run before callers fetch and keep an instance.
 */
package com.amazon.avod.qahooks;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
import com.amazon.avod.util.QALog.QAEvent;
import com.amazon.avod.util.QALog.QAMetric;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

public class QAAutomationTestHooks {

    private static volatile boolean sIsEnabled;
    /**
     * Holds at most one feature per runtime class; each singleton has its own map, so features
     * activated on one are not seen through the other.
     */
    private final Map<Class<? extends QATestFeature>, QATestFeature> mFeatures  = new HashMap<Class<? extends QATestFeature>, QATestFeature>();

    private static class SingletonHolder {
        private static final QAAutomationTestHooks INSTANCE  = new QAAutomationTestHooks();
        private static final QAAutomationTestHooks NO_OP_INSTANCE  = new NoOpQAAutomationTestHooks();
    }

    public static final QAAutomationTestHooks getInstance() {
        // A reference fetched before setEnabled(true) stays the no-op instance even after the flag
        // changes.
        return sIsEnabled ? SingletonHolder.INSTANCE : SingletonHolder.NO_OP_INSTANCE;
    }

    private static class NoOpQAAutomationTestHooks extends QAAutomationTestHooks {
        @Override
        public void activateFeature(QATestFeature feature) {
            // no-op
        }
        @Override
        public void deactivateFeature(QATestFeature feature) {
            // no-op
        }
        @Override
        public QATestFeature getFeature(Class<? extends QATestFeature> featureClass) {
            return null;
        }
    }

    private QAAutomationTestHooks() {
        // do nothing
    }

    public static void setEnabled(boolean toggle) {
        // Only enabling sends an event; disabling just flips the flag.
        sIsEnabled = toggle;
        if (toggle) {
            QALog.newQALog(QAEvent.TOGGLE_QA_HOOKS)
                    .addMetric(QAMetric.ENABLED, toggle)
                    .send();
        }
    }

    public void activateFeature(@Nonnull final QATestFeature feature) {
        activateFeature(feature, null /* metricName */, null /* metricValue */);
    }

    public void activateFeature(@Nonnull final QATestFeature feature, @Nullable final QAMetric metricName, @Nullable final String metricValue) {
        // The extra metric is attached only if both name and value are non-null; either one being
        // null drops both.
        final boolean addMetric = (metricName != null && metricValue != null);
        activateFeature(feature, QALog.newQALog(QAEvent.FEATURE_ACTIVATION).addMetricIf(addMetric, metricName, metricValue));
    }

    private void activateFeature(@Nonnull final QATestFeature feature, @Nonnull final QALog qaLogger) {
        checkNotNull(feature, "feature");
        checkNotNull(qaLogger, "log");

        // Keyed by exact runtime class, so a second instance of the same class is rejected and the
        // first one stays registered.
        if (mFeatures.containsKey(feature.getClass())) {
            DLog.errorf("Attempted to activate the %s feature that has already been activated.", feature.getClass().getSimpleName());
        } else {
            qaLogger.addMetric(QAMetric.FEATURE, feature.getClass().getSimpleName())
                    .send();

            mFeatures.put(feature.getClass(), feature);
        }
    }

    public void deactivateFeature(@Nonnull final QATestFeature feature) {
        checkNotNull(feature, "feature");
        if (!mFeatures.containsKey(feature.getClass())) {
            DLog.errorf("Attempted to deactivate the %s feature that was never activated.", feature.getClass().getSimpleName());
        } else {
            QALog.newQALog(QAEvent.FEATURE_DEACTIVATION)
                    .addMetric(QAMetric.FEATURE, feature.getClass().getSimpleName())
                    .send();
            mFeatures.remove(feature.getClass());
        }
    }

    public @Nullable QATestFeature getFeature(final Class<? extends QATestFeature> featureType) {
        // Exact-class lookup: asking for a superclass or interface returns null even if a subclass
        // instance is registered.
        return mFeatures.get(featureType);
    }
}
