package com.amazon.avod.media.events.clientapi;

import javax.annotation.Nonnull;

/**
 * The media events service: starts a session (bootstrap) and takes reports.
 */
public interface MediaReportClient {
    BootstrapConfig bootstrap() throws InvalidRequestException, ServerResponseException;

    UpdateConfig submitReport(@Nonnull MediaReport mediaReport) throws InvalidRequestException, ServerResponseException;
}
