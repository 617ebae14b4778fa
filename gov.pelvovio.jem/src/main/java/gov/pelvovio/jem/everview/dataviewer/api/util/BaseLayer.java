package gov.pelvovio.jem.everview.dataviewer.api.util;

import gov.pelvovio.jem.internal.conf.IConfigKey;
import gov.pelvovio.jem.internal.preferences.IPreference;
import gov.pelvovio.jem.internal.preferences.Preference;

/**
 * The supporting layers every globe has besides the data layers. A layer is found in the globe's
 * layer list by its label, and whether it is shown is kept in a boolean preference of its own,
 * which the preference pages edit through IConfigKey.
 */
public enum BaseLayer implements IConfigKey {

	IDENTIFY_LABELS("Identify Labels"),
	IDENTIFY_PICKED_POINTS("Identify Picked Points"),
	IDENTIFY_SHAPES("Identify Shapes"),
	INDICATOR_LABELS("Indicator Labels"),
	/** The label is the name WorldWind gives its scale bar layer. */
	SCALE_BAR("Scale bar");

	private final String m_Label;

	/** Built on first use, so the preference store is not touched while the enum loads. */
	private IPreference m_Preference;

	private BaseLayer(String p_Label) {
		m_Label = p_Label;
	}

	/** The layer's name in the globe's layer list. */
	public String getLabel() {
		return m_Label;
	}

	/** Whether the layer is shown, as the preference now holds it. */
	public boolean getValue() {
		return Boolean.TRUE.equals(toPreference().getBoolean());
	}

	/**
	 * The visibility preference of the layer. Its ID is "baseLayer." plus the constant's name and
	 * its default is shown.
	 */
	@Override
	public synchronized IPreference toPreference() {
		if(m_Preference == null) {
			m_Preference = new Preference("baseLayer." + name(), "Show " + m_Label, Boolean.TRUE);
		}
		return m_Preference;
	}
}
