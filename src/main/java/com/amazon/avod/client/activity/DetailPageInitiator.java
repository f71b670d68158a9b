package com.amazon.avod.client.activity;

/**
 * Opens a title's detail page for code that runs without a reference to the activity that can open
 * it; the app hands its implementation to {@link com.amazon.avod.client.ActivityInitiator}.
 */
public interface DetailPageInitiator {
}
