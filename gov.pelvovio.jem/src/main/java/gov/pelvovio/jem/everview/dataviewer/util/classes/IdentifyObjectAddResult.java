package gov.pelvovio.jem.everview.dataviewer.util.classes;

import com.google.common.base.Objects;

/**
 * Result from attempting to add an IdentifyObject object.
 *
 */
public enum IdentifyObjectAddResult {
	/**
	 * The object already exists.
	 */
	ALREADY_ADDED(false),

	/**
	 * The indices are invalid.
	 */
	INVALID_INDICES(false),

	/**
	 * The model is not valid to produce identify values.
	 */
	MODEL_NOT_VALID(false),

	/**
	 * Adding the object type is not supported.
	 */
	NOT_SUPPORTED(false),

	/**
	 * Adding is successful.
	 */
	OK(true),

	/**
	 * Adding is not successful due to too many objects are added.
	 */
	OVER_LIMIT(false),

	/**
	 * Unknown error.
	 */
	UNKNOWN(false);

	private boolean m_IsOK;

	IdentifyObjectAddResult(final boolean p_IsOK) {
		m_IsOK = p_IsOK;
	}

	/**
	 * Tests whether or not the result represents a successful operation.
	 *
	 * @return
	 */
	public boolean isOK() {
		return m_IsOK;
	}

	/**
	 * Tests whether the identify object is OK for syncing. This is different
	 * than {@link IdentifyObjectAddResult#isOK()} in that it not only checks if
	 * the object is OK but if it can be synced.
	 *
	 * @return True if the object can be synced. False if not.
	 */
	public boolean isOKForSync() {
		// Already added, over limit and invalid indices count as syncable even though not OK;
		// model invalid, not supported and unknown do not.
		if (m_IsOK || Objects.equal(this, ALREADY_ADDED) || Objects.equal(this, OVER_LIMIT)
				|| Objects.equal(this, INVALID_INDICES)) {
			return true;
		}

		return false;
	}
}
