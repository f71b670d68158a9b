package com.amazon.avod.userdownload.internal;

import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadMetadata;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stores the all downloads and all master ASIN mappings in memory
 */
public class UserDownloadMemoryCache {

    /***
     * Keeps track of all offer ASINs and their master ASINs
     */
    private final Map<String, String> mMasterAsinMemoryCache = Maps.newHashMap();

    /**
     * All downloads, each mapped to itself for lookup.
     */
    private final Map<UserDownload, UserDownload> mDownloadsLookupMemoryCache = Maps.newHashMap();
    private ImmutableSet<UserDownload> mDownloadsMemoryCache = ImmutableSet.of();

    public UserDownloadMemoryCache(@Nonnull final ImmutableMap<String, String> offerAsinToMasterAsinMap,
                                   @Nonnull final ImmutableSet<UserDownload> downloads){
        Preconditions.checkNotNull(offerAsinToMasterAsinMap, "offerAsinToMasterAsinMap");
        Preconditions.checkNotNull(downloads, "downloads");

        // The set is kept as passed in, and the lookup map is built from it. Later changes replace
        // this field with a new set rather than modifying it, so a set returned by
        // getAllDownloads() is a snapshot.
        mDownloadsMemoryCache = downloads;
        mMasterAsinMemoryCache.putAll(offerAsinToMasterAsinMap);
        for (final UserDownload download : mDownloadsMemoryCache){
            mDownloadsLookupMemoryCache.put(download, download);
        }
    }

    /**
     * Add a download to the memory cache.
     *
     * @param download The download to add.
     * @param mappings The mappings of all offers for this download.
     * @return The master ASIN mappings for the added downloads.
     */
    @Nonnull
    ImmutableMap<ContentType, OfferIndex> addAndResolve(@Nonnull final UserDownload download,
                                                        @Nonnull final ImmutableMultimap<ContentType, OfferId> mappings) {

        /* Use the offer ASINs to resolve the master ASIN for each of the maps, the scope is limited to the download(s) being added only. */
        final ImmutableMap<ContentType, OfferIndex> downloadAsinGroups = resolveMasterAsinsForDownload(download, mappings);

        /* And repopulate that of any downloads that are in the same group */
        for (final UserDownload updateCandidate : getDownloadsToUpdate(download)) {
            // Candidates are computed only after resolveMasterAsinsForDownload has recorded this
            // download's offer ASINs, because isSameTitle compares master ASINs from the map. The
            // download has not been added to the set yet, so a brand-new download is never its own
            // candidate.
            update(updateCandidate);
        }

        // Add/replace the download
        mDownloadsMemoryCache = ImmutableSet.<UserDownload>builder().add(download).addAll(mDownloadsMemoryCache).build();
        // An equal key is already present when the download replaces one, so this overwrites the
        // value with the new instance and keeps the old key object.
        mDownloadsLookupMemoryCache.put(download, download);

        return downloadAsinGroups;
    }

    /**
     * Generate, and return, master ASIN group for each of the {@link OfferId}s. To resolve the master ASIN for
     * each offer group, we:
     *
     * 1. Find if there is already an entry in the cache for any of the offer ASINs in the group,
     * 2. If not, find an offer ASIN to use as the master. Prefer in order:
     *    a. The first preferred ID,
     *    b. The first ASIN.
     *
     * @param download The {@link UserDownload} we are creating the master ASIN3s for.
     * @param offerIdsByContentType A mapping of offer IDs to their content type.
     * @return The mapping of content type to{@link OfferIndex}
     */
    @Nonnull
    private ImmutableMap<ContentType, OfferIndex> resolveMasterAsinsForDownload(
            @Nonnull final UserDownload download,
            final ImmutableMultimap<ContentType, OfferId> offerIdsByContentType) {
        // Each content type appears once in keySet(), so the builder never gets a duplicate key.
        final ImmutableMap.Builder<ContentType, OfferIndex> result = ImmutableMap.builder();

        // First scan the cache for any of the new offer ASINs and determine if there is an existing
        // master ASIN, if there is more than one then use the first
        for (final ContentType contentType : offerIdsByContentType.keySet()) {
            // Every key of the multimap has at least one value, so this set is never empty and the
            // iterator().next() below is safe. The set keeps the multimap's order, and that order
            // decides "first".
            final ImmutableSet<OfferId> offerIds = ImmutableSet.copyOf(offerIdsByContentType.get(contentType));

            String masterAsin;
            // A mapping already held by any offer in the group wins over a preferred ID. Example:
            // offers A (unmapped), B (preferred) and C (mapped to M) give master M. Without C, the
            // master would be B.
            final Optional<String> foundMasterAsin = getExistingMasterAsin(offerIds);
            if (!foundMasterAsin.isPresent()) {
                // No existing master ASIN found and we need to determine one, default to the first offer ASIN
                masterAsin = offerIds.iterator().next().getOfferId();

                // But if one of the entries is a preferred ID, then use that as the preferred master ASIN
                String preferredId = null;
                for (final OfferId offerId : offerIds) {
                    if (offerId.isPreferredId()) {
                        preferredId = offerId.getOfferId();
                        break;
                    }
                }

                if (preferredId != null) {
                    masterAsin = preferredId;
                }
            } else {
                // Existing master ASIN found, just use it
                masterAsin = foundMasterAsin.get();
            }

            // At this point we have our master ASIN, whether it existed previously
            // or is newly decided, save it to memory to track it.
            for (final OfferId offerId : offerIds) {
                // This overwrites existing mappings too, so an offer that pointed to a different
                // master is moved to this group's master.
                mMasterAsinMemoryCache.put(offerId.getOfferId(), masterAsin);
            }

            result.put(contentType, new OfferIndex(offerIds, masterAsin));
        }

        /*
         * Ensure a download that we're adding exists in the set of returned ASIN maps. Having not
         * returned an entry for this download means there is an error in the logic above.
         */
        Preconditions.checkState(mMasterAsinMemoryCache.containsKey(download.getAsin()), "No master asin specified for download: %s", download);

        // And return the final master ASINs
        return result.build();
    }

    /**
     * Geta all the downloads that are sharing the same title or season as the download passed in
     * @param download The download being added.
     * @return Downloads that will need to be updated given the download that was just added.
     */
    ImmutableSet<UserDownload> getDownloadsToUpdate(@Nonnull final UserDownload download) {

        /*
         * Create mapping from the download to the download we'll have as a result of this add/update.
         * We only populate this for downloads that are getting their metadata updated.
         */
        final ImmutableSet.Builder<UserDownload> groupBuilder = ImmutableSet.builder();

        // Matching candidates are returned as rebuilt copies. The cached downloads are untouched
        // until update() is called with each copy.
        for (final UserDownload updateCandidate : mDownloadsMemoryCache) {

            // If the titles match, both titles need to be updated
            if (isSameTitle(download, updateCandidate)) {
                // Update the top-level title metadata
                UserDownload downloadToPersist = UserDownload.newBuilder(updateCandidate)
                                                             .setTitleMetadata(download.getTitleMetadata())
                                                             .build();
                // A title match takes precedence. The season branch runs only when the master
                // ASINs differ.
                groupBuilder.add(downloadToPersist);
            }
            // If the seasons match, both the season metadata needs to be updated
            else if (isSameSeason(download, updateCandidate)) {
                // Update the season metadata
                UserDownloadMetadata updatedDownloadMetadata = UserDownloadMetadata.newBuilder(updateCandidate.getTitleMetadata())
                        .setSeasonMetadata(download.getTitleMetadata().getSeasonMetadata())
                        .build();
                UserDownload downloadToPersist = UserDownload.newBuilder(updateCandidate)
                                                             .setTitleMetadata(updatedDownloadMetadata)
                                                             .build();
                groupBuilder.add(downloadToPersist);
            }
        }

        return groupBuilder.build();
    }

    /**
     * Checks whether two downloads are associated with the same title.
     *
     * @param downloadA A {@link UserDownload}
     * @param downloadB A {@link UserDownload}
     * @return <code>true</code> if the downloads represent the same title, <code>false</code>
     *  otherwise.
     */
    private boolean isSameTitle(@Nonnull final UserDownload downloadA, @Nonnull final UserDownload downloadB) {
        // The download being added always has a mapping, because resolveMasterAsinsForDownload
        // checks it. A candidate whose ASIN is unmapped therefore never matches.
        return Objects.equal(
                mMasterAsinMemoryCache.get(downloadA.getAsin()),
                mMasterAsinMemoryCache.get(downloadB.getAsin())
        );
    }

    /**
     * Checks whether two downloads are associated with the same season.
     *
     * @param downloadA A {@link UserDownload}
     * @param downloadB A {@link UserDownload}
     * @return <code>true</code> if the downloads represent the same season, <code>false</code>
     *  otherwise.
     */
    private boolean isSameSeason(@Nonnull final UserDownload downloadA, @Nonnull final UserDownload downloadB) {
        final Optional<UserDownloadMetadata.SeasonMetadata> seasonMetadataA = downloadA.getTitleMetadata().getSeasonMetadata();
        final Optional<UserDownloadMetadata.SeasonMetadata> seasonMetadataB = downloadB.getTitleMetadata().getSeasonMetadata();

        // Both downloads must carry season metadata. A download without a season never matches on
        // season.
        return seasonMetadataA.isPresent() && seasonMetadataB.isPresent()
                && Objects.equal(
                        mMasterAsinMemoryCache.get(seasonMetadataA.get().getSeasonAsin()),
                        mMasterAsinMemoryCache.get(seasonMetadataB.get().getSeasonAsin())
                );
    }

    /**
     * Updates a download in this memory cache with a new version
     * @param download The update the download is being updated with
     */
    void update(@Nonnull final UserDownload download){
        final Optional<UserDownload> toUpdate = getIfPresent(download);
        Preconditions2.checkStateWeakly(toUpdate.isPresent(), "DWNLD Update cannot add a new download: %s", download);

        // Whatever the weak check does, an absent entry stops here, so update() never adds a
        // download.
        if (!toUpdate.isPresent()) {
            return;
        }
        final UserDownload updateTarget = toUpdate.get();

        // The new version is added first. ImmutableSet.Builder keeps the first of equal elements,
        // so it wins over the old one.
        ImmutableSet.Builder<UserDownload> downloadsToKeepBuilder = ImmutableSet.<UserDownload>builder().add(download);
        for (final UserDownload oldDownload : mDownloadsMemoryCache) {
            // This is a reference comparison and drops exactly the instance stored in the lookup
            // map.
            if (oldDownload != updateTarget) {
                downloadsToKeepBuilder.add(oldDownload);
            }
        }
        mDownloadsMemoryCache = downloadsToKeepBuilder.build();
        // The key is equal to the existing one, so only the stored value is replaced.
        mDownloadsLookupMemoryCache.put(download, download);
    }

    /**
     * @return Every downloads stored in memory cache
     */
    @Nonnull
    ImmutableSet<UserDownload> getAllDownloads() {
        return mDownloadsMemoryCache;
    }

    /**
     * @return Optional {@link UserDownload} mapped to the passed in download
     */
    @Nonnull
    Optional<UserDownload> getIfPresent(@Nonnull final UserDownload download) {
        return Optional.fromNullable(mDownloadsLookupMemoryCache.get(download));
    }

    /**
     * @return the master ASIN of the {@link UserDownload} with that ASIN
     */
    @Nullable
    String getMasterAsin(@Nonnull final String asin) {
        // Returns null for an ASIN that has no mapping.
        return mMasterAsinMemoryCache.get(asin);
    }

    /**
     * Checks whether titleId1 and titleId2 point to the same content. When the passed in ASINs refers to the same
     * content it means that we are either in a title aliased state or not.
     * @param titleId1 A title ID
     * @param titleId2 A title ID
     * @return <tt>true</tt> if titleId1 and titleId2 are the same content, <tt>false</tt> otherwise.
     */
    boolean isAliasTitleIdentifier(@Nonnull final String titleId1, @Nonnull final String titleId2) {
        Preconditions.checkNotNull(titleId1, "titleId1");
        Preconditions.checkNotNull(titleId2, "titleId2");
        // Both IDs must be mapped. Two unmapped IDs, even identical ones, are not treated as
        // aliases.
        return mMasterAsinMemoryCache.containsKey(titleId1) && mMasterAsinMemoryCache.containsKey(titleId2)
                && mMasterAsinMemoryCache.get(titleId1).equals(mMasterAsinMemoryCache.get(titleId2));
    }

    /**
     * Removes users download from the memory cache
     * @param download The download to remove.
     * @return Always <code>true</code>.
     */
    boolean remove(@Nonnull final UserDownload download) {
        ImmutableSet.Builder<UserDownload> downloadsToKeepBuilder = ImmutableSet.builder();
        for (final UserDownload cachedDownload : mDownloadsMemoryCache) {
            // Removal uses equals, so any cached instance equal to the argument is dropped.
            if (Objects.equal(cachedDownload, download)) {
                // Do not include the download being removed in the new mapping
                DLog.logf("DWNLD Removing %s from memory cache", download.toString());
            } else {
                // Retain all the others
                downloadsToKeepBuilder.add(cachedDownload);
            }
        }
        mDownloadsMemoryCache = downloadsToKeepBuilder.build();
        mDownloadsLookupMemoryCache.remove(download);
        // Returns true even when nothing was cached.
        return true;
    }

    /**
     * For the given collection of {@link OfferId}, this returns the first master ASIN that
     * exists for any of the ASINs. This is needed when creating a title or season entry
     * because we need to know if there is a master ASIN for the title to link the existing
     * ASIN data together versus creating a new top-level title.
     *
     * @param offerIds
     *            A collection of ASINs to check for an existing master ASIN mapping
     * @return An optional with a master ASIN if an entry was found, <code>Optional.absent()</code> otherwise
     *
     */
    @Nonnull
    Optional<String> getExistingMasterAsin(@Nonnull final ImmutableCollection<OfferId> offerIds) {
        Preconditions.checkNotNull(offerIds, "offerIds");
        // The collection's iteration order decides which mapping is returned when offers map to
        // different masters. An empty collection gives absent.
        for (final OfferId offerId : offerIds) {
            final String existingMasterAsin = mMasterAsinMemoryCache.get(offerId.getOfferId());
            if (existingMasterAsin != null) {
                return Optional.of(existingMasterAsin);
            }
        }
        return Optional.absent();
    }

    /**
     *
     * This helper method guarantees that all ASINs in the collection have an provided offer ASIN in the cache and is used when
     * saving a download that already exists to ensure all the offer ASINs remain, even if dynamic keys won't generate access to them.
     *
     * This method does not create a mapping if one cannot be found from any offer ASINs passed in or from the cache, we expect that if mapping is found but does not match what is in the cache
     * then we are in unexpected state.
     * @param offerIds The offer ASINs of a {@link UserDownload}
     */
    void updateMasterAsinMap(@Nonnull final ImmutableCollection<OfferId> offerIds) {
        Preconditions.checkNotNull(offerIds, "offerIds");

        Set<String> newOfferAsins = Sets.newHashSet();
        String masterAsin = null;
        for (final OfferId offerId : offerIds) {
            final String offerAsin = offerId.getOfferId();
            String existingMasterAsin = mMasterAsinMemoryCache.get(offerAsin);

            // The master is taken from the first mapped offer. Later mapped offers are only
            // compared against it.
            if (masterAsin == null) {
                masterAsin = existingMasterAsin;
            } else if (existingMasterAsin != null) {
                Preconditions2.checkStateWeakly(masterAsin.equals(existingMasterAsin), "DWNLD Download has two different existing master ASINs in database: %s vs. %s", masterAsin, existingMasterAsin);
            }

            // Only unmapped offers are added. Existing mappings are never rewritten, even when
            // they disagree. Example: A→M with B and C unmapped adds B→M and C→M.
            if (existingMasterAsin == null) {
                newOfferAsins.add(offerAsin);
            }
        }

        /* If a master ASIN could not be found then there is nothing we can do. Nothing needs to be updated.
         */
        if (masterAsin == null) {
            // If no offer is mapped, nothing is added.
            return;
        }

        for (final String newOfferAsin : newOfferAsins) {
            mMasterAsinMemoryCache.put(newOfferAsin, masterAsin);
        }

    }

}
