package gov.pelvovio.jem.everview.dataviewer.util.classes;

/**
 * Defines the layout of multiple globes as well as the relationship between all
 * the planes.
 *
 */
public class MultiGlobeLayout {
	private final float m_Ratio;
	private final String m_RefID;
	private final int m_Relationship;

	/**
	 * The reference ID is taken from the placeholder's toString, so it matches IDs written as the
	 * constant name.
	 */
	public MultiGlobeLayout(final int p_Relationship, final float p_Ratio, final MultiGlobePlaceholder p_RefID) {
		m_Relationship = p_Relationship;
		m_Ratio = p_Ratio;
		// A null placeholder throws here.
		m_RefID = p_RefID.toString();
	}

	public MultiGlobeLayout(final int p_Relationship, final float p_Ratio, final String p_RefID) {
		m_Relationship = p_Relationship;
		m_Ratio = p_Ratio;
		m_RefID = p_RefID;
	}

	/**
	 * Gets the plane ratio.
	 *
	 * @return Ratio represented in percentage.
	 */
	public float getRatio() {
		return m_Ratio;
	}

	/**
	 * Gets the other plane that is used to compute the plane's geometry.
	 *
	 * @return Reference plane.
	 */
	public String getRefID() {
		return m_RefID;
	}

	/**
	 * Gets the plane relationship.
	 *
	 * @return Relationship.
	 */
	public int getRelationship() {
		return m_Relationship;
	}
}
