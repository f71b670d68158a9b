/*
 * Holds one process-wide HTTP client wrapper whose underlying BoltHttpClient is built lazily.
 * initialize stores a memoized supplier; on the first execute or executeSync call, that supplier
 * reads the connectivity and Wi-Fi services from the given context and builds the client. It adds
 * an HTTP proxy only when debug configuration is enabled and the device is on the "ilaw" Wi-Fi
 * network. Every execute and executeSync overload forwards to that single client, so initialize
 * must run before any of them; until then the supplier field is null and a call throws
 * NullPointerException.
 */
package com.amazon.avod.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.amazon.avod.core.Framework;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.bolthttp.BoltConfig;
import com.amazon.bolthttp.BoltHttpClient;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides access to a BoltHttpClient instance.
 */
public class ServiceClient implements ServiceClientInterface {

    private final InitializationLatch mInitializationLatch;

    /**
     * Assigned only in initialize; calling initialize again replaces the supplier, so a fresh
     * client is built on the next use.
     */
    private Supplier<BoltHttpClient> mHttpClient;

    private static class SingletonHolder {
        /**
         * The holder class defers creating the default instance until getInstance first runs;
         * volatile makes replacements by resetInstance or setInstance visible to other threads.
         */
        private static volatile ServiceClient sInstance = new ServiceClient();
    }

    ServiceClient() {
        mInitializationLatch = new InitializationLatch(this);
    }

    public static ServiceClient getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Replaces this singleton with a fresh instance.
     */
    public static void resetInstance() {
        // Callers that already hold the old instance keep using it; the new one starts
        // uninitialized and needs its own initialize call.
        SingletonHolder.sInstance = new ServiceClient();
    }

    /**
     * Allows external subsystem to customize the ServiceClient singleton.
     *
     * @param serviceClient instance to use as the ServiceClientSingleton
     */
    public static void setInstance(@Nonnull final ServiceClient serviceClient) {
        Preconditions.checkNotNull(serviceClient, "serviceClient");
        SingletonHolder.sInstance = serviceClient;
    }

    @Override
    public void initialize(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        // The start and complete calls bracket only the assignment of the supplier; the client
        // itself is not built here, so a completed latch does not mean a client exists yet.
        mInitializationLatch.start(120, TimeUnit.SECONDS);
        // Defer creating the BoltHttpClient until it is first used.
        mHttpClient = Suppliers.memoize(() -> {
            // Memoize runs this lambda once, on the first get, so this trace measures a single
            // client build and the captured context stays referenced until then.
            TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "CreateBoltHttpClient");
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Checked once at build time; joining or leaving that network later does not change
            // the proxy of the already built client.
            final boolean isConnectedToILAW = isConnectedToIlawNetwork(wifiManager);
            BoltConfig boltConfig = BoltConfig.builder()
                    .setThreadingModel(new ProfiledThreadingModel())
                    .setLoggingLevel(BoltConfig.LoggingLevel.STANDARD)
                    .setLogTag("AmazonVideo.http")
                    .setConnectivityManager(connectivityManager)
                    .setWifiManager(wifiManager)
                    .setProxy(isConnectedToILAW ? createILAWHttpProxy() : null)
                    .build();
            final BoltHttpClient client = new BoltHttpClient(boltConfig);
            Profiler.endTrace(traceKey);
            return client;
        });
        mInitializationLatch.complete();
    }

    private static boolean isConnectedToIlawNetwork(@Nonnull final WifiManager wifiManager) {
        if (!Framework.isDebugConfigurationEnabled()) {
            return false;
        } else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Android reports a UTF-8 SSID wrapped in double quotes, hence the quoted literal; the
            // comparison ignores case.
            return wifiInfo != null && wifiInfo.getSSID().equalsIgnoreCase("\"ilaw\"");
        }
    }

    @Nonnull
    private Proxy createILAWHttpProxy() {
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress("ilaw-proxy.example", 3128));
    }

    @Override
    public boolean isInitialized() {
        return mInitializationLatch.isInitialized();
    }

    @Override
    public <T> void execute(@Nonnull final Request<T> request) {
        // The first call of any execute or executeSync overload triggers the client build on the
        // calling thread.
        mHttpClient.get().execute(request);
    }

    @Override
    public <T> void execute(@Nonnull final Request.AsyncBuilder<T> builder) {
        mHttpClient.get().execute(builder);
    }

    @Override
    public <T> void execute(@Nonnull final Request<T> request, @Nullable final Response.Callback<T> callback) {
        mHttpClient.get().execute(request, callback);
    }

    @Override
    public <T> void execute(@Nonnull final Request.AsyncBuilder<T> builder, @Nullable final Response.Callback<T> callback) {
        mHttpClient.get().execute(builder, callback);
    }

    @Override
    public <T> void execute(@Nonnull final Request<T> request, @Nullable final Response.Callback<T> callback,
            @Nullable final Handler handler) {
        mHttpClient.get().execute(request, callback, handler);
    }

    @Override
    public <T> void execute(@Nonnull final Request.AsyncBuilder<T> builder, @Nullable final Response.Callback<T> callback,
            @Nullable final Handler handler) {
        mHttpClient.get().execute(builder, callback, handler);
    }

    @Override
    public <T> void execute(@Nonnull final Request<T> request, @Nullable final Response.Callback<T> callback,
            @Nullable final Executor executor) {
        mHttpClient.get().execute(request, callback, executor);
    }

    @Override
    public <T> void execute(@Nonnull final Request.AsyncBuilder<T> builder, @Nullable final Response.Callback<T> callback,
            @Nullable final Executor executor) {
        mHttpClient.get().execute(builder, callback, executor);
    }

    @Override
    public <T> Response<T> executeSync(final Request<T> request) {
        // Returns the client's response to the caller directly instead of passing it to a
        // callback.
        return mHttpClient.get().executeSync(request);
    }

    @Override
    public <T> Response<T> executeSync(final Request.AsyncBuilder<T> builder) {
        return mHttpClient.get().executeSync(builder);
    }

}
