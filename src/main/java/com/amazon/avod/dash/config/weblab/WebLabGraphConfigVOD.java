package com.amazon.avod.dash.config.weblab;

import com.amazon.avod.content.dash.quality.heuristic.GraphConfig;

/**
 * Graph configuration for VOD playback. The block carries no values of its own yet.
 */
public class WebLabGraphConfigVOD implements GraphConfig {

    private WebLabGraphConfigVOD() {
    }

    public static WebLabGraphConfigVOD getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static final class SingletonHolder {
        private static final WebLabGraphConfigVOD INSTANCE = new WebLabGraphConfigVOD();
    }
}
