package com.amazon.avod.core;

/**
 * One audio language track of a title, as listed in the title's catalog metadata. The app reads
 * none of its contents; only the list of tracks is kept.
 */
public class AudioLanguageAsset {
}
