/*
 * Terminates the running JVM with exit status 0 whenever run.
 */
package com.amazon.avod;

public class DefaultShutdownRunnable implements Runnable {
    @Override
    public void run() {
        System.exit(0);
    }
}
