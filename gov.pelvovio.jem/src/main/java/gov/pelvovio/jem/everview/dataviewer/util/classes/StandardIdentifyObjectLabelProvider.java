/*
 * Gives table text for identify objects: "Loading..." until a formatted value exists, then the
 * name with its format codes filled in; all text is cut to 30 characters.
 */
package gov.pelvovio.jem.everview.dataviewer.util.classes;

import com.google.common.base.Strings;

import org.apache.commons.lang.StringUtils;

/**
 * A standard label provider for the data identify manager table.
 *
 */
public class StandardIdentifyObjectLabelProvider extends AbstractLabelProvider {
	/*
	 * @see org.eclipse.jface.viewers.ColumnLabelProvider#getText(java.lang.Object)
	 */
	@Override
	public String getText(final Object p_Element) {
		if (p_Element instanceof IdentifyObject) {
			final IdentifyObject identifyObject = (IdentifyObject) p_Element;
			// An empty string, which IdentifyObject sets as its initial formatted value, counts as
			// not ready.
			final boolean valueReady = !Strings.isNullOrEmpty(identifyObject.getValue());
			String name = "Loading...";

			if (valueReady) {
				name = identifyObject.getNameValue();
			}

			return StringUtils.abbreviate(name, 30);
		}

		return StringUtils.abbreviate(super.getText(p_Element), 30);
	}
}
