package com.amazon.avod.content.smoothstream.manifest.validation;

/**
 * Creates the validator that acquired manifests are checked with.
 */
public class ManifestValidatorFactory {
    public ManifestValidator createManifestValidator() {
        return new ManifestStructureValidator();
    }
}
