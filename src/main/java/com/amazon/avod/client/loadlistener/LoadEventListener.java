package com.amazon.avod.client.loadlistener;

/**
 * Told when the thing it listens to (an image, a page of images) has loaded.
 */
public interface LoadEventListener {
    void onLoad();
}
