package com.amazon.avod.content.dash.quality.heuristic;

/**
 * The outcome of a fragment download as reported to the heuristics, with the code the heuristics
 * engine takes.
 */
public enum DownloadStatus {
    Success(0),
    PartSuccess(1),
    Failed(2),
    Cancelled(3),
    Existing(4);

    private final int mStatusCode;

    DownloadStatus(final int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
