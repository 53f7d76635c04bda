package de.velravik.android.maptripapi;

import android.os.Parcel;
import android.os.Parcelable;

import de.velravik.android.api.internal.Handle;
import de.velravik.android.maptripapi.enums.ApiError;

/**
 * Represents a search criteria available to one {@link LiveService}.
 */
public final class LiveServicesCriteria extends Handle {
	/**
	 * Instances come only from LiveService.getCriterias(), through these private constructors.
	 */
	private LiveServicesCriteria(final int nativeHandle) {
		super(nativeHandle);
	}

	private LiveServicesCriteria(final Integer index) {
		super(index);
	}

	/**
	 * Rebuilds a criteria from a Parcel and is used only by CREATOR.
	 */
	private LiveServicesCriteria(final Parcel parcel) {
		super(parcel);
	}

	/**
	 * Retrieves the name of this search criteria.
	 * 
	 * @return the name
	 */
	public native String getName();

	/**
	 * Retrieves the category of this search criteria.
	 * 
	 * @return the category
	 */
	public native String getCategory();

	/**
	 * Check, if this Criteria is a full text search parameter.
	 * 
	 * @return If this criteria is a full text search criteria
	 */
	public native boolean isFullTextSearchCriteria();

	/**
	 * Sets the text property of a criteria.
	 * 
	 * @param text
	 *            the full text search value
	 */
	public native ApiError setFullTextValue(String text);

	/**
	 * Gets the fulltext search parameter.
	 * 
	 * @return a possibly unset fulltext or <code>null</code>
	 */
	public native String getFullTextValue();

	/**
	 * Gets an Iterator of all possible OptionPair(s).
	 * 
	 * @return Iterator of OptionPairs.
	 */
	public native Iterable<LiveServicesCriteriaOption> getOptions();

	/**
	 * Select which of the OptionPairs of the LiveServicesCriteria should be
	 * used.
	 * 
	 * @param option
	 *            the options to select.
	 */
	public native ApiError selectOption(LiveServicesCriteriaOption option);

	/**
	 * Returns the option set through selectOption. What it returns when no option is selected is
	 * decided natively.
	 */
	public native LiveServicesCriteriaOption getSelectedOption();

	/**
	 * Clears the option.
	 */
	public native ApiError clearOption();

	/**
	 * Android looks up this field by the name CREATOR when unparcelling.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public LiveServicesCriteria createFromParcel(final Parcel in) {
			return new LiveServicesCriteria(in);
		}

		@Override
		public LiveServicesCriteria[] newArray(final int size) {
			return new LiveServicesCriteria[size];
		}
	};

	static {
		// Required before any native call on a criteria.
		System.loadLibrary("maptripApi");
	}
}
