/*
 * Declares how bolthttp requests are run: each asynchronous execute accepts either a built Request
 * or a Request.AsyncBuilder, optionally with a Response.Callback and either a Handler or an
 * Executor passed alongside it. The executeSync variants return the Response to the caller
 * instead. The interface holds no state, so how initialize and isInitialized relate to the execute
 * calls is left to the implementation.
 */
package com.amazon.avod.http;

import android.content.Context;
import android.os.Handler;

import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;

import java.util.concurrent.Executor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs service requests, synchronously or asynchronously with an optional callback.
 */
public interface ServiceClientInterface {
    /**
     * Takes an Android Context, the only setup input the interface asks for.
     */
    void initialize(@Nonnull Context context);

    /**
     * Answers whether initialize has taken effect on this client.
     */
    boolean isInitialized();

    <T> void execute(@Nonnull Request<T> request);

    <T> void execute(@Nonnull Request.AsyncBuilder<T> builder);

    <T> void execute(@Nonnull Request<T> request, @Nullable Response.Callback<T> callback);

    <T> void execute(@Nonnull Request.AsyncBuilder<T> builder, @Nullable Response.Callback<T> callback);

    <T> void execute(@Nonnull Request<T> request, @Nullable Response.Callback<T> callback, @Nullable Handler handler);

    <T> void execute(@Nonnull Request.AsyncBuilder<T> builder, @Nullable Response.Callback<T> callback,
            @Nullable Handler handler);

    <T> void execute(@Nonnull Request<T> request, @Nullable Response.Callback<T> callback, @Nullable Executor executor);

    <T> void execute(@Nonnull Request.AsyncBuilder<T> builder, @Nullable Response.Callback<T> callback,
            @Nullable Executor executor);

    <T> Response<T> executeSync(Request<T> request);

    <T> Response<T> executeSync(Request.AsyncBuilder<T> builder);
}
