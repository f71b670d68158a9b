package com.amazon.avod.userdownload;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * This Singleton helps manage the downloads for the current session.
 */
public class DownloadedNotificationSessionManager
{
   // Maintains the order downloads complete in.
   private LinkedHashMap<String, UserDownload> mDownloadedInSession;
   /**
    * ASINs marked for deletion. Duplicates are allowed, and the list survives clearSession().
    */
   private ArrayList<String> mToBeDeleted;

   /**
    * Returns instance of the {@link DownloadedNotificationSessionManager}.
    * @return
    *    Instance
    */
   public static @Nonnull DownloadedNotificationSessionManager getInstance()
   {
      return SingletonHolder.INSTANCE;
   }

   /**
    * Singleton class constructor.
    */
   private DownloadedNotificationSessionManager() {
      this(new LinkedHashMap<String, UserDownload>(), new ArrayList<String>());
   }

   /**
    * Package protected constructor.
    *
    * Class constructor.
    */
   DownloadedNotificationSessionManager(final @Nonnull LinkedHashMap<String, UserDownload> downloadedInSession,
                                        final @Nonnull ArrayList<String> toBeDeleted) {
      mDownloadedInSession = checkNotNull(downloadedInSession, "downloadedInSession");
      mToBeDeleted = checkNotNull(toBeDeleted, "toBeDeleted");
   }

   /**
    * Checks whether the given asin is in the session or has been marked as to be deleted.
    * @param asin found in the download.
    * @return whether or not the given asin is in the session or marked as to be deleted.
    */
   public boolean isInSession(final @Nonnull String asin) {
      // Also true for an ASIN that is only marked for deletion, including after clearSession().
      return mDownloadedInSession.containsKey(checkNotNull(asin)) || mToBeDeleted.contains(checkNotNull(asin));
   }

   /**
    * Returns the member size.
    * @return the size of the hash map
    */
   public @Nonnegative int getNumDownloadsInSession() {
      return mDownloadedInSession.size();
   }

   /**
    * Returns a new list, in reverse order, with the contents of the sessions.
    * @return list of downloads that have completed downloading in current session.
    */
   public @Nonnull ImmutableList<UserDownload> getDownloadsInSession() {
      // Map order is completion order, so reversing it puts the most recent download first.
      final ImmutableList<UserDownload> list = ImmutableList.copyOf(mDownloadedInSession.values());
      final ArrayList<UserDownload> tempDownloads = new ArrayList<>(list);
      Collections.reverse(tempDownloads);
      return ImmutableList.copyOf(tempDownloads);
   }

   /**
    * Gets the UserDownload in the session based on the given asin.
    * @param asin tied to the requested download.
    * @return download in session if one is found.
    */
   public @Nonnull Optional<UserDownload> getDownloadInSession(final @Nonnull String asin) {
      return Optional.fromNullable(mDownloadedInSession.get(asin));
   }

   /**
    * Returns most recent download to have successfully downloaded their content, or absent if empty.
    * @return newest title that's downloaded.
    */
   public @Nonnull Optional<UserDownload> getNewstDownloadInSession() {
      if (getNumDownloadsInSession() > 0)
      {
         // Index 0 is the newest download because getDownloadsInSession reverses completion order.
         return Optional.of(getDownloadsInSession().get(0));
      }
      else
      {
         return Optional.absent();
      }
   }

   /**
    * Clears session data reset the session.
    */
   public void clearSession() {
      // Only completed downloads are cleared; the to-be-deleted list is kept.
      mDownloadedInSession.clear();
   }

   /**
    * Adds the asin, associated with its download metadata, to the session.
    * @param completedDownload that has successfully completed the download process.
    */
   public void addToSession(final @Nonnull UserDownload completedDownload) {
      checkNotNull(completedDownload);

      // The check is by value and scans the whole map. A different UserDownload with an ASIN
      // already present replaces the stored one but keeps that ASIN's original position in
      // completion order.
      if (!mDownloadedInSession.containsValue(completedDownload)) {
         mDownloadedInSession.put(completedDownload.getAsin(), completedDownload);
      }
   }

   /**
    * Removes the download from the session. For example, when the title has been deleted.
    * @param removedFromSessionDownload that is to be removed.
    */
   public void removeFromSession(final @Nonnull UserDownload removedFromSessionDownload) {
      checkNotNull(removedFromSessionDownload, "download");

      // Removal is by ASIN, so whatever download is stored under that ASIN is removed.
      mDownloadedInSession.remove(removedFromSessionDownload.getAsin());
   }

   /**
    * Add a tobedeleted a extra to the session.
    * @param asin Asin have a tobedeleted extra.
    */
   public void addToBeDeleted(final @Nonnull String asin)
   {
      // Adding an ASIN twice stores it twice, and each removeToBeDeleted call removes only one
      // occurrence.
      mToBeDeleted.add(checkNotNull(asin));
   }

   /**
    * Remove an asin that's been deleted.
    * @param asin The asin to be removed.
    */
   public void removeToBeDeleted(final @Nonnull String asin)
   {
      mToBeDeleted.remove(checkNotNull(asin));
   }

   private static class SingletonHolder {
      private static final DownloadedNotificationSessionManager INSTANCE = new DownloadedNotificationSessionManager();
   }
}
