package com.amazon.avod.content.dash.quality.heuristic;

/**
 * Whether the heuristics engine reviews a download's progress before it ends (and may abandon it
 * early) or not. The native engine receives the ordinal.
 */
public enum ReviewDownloadProgressStrategy {
    NO_REVIEW_DOWNLOAD_PROGRESS,
    EARLY_REVIEW_DOWNLOAD_PROGRESS
}
