package com.amazon.avod.media.events.dagger;

import android.content.Context;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.BatchDispatcherListener;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaReportDispatcherServices;
import com.amazon.avod.media.events.PersistentMediaEventQueue;
import com.amazon.avod.media.events.clientapi.BoltMediaReportClient;
import com.amazon.avod.media.events.clientapi.MediaReportClient;
import com.amazon.avod.media.events.dao.MediaEventDAO;
import com.amazon.avod.media.events.dao.MediaEventsDatabase;
import com.amazon.avod.media.events.dao.MediaEventsDatabaseNoOpUpgradeManager;
import com.amazon.avod.media.events.dao.MediaReportDAO;
import com.amazon.avod.media.events.dao.SQLiteMediaEventDAO;
import com.amazon.avod.media.events.dao.SQLiteMediaReportDAO;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.Provides;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

/**
 * Provides Media Event Related objects so that the
 * proper dependencies are created and injected (Through the application's component.)
 * For the applications using Dagger2.
 */
@dagger.Module
public class MediaEventModule_Dagger {

    /**
     * Provides a ScheduledExecutorService that is used by Aloysius components.
     *
     * @return {@link ScheduledExecutorService}
     */
    @Provides
    @Singleton
    public ScheduledExecutorService provideScheduledExecutorService() {
        // hard coding the number of threads here.
        final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(2);
        // Singleton scope means the dispatcher and the bootstrap loader are handed this same pool,
        // so all their scheduled work shares these two threads.
        return scheduledExecutorService;
    }

    /**
     * Provides a DBOpenHelper Supplier used by Aloysius's SQLite implementations.
     *
     * @param context the current context
     * @return {@link DBOpenHelperSupplier}
     */
    @Provides
    @Singleton
    public DBOpenHelperSupplier provideDBOpenHelperSupplier(Context context) {
        // The application context is used so this singleton does not keep a shorter-lived context,
        // such as an Activity, reachable for the life of the component.
        return new DBOpenHelperSupplier(context.getApplicationContext(),
                new MediaEventsDatabaseNoOpUpgradeManager(context.getApplicationContext()),
                MediaEventsDatabase.getInstance());
    }

    /**
     * Provides a MediaEventDAO used by Aloysius.
     *
     * @param dbOpenHelperSupplier the DB Open Helper Supplier
     * @return {@link MediaEventDAO}
     */
    @Provides
    @Singleton
    public MediaEventDAO provideMediaEventDAO(DBOpenHelperSupplier dbOpenHelperSupplier) {
        // The event and report DAOs both take this same singleton supplier, so their tables live
        // in the one mediaEvents database.
        return new SQLiteMediaEventDAO(dbOpenHelperSupplier);
    }

    /**
     * Provides a MediaReportDAO used by Aloysius.
     *
     * @param dbOpenHelperSupplier the DB Open Helper Supplier
     * @param context the application context
     * @return {@link MediaReportDAO}
     */
    @Provides
    @Singleton
    public MediaReportDAO provideMediaReportDAO(DBOpenHelperSupplier dbOpenHelperSupplier,
                                                Context context) {
        // AloysiusConfig is the process-wide instance, the same one SQLiteMediaEventDAO reads its
        // bind-value limit from when built through its public constructor.
        return new SQLiteMediaReportDAO(dbOpenHelperSupplier,
                AloysiusConfig.getInstance(),
                context);
    }

    /**
     * Provides an MediaEventQueue used by Aloysius.
     *
     * @param mediaEventDAO the Media Event DAO
     * @return {@link MediaEventQueue}
     */
    @Provides
    @Singleton
    public MediaEventQueue provideMediaEventQueue(final MediaEventDAO mediaEventDAO) {
        // The shared Jackson object mapper is passed in, so each queue does not build its own.
        return new PersistentMediaEventQueue(mediaEventDAO,
                JacksonCache.OBJECT_MAPPER);
    }

    /**
     * Provides an batch dispatcher listener used by Aloysius.
     *
     * @param mediaEventProducers the set of MediaEventProducers
     * @return {@link BatchDispatcherListener}
     */
    @Provides
    @Singleton
    public BatchDispatcherListener provideBatchDispatcherListener(final Set<MediaEventProducer> mediaEventProducers) {
        // Dagger builds this set from every set contribution bound in the component, and the
        // listener gets all of them.
        return new BatchDispatcherListener(mediaEventProducers);
    }

    /**
     * Provides a MediaEventDispatcher used by Aloysius.
     *
     * @param mediaEventQueue the MediaEventQueue
     * @param mediaReportDAO the MediaReportDAO
     * @param services the services MediaReportDispatcher needs
     * @param scheduledExecutorService a ScheduledExecutorService that will run the queue
     * @param qosEventReporterFactory the QoSEventReporter factory.
     * @param batchDispatcherListener the batch dispatch listener.
     * @return {@link MediaEventDispatcher}
     */
    @Provides
    @Singleton
    public MediaEventDispatcher provideMediaEventDispatcher(MediaEventQueue mediaEventQueue,
                                                            MediaReportDAO mediaReportDAO,
                                                            MediaReportDispatcherServices services,
                                                            ScheduledExecutorService scheduledExecutorService,
                                                            QosEventReporterFactory qosEventReporterFactory,
                                                            BatchDispatcherListener batchDispatcherListener) {
        // Apart from the QoS reporter factory, every argument is a singleton from this module, so
        // the dispatcher shares its queue, report DAO, services and executor with the other
        // objects built here.
        return new MediaEventDispatcher(mediaEventQueue,
                        mediaReportDAO,
                        services,
                        scheduledExecutorService,
                        qosEventReporterFactory,
                        batchDispatcherListener);
    }

    /**
     * Provides a MediaReportDispatcherServices.
     *
     * @param mediaReportClient the client for the Media Report Service
     * @return {@link MediaReportDispatcherServices}
     */
    @Provides
    @Singleton
    public MediaReportDispatcherServices provideMediaReportDispatcherServices(MediaReportClient mediaReportClient) {
        // A new config object is created here, but singleton scope means this runs once per
        // component.
        return new MediaReportDispatcherServices(mediaReportClient,
                        new MediaReportDispatcherServices.MediaReportDispatcherServicesConfig(),
                        NetworkConnectionManager.getInstance());
    }

    /**
     * Provides a {@link MediaReportClient} that will be used by the
     * MediaReportDispatcherServices to communicate to the Media Report Service.
     *
     * @return {@link MediaReportClient}
     */
    @Provides
    @Singleton
    public MediaReportClient provideMediaReportClient() {
        // The client takes the process-wide ServiceClient and the shared JSON factory; only the
        // config and the request builder factory are created here.
        final BoltMediaReportClient.MediaReportClientConfig config = new BoltMediaReportClient.MediaReportClientConfig();

        final BoltMediaReportClient.BoltATVRequestBuilderFactory boltATVRequestBuilderFactory =
                new BoltMediaReportClient.BoltATVRequestBuilderFactory();

        return new BoltMediaReportClient(
                boltATVRequestBuilderFactory,
                JacksonJsonFactoryCache.JSON_FACTORY,
                ServiceClient.getInstance(),
                config);
    }

    /**
     * Provides an AppBootstrapLoader.
     *
     * @param mediaReportClient {@link MediaReportClient}
     * @param mediaEventDispatcher {@link MediaEventDispatcher}
     * @param services {@link MediaReportDispatcherServices}
     * @param scheduledExecutorService {@link ScheduledExecutorService}
     * @return {@link AloysiusBootstrapLoader}
     */
    @Provides
    @Singleton
    public AloysiusBootstrapLoader provideAppBootstrapLoader(
            MediaReportClient mediaReportClient,
            MediaEventDispatcher mediaEventDispatcher,
            MediaReportDispatcherServices services,
            ScheduledExecutorService scheduledExecutorService) {
        // The loader receives the same client, dispatcher, services and executor instances
        // injected elsewhere, so the work it schedules runs on the shared two-thread pool.
        return new AloysiusBootstrapLoader(mediaReportClient,
                        mediaEventDispatcher,
                        services,
                        AloysiusConfig.getInstance(),
                        AloysiusBootstrapLoader.AloysiusBootstrapLoaderConfig.getInstance(),
                        scheduledExecutorService);
    }
}
