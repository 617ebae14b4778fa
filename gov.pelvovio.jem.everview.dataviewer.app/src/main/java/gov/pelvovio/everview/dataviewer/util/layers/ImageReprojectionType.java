/*
 * Names the ways an image can be reprojected, each with a display description and an integer
 * value. It also defines a fallback chain for when one method fails to produce output.
 */
package gov.pelvovio.everview.dataviewer.util.layers;

import com.google.common.base.Preconditions;

/**
 * Enumeration to describe the methods to use for re-projecting an image to a
 * destination coordinate system.
 *
 */
public enum ImageReprojectionType {
	/** Transform pixel coordinates back to source projection. */
	COORDINATE_TRANFORMATION("Use coordinate transformation", 2),

	/** Use Geotools to reproject the grid coverage. */
	GRID_COVERAGE_RESAMPLE("Use Geotools resample", 1),

	/** No reprojection. */
	NONE("No reprojection", 0);

	/**
	 * Gives the fallback method for a method that was unable to generate the
	 * expected output.
	 */
	public ImageReprojectionType getFallback() {
		// The chain runs GRID_COVERAGE_RESAMPLE (value 1), then COORDINATE_TRANFORMATION (2), then
		// NONE (0). NONE falls back to itself, so repeated fallback always ends at NONE. The
		// values do not follow the chain order.
		if(GRID_COVERAGE_RESAMPLE.equals(this))
			return COORDINATE_TRANFORMATION;
		if(COORDINATE_TRANFORMATION.equals(this))
			return NONE;
		return NONE;
	}

	private final String m_Description;
	private int m_Value;

	/**
	 * Instantiates a new type.
	 *
	 * @param p_Description
	 *            the description
	 * @param p_Value
	 *            the value
	 */
	private ImageReprojectionType(String p_Description, int p_Value) {
		// A null description throws a NullPointerException while the enum class initializes.
		m_Description = Preconditions.checkNotNull(p_Description);
		m_Value = p_Value;
	}

	/**
	 * Gets the description.
	 *
	 * @return the description
	 */
	public String getDescription() {
		return m_Description;
	}

	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	public int getValue() {
		return m_Value;
	}
}
