package com.amazon.amazonbundlestoreandroid;

/**
 * Told once when a verify/save or construction step ends: both arguments null on success, else the
 * error message and the failure type reported to metrics.
 */
public interface UpdateCompletionHandler {
    void handleCompletion(String errorMessage, String exceptionType);
}
