package com.amazon.avod.dash.config.weblab;

import com.amazon.avod.content.dash.quality.heuristic.GraphConfig;

/**
 * Graph configuration for Live playback. The block carries no values of its own yet.
 */
public class WebLabGraphConfigLive implements GraphConfig {

    private WebLabGraphConfigLive() {
    }

    public static WebLabGraphConfigLive getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static final class SingletonHolder {
        private static final WebLabGraphConfigLive INSTANCE = new WebLabGraphConfigLive();
    }
}
