package com.amazon.avod.service.downloadaction.wiremodel;

import java.util.List;

/**
 * Wire model object so that we can pull in the entire JSON response payload.
 */
public class DownloadActionResponseWireModel {
  /**
   * The parser reads only the first element.
   */
  public List<DownloadActionWireModel> downloadAction;
}
