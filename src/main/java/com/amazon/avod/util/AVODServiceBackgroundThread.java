/*
 * Runs one HTTP service call on its own thread and reports the outcome to a Handler as a Message.
 * The Message's what field is a ServiceResponseStatus code, and its obj is either the client's
 * result or the caught exception. Each handled failure category also increments a counter metric
 * tagged with the API name. Construct the thread with the client, parameters and handler, then
 * start it; the handler reference is dropped after the one delivery.
 */
package com.amazon.avod.util;

import android.os.Handler;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.service.HttpServiceClient;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.bolthttp.BoltException;
import com.google.common.collect.ImmutableList;

import java.util.Map;

public class AVODServiceBackgroundThread extends Thread {
    private final String mApiName;
    private final HttpServiceClient<? extends Object> mHttpServiceClient;
    /**
     * Not final because run clears it in the finally block, so the thread keeps no reference to
     * the handler after posting.
     */
    private Handler mHandler;
    private final Map<String, String> mParameters;

    public AVODServiceBackgroundThread(String apiName, Map<String, String> parameters, HttpServiceClient<? extends Object> httpServiceClient, Handler handler) {
        super("AIV.AVODServiceBackgroundThread");
        this.mApiName = apiName;
        this.mParameters = parameters;
        this.mHttpServiceClient = httpServiceClient;
        this.mHandler = handler;
    }

    @Override
    public void run() {
        // The success path or the matching catch overwrites these. The initial null and 0 reach
        // the handler only if something other than an Exception, such as an Error, is thrown.
        Object result = null;
        int statusCode = 0;
        try {
            DLog.devf("Executing service call");
            result = this.mHttpServiceClient.execute(this.mParameters);
            statusCode = ServiceResponseStatus.SUCCESS.getCode();
        } catch (AVODRemoteException avodEx) {
            result = avodEx;
            // A remote exception without an error code is treated as a malformed response rather
            // than as an error reported by the service.
            if (avodEx.getErrorCode() == null) {
                DLog.warnf("Invalid service response");
                statusCode = ServiceResponseStatus.INVALID_SERVICE_RESPONSE_ERROR.getCode();
                reportError(ServiceResponseStatus.INVALID_SERVICE_RESPONSE_ERROR.getMetricName());
            } else {
                DLog.warnf("Service error response %s", avodEx.getErrorCode());
                statusCode = ServiceResponseStatus.SERVICE_ERROR.getCode();
                reportError(ServiceResponseStatus.SERVICE_ERROR.getMetricName());
            }
        } catch (BoltException boltEx) {
            DLog.warnf("HTTP error in service call");
            result = boltEx;
            statusCode = ServiceResponseStatus.NETWORK_ERROR.getCode();
            reportError(ServiceResponseStatus.NETWORK_ERROR.getMetricName());
        } catch (RequestBuildException ioEx) {
            DLog.warnf("HTTP error in service call");
            result = ioEx;
            statusCode = ServiceResponseStatus.INVALID_REQUEST.getCode();
            reportError(ServiceResponseStatus.INVALID_REQUEST.getMetricName());
        } catch (Exception ex) {
            DLog.warnf("Unknown error in service call: %s", ex.getMessage());
            result = ex;
            statusCode = ServiceResponseStatus.UNKNOWN_ERROR.getCode();
            reportError(ServiceResponseStatus.UNKNOWN_ERROR.getMetricName());
        } finally {
            if (this.mHandler != null) {
                this.mHandler.sendMessage(this.mHandler.obtainMessage(statusCode, result));
            }
            this.mHandler = null;
        }
    }

    private void reportError(String metricCode) {
        // The counter's dimensions are the API name and the literal "Counter", so each error
        // category is counted separately per API.
        Profiler.reportCounterMetric(new SimpleCounterMetric(metricCode, ImmutableList.of(this.mApiName, "Counter")));
    }
}
