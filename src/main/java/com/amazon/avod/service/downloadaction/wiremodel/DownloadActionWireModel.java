/*
 * One download action as received from the service; a null canDownload makes
 * DownloadActionTransformer return absent.
 */
package com.amazon.avod.service.downloadaction.wiremodel;

public class DownloadActionWireModel {
  public String entitlementType;
  public String failure;
  public String failureMessageBody;
  public String failureMessageHeader;
  public Boolean canDownload;
  public DownloadActionEntitlementMetadataWireModel userEntitlementMetadata;
}
