package com.amazon.avod.content.smoothstream.manifest.validation;

import com.amazon.avod.content.smoothstream.manifest.Manifest;

/**
 * Checks an acquired manifest before it is used, returning the manifest to use.
 */
public interface ManifestValidator {
    Manifest validate(Manifest manifest) throws ManifestValidationException;
}
