package com.amazon.avod.qos;

import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.qos.internal.event.QosEventModelMediaComponent;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.Provides;
import dagger.multibindings.IntoSet;

/**
 * Binds the QoS parts of the media system: the reporter factory and the component that registers
 * the QoS event types with the event manager.
 */
@dagger.Module
public class QoSModule_Dagger {

    @Provides
    EventReporterFactory provideEventReporterFactory(final QosEventReporterFactory reporterFactory) {
        return reporterFactory;
    }

    @Provides
    @IntoSet
    MediaComponent provideEventModelMediaComponent(final QosEventModelMediaComponent component) {
        return component;
    }
}
