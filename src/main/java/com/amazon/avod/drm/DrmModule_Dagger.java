package com.amazon.avod.drm;

import com.amazon.avod.drm.playready.DrmSystemImpl;
import com.amazon.avod.media.framework.MediaComponent;

import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoSet;

import javax.inject.Singleton;

/**
 * Dagger module binding the DRM system (the PlayReady/Widevine system) and adding the licence
 * cleaner to the media system's components.
 */
@Module
public class DrmModule_Dagger {
    @Provides
    @Singleton
    BaseDrmSystem provideBaseDrmSystem(final DrmSystemImpl drmSystem) {
        return drmSystem;
    }

    @Provides
    @IntoSet
    MediaComponent provideLicenseCleaner(final DrmLicenseCleaner licenseCleaner) {
        return licenseCleaner;
    }
}
