package gov.pelvovio.jem.everview.dataviewer.util.classes;

/**
 * A base enumeration for supported scale bar units.
 *
 */
public enum ScaleBarUnits {

	/**
	 * Each constant returns the World Wind scale bar unit string for its system.
	 */
	IMPERIAL("Imperial") {
		@Override
		public String getLayerConstant() {
			return "gov.nasa.worldwind.ScalebarLayer.Imperial";
		}
	},

	METRIC("Metric") {
		@Override
		public String getLayerConstant() {
			return "gov.nasa.worldwind.ScalebarLayer.Metric";
		}
	};

	private final String m_Description;

	ScaleBarUnits(final String p_Description) {
		m_Description = p_Description;
	}

	/**
	 * Gets the scale bar units description.
	 *
	 * @return A description of the unit system.
	 */
	public String getDescription() {
		return m_Description;
	}

	/**
	 * Gets the World Wind defined scale bar units string.
	 *
	 * @return String. Never null.
	 */
	public abstract String getLayerConstant();
}
