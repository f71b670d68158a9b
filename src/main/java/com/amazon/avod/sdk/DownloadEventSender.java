/*
 * Forwards download changes from the UserDownloadManager to remote SDK callbacks that other apps
 * register, grouped by the package name each app passes as the RemoteCallbackList cookie.
 * initialize must run first: it stores the manager, identity and context and subscribes this
 * object as a change listener. register, onCallbackDied and the three per-download callbacks check
 * the latch before touching that state. Each change event finds the owning app's callbacks through
 * getListeners, turns the download into a Bundle through newSdkResponse, translateToSdkState and
 * translateToSdkError, and sends it to each of those callbacks, logging and skipping any
 * RemoteException. onCallbackDied removes a dead callback's entry from the multimap.
 */
package com.amazon.avod.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.download.error.DownloadExecutionErrorCode;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.sdk.internal.aidl.SdkDownloadEventListener;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadChangeListener;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Sends callbacks to registered applications notifying them about progress of their downloads.
 */
class DownloadEventSender extends RemoteCallbackList<SdkDownloadEventListener> implements UserDownloadChangeListener  {

	/**
	 * Maps internal states to SDK states.
	 */
	private static final ImmutableMap<UserDownloadState, String> INTERNAL_TO_SDK_STATE = Maps.<UserDownloadState, String>immutableEnumMap(
			ImmutableMap.<UserDownloadState, String>builder()
			.put(UserDownloadState.DELETED, "DELETED")
			.put(UserDownloadState.DELETE_REQUESTED, "DELETING")
			.put(UserDownloadState.DELETING, "DELETING")
			.put(UserDownloadState.QUEUED, "QUEUED")
			.put(UserDownloadState.PAUSED, "QUEUED")
			.put(UserDownloadState.WAITING, "QUEUED")
			.put(UserDownloadState.DOWNLOADED, "DOWNLOADED")
			.put(UserDownloadState.DOWNLOADING, "DOWNLOADING")
			.put(UserDownloadState.QUEUEING, "QUEUED")
			.build());

	/**
	 * Read only by getListeners, to drop events for downloads owned by this app's own package.
	 */
	private Context mContext;

	/** Maps callback key (calling app p-n) to callback object. */
	private final HashMultimap<String, SdkDownloadEventListener> mEventListeners = HashMultimap.create();

	/**
	 * initialize starts and completes this latch; register, onCallbackDied and the per-download
	 * callbacks call checkInitialized before they use mDownloadManager, mIdentity or mContext.
	 */
	private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

	/**
	 * Set in initialize, and queried again in onDownloadAvailabilityChanged to see whether the
	 * download still exists.
	 */
	private UserDownloadManager mDownloadManager;
	/**
	 * Supplies the household's registered users through getListeningUsers.
	 */
	private Identity mIdentity;

	/**
	 * Initialize this listener to rely on the specified {@link UserDownloadManager} for
	 * notifications about status updates for all downloads being managed.
	 *
	 * @param downloadManager used to attach and manage callback listeners.
	 * @param identity the {@link Identity} used for user-specific updates.
	 * @param context Context used to look up the own package name
	 */
	public void initialize(@Nonnull final UserDownloadManager downloadManager, @Nonnull final Identity identity,
			@Nonnull final Context context) {
		// The latch is started before any field is assigned, with a 30 second timeout passed to
		// it.
		mInitializationLatch.start(30, TimeUnit.SECONDS);
		try {
			mDownloadManager = Preconditions.checkNotNull(downloadManager, "downloadManager");
			mIdentity = Preconditions.checkNotNull(identity, "identity");

			// This subscription happens while the latch is started but not yet completed, and
			// before mContext is set on the next step.
			mDownloadManager.addDownloadChangeListener(this);

			mContext = Preconditions.checkNotNull(context);
		} finally {
			// Kept in finally so the latch is completed even when a null check above throws, in
			// which case the later fields stay null.
			mInitializationLatch.complete();
		}
	}

	/**
	 * Waits for this instance to be initialized.
	 */
	public void waitOnInitializationUninterruptibly() {
		// Lets callers block on the same latch that initialize completes.
		mInitializationLatch.waitOnInitializationUninterruptibly();
	}

	@Override
	public boolean register(@Nonnull final SdkDownloadEventListener callback,
			@Nonnull final Object callingAppPackageName) {
		Preconditions.checkNotNull(callback, "callback");
		// The cookie must be a String because it becomes the multimap key, the calling app's
		// package name.
		Preconditions.checkArgument(callingAppPackageName instanceof String, "callingAppPackageName not a String");

		mInitializationLatch.checkInitialized();

		// RemoteCallbackList.register returns false when the callback is not added, for example
		// after kill or when the caller's process is already gone. The multimap is updated only on
		// success, so it holds only callbacks the parent list accepted.
		final boolean didRegister = super.register(callback, callingAppPackageName);
		if (didRegister) {
			// HashMultimap is not thread-safe, so every access locks the multimap itself, the same
			// lock getListeners and onCallbackDied use. Because it is a set multimap, registering
			// the same callback twice for one package stores it once.
			synchronized(mEventListeners) {
				mEventListeners.put((String) callingAppPackageName, callback);
			}
		}
		return didRegister;
	}

	/**
	 * RemoteCallbackList calls this when the process hosting a registered callback dies, passing
	 * the cookie given at registration.
	 */
	@Override
	public void onCallbackDied(@Nonnull final SdkDownloadEventListener callback, @Nonnull final Object callingAppPackageName) {
		Preconditions.checkNotNull(callback, "callback");
		Preconditions.checkArgument(callingAppPackageName instanceof String, "callingAppPackageName");

		mInitializationLatch.checkInitialized();

		final String packageName = (String) callingAppPackageName;

		// For this app's own package name, getListeners returns an empty set, so the method
		// returns early without searching.
		final Set<SdkDownloadEventListener> listeners = getListeners(packageName);
		if (listeners.isEmpty()) {
			DLog.logf("DWNLD SDK No listener for package name %s", packageName);
			return;
		}

		// Entries are matched by their IBinder, which is also what RemoteCallbackList uses to
		// identify callbacks.
		final IBinder bindee = callback.asBinder();
		for (final SdkDownloadEventListener listener : listeners) {
			if (bindee.equals(listener.asBinder())) {
				synchronized(mEventListeners) {
					mEventListeners.remove(packageName, listener);
				}
				DLog.logf("DWNLD SDK Reaped dead callback for app with package name: %s", packageName);
				// Stop right after the removal. listeners is a copy of the multimap's entries, so
				// only the first matching entry is removed.
				break;
			}
		}
	}

	@Override
	public void onDownloadStateChanged(@Nonnull final UserDownload download) {
		mInitializationLatch.checkInitialized();
		Preconditions.checkNotNull(download, "download");
		final String owningAppPackageName = download.getOwningAppPackageName();
		final Set<SdkDownloadEventListener> listeners = getListeners(owningAppPackageName);
		if (listeners.isEmpty()) {
			return;
		}

		// suppress QUEUEING and DELETING states
		if (download.getState() == UserDownloadState.QUEUEING
				|| download.getState() == UserDownloadState.DELETING) {
			// Both states still have map entries, so translateToSdkState could map them (QUEUEING
			// to QUEUED, DELETING to DELETING), but this path never sends them.
			return;
		}

		for (final SdkDownloadEventListener listener: listeners) {
			try {
				// A new Bundle is built for each callback, so callbacks never share one instance
				// here.
				listener.onDownloadStateChange(newSdkResponse(download));
			} catch (final RemoteException e) {
				// A failing callback is logged and skipped, and the loop goes on to the remaining
				// callbacks.
				DLog.exceptionf(e, "DWNLD SDK Ignoring callback failure for app[packageName=%s]",
						owningAppPackageName);
			}
		}
	}

	/**
	 * Same delivery as onDownloadStateChanged, but through onDownloadProgressChange and with no
	 * state suppressed.
	 */
	@Override
	public void onDownloadProgressChanged(@Nonnull final UserDownload download) {
		mInitializationLatch.checkInitialized();
		Preconditions.checkNotNull(download, "download");
		final String owningAppPackageName = download.getOwningAppPackageName();
		final Set<SdkDownloadEventListener> listeners = getListeners(owningAppPackageName);
		if (listeners.isEmpty()) {
			return;
		}

		for (final SdkDownloadEventListener listener: listeners) {
			try {
				listener.onDownloadProgressChange(newSdkResponse(download));
			} catch (final RemoteException e) {
				DLog.exceptionf(e, "DWNLD SDK Ignoring callback failure for app[packageName=%s]",
						owningAppPackageName);
			}
		}
	}

	@Override
	public void onDownloadAvailabilityChanged(@Nonnull final UserDownload download) {
		mInitializationLatch.checkInitialized();
		Preconditions.checkNotNull(download, "download");
		final String owningAppPackageName = download.getOwningAppPackageName();
		final Set<SdkDownloadEventListener> listeners = getListeners(owningAppPackageName);
		if (listeners.isEmpty()) {
			return;
		}

		// Starts from the normal response, then overwrites downloadState and unavailableReason; an
		// errorCode written by newSdkResponse stays in the Bundle.
		final Bundle unavailableSdkResponse = newSdkResponse(download);
		// The download is looked up again with a filter built from it. If the manager still finds
		// it, the state reads DOWNLOADED, otherwise UNAVAILABLE.
		final Optional<UserDownload> refreshedDownload = mDownloadManager.getDownload(
				UserDownloadFilter.matches(download));
		unavailableSdkResponse.putString("downloadState", refreshedDownload.isPresent() ?
				"DOWNLOADED" :
				"UNAVAILABLE");
		// Set to ERROR_STORAGE_ACCESS in both cases, even when the state reads DOWNLOADED.
		unavailableSdkResponse.putInt(
				"unavailableReason", ParameterKeys.SdkDownloadErrorCodes.ERROR_STORAGE_ACCESS);

		// One Bundle is shared by all callbacks here, and it goes out through
		// onDownloadStateChange.
		for (final SdkDownloadEventListener listener: listeners) {
			try {
				listener.onDownloadStateChange(unavailableSdkResponse);
			} catch (final RemoteException e) {
				DLog.exceptionf(e, "DWNLD SDK Ignoring callback failure for app[packageName=%s]",
						owningAppPackageName);
			}
		}
	}

	/**
	 * {@inheritDoc}.
	 * <p>
	 * This callback implementation ignores this event.
	 */
	@Override
	public void onDownloadsAvailabilityChanged(@Nonnull final ImmutableSet<UserDownload> downloads) {
		// intentionally ignored
	}

	@Override
	@Nonnull
	public ImmutableSet<User> getListeningUsers() {
		// Returns all registered users of the household that mIdentity reports.
		return mIdentity.getHouseholdInfo().getAllRegisteredUsers();
	}

	@Override
	@Nonnull
	public Predicate<UserDownload> getFilterForCallback() {
		// Accepts every download; the per-app selection happens later in getListeners, by owning
		// package name.
		return Predicates.alwaysTrue();
	}

	/**
	 * This method retrieves the package name and returns the listeners attached to the package name.
	 * Listeners are used to update the callers about {@link UserDownload} states.
	 * If there are no listeners, or if the callback happened due to a user-initiated download,
	 * an empty set is returned.
	 *
	 * @param packageName of the app whose listeners are looked up
	 * @return listeners associated with the packageName
	 */
	@Nonnull
	Set<SdkDownloadEventListener> getListeners(final String packageName) {
		// Downloads owned by this app itself produce no SDK callbacks. A null packageName, or a
		// null mContext before initialize, throws a NullPointerException here.
		if (packageName.equals(mContext.getPackageName())) {
			//Callback happened due to the download happening in the main app
			DLog.logf("DWNLD SDK Ignoring event for user initiated download");
			return Collections.emptySet();
		}

		final Set<SdkDownloadEventListener> ret;
		synchronized(mEventListeners) {
			// get never returns null; an absent key yields an empty view. The set returned below
			// is a copy of that view, taken under the lock.
			ret = ImmutableSet.copyOf(mEventListeners.get(packageName));
		}
		if (ret.isEmpty()) {
			// Both an unknown package and a package whose callbacks were all removed end up here,
			// with a warning.
			DLog.warnf("DWNLD SDK No listener attached by app %s. Skipping event delivery.", packageName);
			return Collections.emptySet();
		}
		// The caller gets an immutable snapshot, so it can iterate without the lock while register
		// or onCallbackDied change the multimap.
		return ret;
	}

	/**
	 * Packages a {@link UserDownload} into a response that is suitable for sending back
	 * over the wire to interested parties.
	 *
	 * @param userDownload to be packaged
	 * @return Bundle that is suitable for sending back over the wire to interested parties.
	 */
	@Nonnull
	static Bundle newSdkResponse(final UserDownload userDownload) {
		// Keys written: downloadKey, downloadState and progress always, owningAppSpecificId when
		// present, and one of errorCode or unavailableReason when the download has an error code.
		final Bundle ret = new Bundle();
		ret.putString("downloadKey", userDownload.getOpaqueDownloadKey());
		ret.putString("downloadState", translateToSdkState(userDownload));
		// Math.round on a float rounds to the nearest int with halves going up, so 42.5 gives 43
		// and 42.4 gives 42.
		ret.putInt("progress", Math.round(userDownload.getPercentage()));
		if (userDownload.getOwningAppSpecificId().isPresent()) {
			ret.putString("owningAppSpecificId", userDownload.getOwningAppSpecificId().get());
		}
		if (userDownload.getErrorCode().isPresent()) {
			final int errorCode = translateToSdkError(userDownload.getErrorCode().get());
			// MEDIA_EJECTED goes under unavailableReason, where translateToSdkError has mapped it
			// to ERROR_STORAGE_ACCESS, the same reason onDownloadAvailabilityChanged sets. Every
			// other code goes under errorCode.
			if (userDownload.getErrorCode().get() == StandardErrorCode.MEDIA_EJECTED) {
				ret.putInt("unavailableReason", errorCode);
			} else {
				ret.putInt("errorCode", errorCode);
			}
		}
		return ret;
	}

	/**
	 * Translates the {@link UserDownloadState} of a download into an SDK download state.
	 *
	 * @param userDownload to interrogate
	 * @return SDK download state.
	 */
	@Nonnull
	static String translateToSdkState(@Nonnull final UserDownload userDownload) {
		final UserDownloadState state = userDownload.getState();
		final Optional<MediaErrorCode> errorCode = userDownload.getErrorCode();

		// ERROR is resolved here because INTERNAL_TO_SDK_STATE has no entry for it; all other
		// states go through the map.
		if (state == UserDownloadState.ERROR) {
			if (!errorCode.isPresent()) {
				// If failWeakly returns, an errored download without a code is reported as
				// TRANSIENT_ERROR.
				Preconditions2.failWeakly("DWNLD SDK Errored download %s doesn't have error code", userDownload.getAsin());
				return "TRANSIENT_ERROR";
			}

			// The blacklist is matched against the error code's toString and fetched again on
			// every call. Listed codes become PERMANENT_ERROR; any other code becomes
			// TRANSIENT_ERROR.
			if (getRetryErroredDownloadErrorCodeBlacklist().contains(errorCode.get().toString())) {
				return "PERMANENT_ERROR";
			} else {
				return "TRANSIENT_ERROR";
			}
		}

		// A state that is neither ERROR nor a map key throws, so a new UserDownloadState without a
		// map entry makes every event for a download in that state fail here.
		if (!INTERNAL_TO_SDK_STATE.containsKey(state)) {
			throw new IllegalStateException("Unhandled Download state in SDK; fix immediately");
		}

		return INTERNAL_TO_SDK_STATE.get(state);
	}

	@Nonnull
	private static Set<String> getRetryErroredDownloadErrorCodeBlacklist() {
		// Reads the set from the queue configuration of the Downloads singleton.
		return com.amazon.avod.userdownload.Downloads.getInstance().getQueueConfig()
				.getRetryErroredDownloadErrorCodeBlacklist();
	}

	/**
	 * Given a {@link MediaErrorCode} object, returns the numeric value of its associated error code.
	 *
	 * @param errorCode that needs to be translated into an int.
	 */
	static int translateToSdkError(@Nonnull final MediaErrorCode errorCode) {
		// Groups are tested top to bottom with reference comparisons, and the first group
		// containing the code decides the result. For example,
		// DownloadErrorCode.EXTERNAL_DISK_FULL returns ERROR_DISK_FULL here.
		if (errorCode == StandardErrorCode.DISK_FULL
				|| errorCode == DownloadErrorCode.DISK_FULL
				|| errorCode == DownloadErrorCode.INTERNAL_DISK_FULL
				|| errorCode == DownloadErrorCode.EXTERNAL_DISK_FULL) {
			return ParameterKeys.SdkDownloadErrorCodes.ERROR_DISK_FULL;
		}

		if (errorCode == StandardErrorCode.MEDIA_EJECTED
				|| errorCode == DownloadErrorCode.INTERNAL_STORAGE_NOT_WRITABLE
				|| errorCode == DownloadErrorCode.EXTERNAL_STORAGE_NOT_WRITABLE) {
			return ParameterKeys.SdkDownloadErrorCodes.ERROR_STORAGE_ACCESS;
		}

		if (errorCode == StandardErrorCode.DATA_CONNECTION_UNAVAILABLE) {
			return ParameterKeys.SdkDownloadErrorCodes.ERROR_DATA_CONNECTION_UNAVAILABLE;
		}

		// Missing files, disk I/O failures and unknown download failures are all reported as
		// ERROR_DOWNLOAD_CORRUPT.
		if (errorCode == StandardErrorCode.FILE_MISSING
				|| errorCode == StandardErrorCode.DISK_IO_ERROR
				|| errorCode == StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR) {
			return ParameterKeys.SdkDownloadErrorCodes.ERROR_DOWNLOAD_CORRUPT;
		}

		// Playback, decryption, memory and network faults, plus NOT_READY_TO_WATCH, all collapse
		// to GENERIC_STANDARD_ERROR.
		if (errorCode == StandardErrorCode.UNKNOWN_ERROR
				|| errorCode == StandardErrorCode.AD_ERROR
				|| errorCode == StandardErrorCode.PLAYBACK_RENDERER_ERROR
				|| errorCode == StandardErrorCode.CONTENT_ERROR
				|| errorCode == StandardErrorCode.SAMPLE_ERROR
				|| errorCode == StandardErrorCode.MANIFEST_ERROR
				|| errorCode == StandardErrorCode.NATIVE_PLAYBACK_ERROR
				|| errorCode == StandardErrorCode.ANDROID_MEDIAPLAYER_ERROR
				|| errorCode == StandardErrorCode.IMAGE_VIDEO_PLAYER_ERROR
				|| errorCode == StandardErrorCode.NETWORK_ERROR
				|| errorCode == StandardErrorCode.OVERLAPPING_FRAGMENT
				|| errorCode == StandardErrorCode.LOW_MEMORY_ERROR
				|| errorCode == StandardErrorCode.MEMORY_ACCESS_ERROR
				|| errorCode == StandardErrorCode.DECRYPTION_FAILURE
				|| errorCode == StandardErrorCode.DECRYPTION_FAILURE_MISSING_KEY
				|| errorCode == StandardErrorCode.DECRYPTION_FAILURE_EXPIRED_KEY
				|| errorCode == StandardErrorCode.DEVICE_REBOOT_REQUIRED
				|| errorCode == StandardErrorCode.STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT
				|| errorCode == StandardErrorCode.DOWNLOAD_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT
				|| errorCode == DownloadExecutionErrorCode.NOT_READY_TO_WATCH) {
			return ParameterKeys.SdkDownloadErrorCodes.GENERIC_STANDARD_ERROR;
		}

		// Entitlement, rights, ownership, geography and marketplace codes all become
		// ERROR_NO_RIGHTS.
		if (errorCode == StandardErrorCode.NOT_ENTITLED
				|| errorCode == ServiceErrorCode.INVALID_GEO_IP
				|| errorCode == ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS
				|| errorCode == ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_PRIME
				|| errorCode == ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_PURCHASE
				|| errorCode == ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_RENTAL
				|| errorCode == ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_SUBSCRIPTION
				|| errorCode == ServiceErrorCode.NO_AVAILABLE_ONLINE_STREAMS
				|| errorCode == ServiceErrorCode.TEMPORARILY_UNAVAILABLE
				|| errorCode == ServiceErrorCode.DOWNLOAD_NOT_OWNED
				|| errorCode == ServiceErrorCode.DOWNLOAD_NOT_OWNED_NON_TVOD
				|| errorCode == ServiceErrorCode.DOWNLOAD_NOT_OWNED_PURCHASE
				|| errorCode == ServiceErrorCode.DOWNLOAD_NOT_OWNED_RENTAL
				|| errorCode == DownloadErrorCode.NO_SERVER_ENTITLEMENTS
				|| errorCode == DownloadErrorCode.AV_MARKETPLACE_CHANGE) {
			return ParameterKeys.SdkDownloadErrorCodes.ERROR_NO_RIGHTS;
		}

		if (errorCode == StandardErrorCode.CDN_ERROR
				|| errorCode == ServiceErrorCode.SERVICE_ERROR
				|| errorCode == ServiceErrorCode.URL_ERROR
				|| errorCode == ServiceErrorCode.CONCURRENCY_OFFLINE_ERROR
				|| errorCode == ServiceErrorCode.HTTP_PROXY_ERROR
				|| errorCode == ServiceErrorCode.GAME_BLACKOUT) {
			return ParameterKeys.SdkDownloadErrorCodes.GENERIC_SERVICE_ERROR;
		}

		// Any DrmErrorCode matches by type rather than by a listed constant, so a new code of that
		// type needs no change here.
		if (errorCode instanceof DrmErrorCode
				|| errorCode == DownloadExecutionErrorCode.MISSING_ASSET_ID
				|| errorCode == DownloadExecutionErrorCode.BAD_DRM_RECORD
				|| errorCode == DownloadExecutionErrorCode.MISSING_DRM_RECORD
				|| errorCode == DownloadExecutionErrorCode.MISSING_DASH_METADATA) {
			return ParameterKeys.SdkDownloadErrorCodes.GENERIC_DRM_ERROR;
		}

		// A code in none of the groups is logged by name and returned as Integer.MAX_VALUE, which
		// newSdkResponse puts into the Bundle like any other value.
		DLog.warnf("DWNLD SDK Untranslated error in SDK %s", errorCode.getName());
		return Integer.MAX_VALUE;
	}
}
