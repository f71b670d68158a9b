package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.util.BetaConfig;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class ManifestUploaderFactory {
    @Nonnull
    private final ManifestCapturerConfig mConfig;

    @Nonnull
    private final BetaConfig mBetaConfig;

    /**
     * Uses the shared config and the BetaConfig singleton.
     */
    public ManifestUploaderFactory() {
        this(ManifestCapturerConfig.INSTANCE, BetaConfig.getInstance());
    }

    /**
     * Package-private so a config and BetaConfig can be injected. Both must be non-null.
     */
    ManifestUploaderFactory(@Nonnull final ManifestCapturerConfig config, @Nonnull final BetaConfig betaConfig) {
        mConfig = Preconditions.checkNotNull(config, "manifestCapturerConfig");
        mBetaConfig = Preconditions.checkNotNull(betaConfig, "betaConfig");
    }

    @Nonnull
    public ManifestUploader createManifestUploader() {
        // Config flags are read on each call, so a config change only affects uploaders created
        // afterwards.
        List<ManifestUploader> manifestUploaders = new ArrayList<>();

        // Upload to crashboards if enabled via the ConfigService
        if (mConfig.isCrashboardsUploadEnabled()) {
            manifestUploaders.add(new CrashboardManifestUploader());
        }

        // Upload to the PostManifest Kinesis stream if enabled via config AND via beta or remote Weblab
        if (mConfig.isKinesisUploadEnabled() && mConfig.getKinesisEnabledViaBetaOrWeblab(mBetaConfig)) {
            manifestUploaders.add(new PostManifestKinesisUploader());
        }

        // Write to external storage if enabled via config
        if (mConfig.isExternalStorageDownloadEnabled()) {
            manifestUploaders.add(new ExternalStorageManifestWriter());
        }

        // With every sink disabled, the composite receives an empty list.
        return new CompositeManifestUploader(manifestUploaders);
    }
}
