/*
 * Sends one bundle store request and reports its outcome to an ApiResponseHandler on the main
 * thread. apiCall builds a Retrofit client from the current base URL, lets the subclass choose the
 * call through makeApiCall, and enqueues it with this object as the callback. Retrofit then calls
 * onResponse or onFailure, and each of these calls the handler once.
 */
package com.amazon.amazonbundlestoreandroid.Retrofit;

import android.os.Handler;
import android.os.Looper;

import com.amazon.amazonbundlestoreandroid.Retrofit.Api.ApiResponseHandler;
import com.amazon.amazonbundlestoreandroid.Retrofit.Api.ErrorResponse;
import com.amazon.amazonbundlestoreandroid.util.Utilities;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Runs one bundle store request (the subclass makes the call) and hands the outcome to the
 * ApiResponseHandler on the main thread.
 */
public abstract class GenericController<T> implements Callback<T> {

    /**
     * The bundle store's base URL, a setting: tests and local runs point it at a server on this
     * machine with setBaseUrl. It must end with "/".
     */
    private static final String DEFAULT_BASE_URL = "https://bundlestore.example/";

    /**
     * Read on every apiCall, so setBaseUrl takes effect from the next request on; volatile so a
     * change made on one thread is seen by requests started on another.
     */
    private static volatile String baseUrl = DEFAULT_BASE_URL;

    /**
     * Retrofit hands its callbacks to this executor, which posts each one to a new Handler on the
     * main looper, so onResponse, onFailure and the handler all run on the main thread.
     */
    private static final Executor MAIN_THREAD = new Executor() {
        @Override
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    private final ApiResponseHandler<T> apiResponseHandler;

    protected GenericController(ApiResponseHandler<T> apiResponseHandler) {
        this.apiResponseHandler = apiResponseHandler;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public abstract Call<T> makeApiCall(BundleStoreApi bundleStoreApi);

    public void apiCall() {
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(MAIN_THREAD)
                .build();
        // The request runs asynchronously, so this method returns before any result arrives.
        makeApiCall(retrofit.create(BundleStoreApi.class)).enqueue(this);
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // A successful status with a null body counts as an error: a 204 reply, for example, gives
        // ErrorResponse(204, "HTTP 204 ..."), since a successful response has no error body.
        if (response.isSuccessful() && response.body() != null) {
            apiResponseHandler.handleResponse(response, response.body(), null);
        } else {
            apiResponseHandler.handleResponse(response, null, new ErrorResponse(response.code(), getErrorMessage(response)));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Utilities.printError("[ABS Exception] Request to " + call.request().url() + " failed", t);
        // No HTTP response exists here, so the code is 0 and the response is null; a throwable
        // with no message yields the text "null" through String.valueOf.
        apiResponseHandler.handleResponse(null, null, new ErrorResponse(0, String.valueOf(t.getMessage())));
    }

    /**
     * The error body's text when there is one, else the HTTP status line's message.
     */
    private String getErrorMessage(Response<T> response) {
        final ResponseBody errorBody = response.errorBody();
        if (errorBody != null) {
            try {
                // string() consumes the whole body, so it can be read only once; the finally block
                // closes it whether the read succeeded, failed or returned empty text.
                final String text = errorBody.string();
                if (!text.isEmpty()) {
                    return text;
                }
            } catch (IOException e) {
                Utilities.printError("[ABS Exception] Unable to read error body", e);
            } finally {
                errorBody.close();
            }
        }
        // Reached when there is no error body, an empty one or a failed read; a 500 reply, for
        // example, gives "HTTP 500 " followed by the status message.
        return "HTTP " + response.code() + " " + response.message();
    }
}
