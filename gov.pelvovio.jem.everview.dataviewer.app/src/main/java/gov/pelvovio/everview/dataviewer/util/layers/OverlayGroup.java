/*
 * Pairs a ground overlay group with a flag saying whether it is tiled. The fields are final and
 * have no setters.
 */
package gov.pelvovio.everview.dataviewer.util.layers;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import worldwind.contrib.layers.loop.GroundOverlayGroup;

/**
 * The Class OverlayGroup.
 *
 * Immutably wraps an overlay group and tiled flag.
 *
 */
public class OverlayGroup {
	private final boolean m_IsTiled;
	private final GroundOverlayGroup m_OverlayGroup;

	/**
	 * Instantiates a new overlay group.
	 *
	 * @param p_OverlayGroup
	 *            the overlay group
	 * @param p_IsTiled
	 *            the is tiled
	 */
	public OverlayGroup(GroundOverlayGroup p_OverlayGroup, boolean p_IsTiled) {
		// A null group is rejected at construction with a NullPointerException carrying this
		// message.
		m_OverlayGroup =
			Preconditions.checkNotNull(p_OverlayGroup, "Overlay group cannot be null.");
		m_IsTiled = p_IsTiled;
	}

	/**
	 * Gets the overlay group.
	 *
	 * @return the overlay group
	 */
	public GroundOverlayGroup getOverlayGroup() {
		return m_OverlayGroup;
	}

	/**
	 * Checks if is tiled.
	 *
	 * @return true, if is tiled
	 */
	public boolean isTiled() {
		return m_IsTiled;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The text includes the group's own toString and the tiled flag.
		return MoreObjects.toStringHelper(this)
			.add("group", getOverlayGroup()).add("isTiled", isTiled()).toString();
	}
}
