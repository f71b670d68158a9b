/*
 * Holds the parameters of an SDK download request: a title id, an owner id and a download location
 * are required, and the rest are optional. Instances come from the nested Builder, whose
 * constructor and setters reject nulls with NullPointerException and whose build copies every
 * field into the private constructor; the deprecated public constructor goes through the same
 * Builder. The deprecated setters can still change quality, app-specific id, audio language and
 * notification visibility after construction. equals and hashCode use only the title id and owner
 * id, so those changes never alter equality or hash.
 */
package com.amazon.avod.sdk;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Request class used to request download via SDK Download Management service
 */
public class DownloadRequest {
	/**
	 * Required; getAsin and getTitleId both return it.
	 */
	private final String mTitleId;

	private final String mOwnerId;

	/**
	 * Stored as the string from DownloadLocation.getSdkLocation and converted back into a
	 * DownloadLocation on each getDownloadLocation call.
	 */
	private final String mSdkDownloadLocation;

	/**
	 * Final and nullable: only the Builder's setDownloadRoot fills it, and the request has no
	 * setter for it.
	 */
	@Nullable private final String mDownloadRoot;

	/**
	 * Not final, so the deprecated setter can replace it after construction; the same holds for
	 * the three fields below.
	 */
	@Nullable private String mDownloadQuality;

	@Nullable private String mAppSpecificId;

	@Nullable private String mAudioLanguage;

	@Nullable private DownloadNotificationVisibility mNotificationVisibility;

	/**
	 * Converts the construction arguments into a formal {@link DownloadRequest}.
	 *
	 * @param asin of the {@link com.amazon.avod.userdownload.UserDownload}
	 * @param owningAppPackageName that will get update callbacks
	 * @param downloadLocation where the asset will be saved
	 * @param downloadRoot root directory of the download
	 */
	@Deprecated
	public DownloadRequest(@Nonnull final String asin, @Nonnull final String owningAppPackageName,
						   @Nonnull final DownloadLocation downloadLocation, @Nonnull final String downloadRoot) {
		// Delegates to the Builder. A null asin, package name or location fails in the Builder
		// constructor first, and a null downloadRoot fails in setDownloadRoot.
		this(new Builder(asin, owningAppPackageName, downloadLocation).setDownloadRoot(downloadRoot));
	}

	/**
	 * Converts the builder into a formal {@link DownloadRequest}.
	 *
	 * @param builder populated with the request fields
	 */
	private DownloadRequest(@Nonnull final Builder builder) {
		mTitleId = builder.mTitleId;
		mOwnerId = builder.mOwnerId;
		mSdkDownloadLocation = builder.mSdkDownloadLocation;
		mDownloadRoot = builder.mDownloadRoot;
		mDownloadQuality = builder.mDownloadQuality;
		mAppSpecificId = builder.mAppSpecificId;
		mAudioLanguage = builder.mAudioLanguage;
		mNotificationVisibility = builder.mNotificationVisibility;
	}

	@Deprecated
	@Nonnull
	public String getAsin() {
		return mTitleId;
	}

	@Nonnull
	public String getTitleId() {
		return mTitleId;
	}

	@Nonnull
	public String getOwnerId() {
		return mOwnerId;
	}

	@Nonnull
	public DownloadLocation getDownloadLocation() {
		// Converts the stored string on every call, while getSdkDownloadLocation returns the
		// string itself.
		return DownloadLocation.fromSdkLocation(mSdkDownloadLocation);
	}

	@Nullable
	public String getDownloadRoot() {
		return mDownloadRoot;
	}

	@Nullable
	public String getDownloadQuality() {
		return mDownloadQuality;
	}

	@Nullable
	public String getAppSpecificId() {
		return mAppSpecificId;
	}

	@Nullable
	public String getAudioLanguage() {
		return mAudioLanguage;
	}

	@Nullable
	public DownloadNotificationVisibility getNotificationVisibility() {
		return mNotificationVisibility;
	}

	@Nonnull
	String getSdkDownloadLocation() {
		return mSdkDownloadLocation;
	}

	/**
	 * Sets the requested download quality.
	 *
	 * @param downloadQuality requested
	 */
	@Deprecated
	public void setDownloadQuality(@Nonnull final String downloadQuality) {
		// Explicit check, because @Nonnull is only an annotation and does not reject null at
		// runtime.
		if (downloadQuality == null) {
			throw new NullPointerException("downloadQuality");
		}
		mDownloadQuality = downloadQuality;
	}

	@Deprecated
	public void setAppSpecificId(@Nonnull final String appSpecificId) {
		if (appSpecificId == null) {
			throw new NullPointerException("appSpecificId");
		}

		mAppSpecificId = appSpecificId;
	}

	@Deprecated
	public void setAudioLanguage(@Nonnull final String audioLanguage) {
		if (audioLanguage == null) {
			throw new NullPointerException("audioLanguage");
		}

		mAudioLanguage = audioLanguage;
	}

	@Deprecated
	public void setNotificationVisiblity(@Nonnull final DownloadNotificationVisibility notificationVisibility) {
		if (notificationVisibility == null) {
			throw new NullPointerException("notificationVisibility");
		}
		mNotificationVisibility = notificationVisibility;
	}

	@Override
	public boolean equals(final Object otherObj) {
		if (this == otherObj) {
			return true;
		}
		if (otherObj == null || getClass() != otherObj.getClass()) {
			return false;
		}
		final DownloadRequest that = (DownloadRequest)otherObj;
		// Location, root and the optional fields are ignored, so two requests with the same title
		// and owner but different download quality compare equal.
		return mTitleId.equals(that.mTitleId) && mOwnerId.equals(that.mOwnerId);
	}

	@Override
	public int hashCode() {
		// Computed as 31 times the title hash plus the owner hash, the same two fields equals
		// compares, so changes made through the deprecated setters never move an instance within a
		// hash set.
		int result = mTitleId.hashCode();
		result = 31 * result + mOwnerId.hashCode();
		return result;
	}

	@Override
	public String toString() {
		// Prints every field, and unset optional fields appear as null.
		return "DownloadRequest{"
				+ "mTitleId='" + mTitleId + '\''
				+ ", mOwnerId='" + mOwnerId + '\''
				+ ", mSdkDownloadLocation=" + mSdkDownloadLocation
				+ ", mDownloadRoot='" + mDownloadRoot + '\''
				+ ", mDownloadQuality='" + mDownloadQuality + '\''
				+ ", mAppSpecificId='" + mAppSpecificId + '\''
				+ ", mAudioLanguage='" + mAudioLanguage + '\''
				+ ", mNotificationVisibility='" + mNotificationVisibility + '\''
				+ '}';
	}

	/**
	 * Mutable and chainable: each setter returns this, and each build call makes a new request
	 * from the values held at that moment.
	 */
	public static class Builder {
		private final String mTitleId;

		private final String mOwnerId;

		/**
		 * The constructor always replaces this null with the location's SDK string.
		 */
		private String mSdkDownloadLocation = null;

		private String mDownloadRoot = null;

		private String mDownloadQuality = null;

		private String mAppSpecificId = null;

		private String mAudioLanguage = null;

		private DownloadNotificationVisibility mNotificationVisibility = null;

		/**
		 * Construct a new builder.
		 *
		 * @param titleId cannot be null
		 * @param ownerId cannot be null
		 * @param downloadLocation cannot be null
		 */
		public Builder(@Nonnull final String titleId,
					   @Nonnull final String ownerId,
					   @Nonnull final DownloadLocation downloadLocation) {
			// Checked in the order titleId, ownerId, downloadLocation, so when several are null
			// the message names the first of them.
			if (titleId == null) {
				throw new NullPointerException("titleId");
			} else if (ownerId == null) {
				throw new NullPointerException("ownerId");
			} else if (downloadLocation == null) {
				throw new NullPointerException("downloadLocation");
			}

			mTitleId = titleId;
			mOwnerId = ownerId;
			// The location is turned into its SDK string at this point, and only that string is
			// kept.
			mSdkDownloadLocation = downloadLocation.getSdkLocation();
		}

		public Builder setDownloadRoot(@Nonnull final String downloadRoot) {
			if (downloadRoot == null) {
				throw new NullPointerException("downloadRoot");
			}

			mDownloadRoot = downloadRoot;

			return this;
		}

		/**
		 * Sets the requested download quality.
		 *
		 * @param downloadQuality requested
		 */
		public Builder setDownloadQuality(@Nonnull final String downloadQuality) {
			if (downloadQuality == null) {
				throw new NullPointerException("downloadQuality");
			}
			mDownloadQuality = downloadQuality;

			return this;
		}

		public Builder setAppSpecificId(@Nonnull final String appSpecificId) {
			if (appSpecificId == null) {
				throw new NullPointerException("appSpecificId");
			}
			mAppSpecificId = appSpecificId;

			return this;
		}

		public Builder setAudioLanguage(@Nonnull final String audioLanguage) {
			if (audioLanguage == null) {
				throw new NullPointerException("audioLanguage");
			}
			mAudioLanguage = audioLanguage;

			return this;
		}

		public Builder setNotificationVisibility(@Nonnull final DownloadNotificationVisibility notificationVisibility) {
			if (notificationVisibility == null) {
				throw new NullPointerException("notificationVisibility");
			}
			mNotificationVisibility = notificationVisibility;

			return this;
		}

		public DownloadRequest build() {
			return new DownloadRequest(this);
		}
	}
}
