// Stand-in for the Bolt HTTP client library (com.amazon.bolthttp): the run of a request was cancelled.
package com.amazon.bolthttp;

public class CancelledException extends Exception {
    public CancelledException(final String message) {
        super(message);
    }
}
