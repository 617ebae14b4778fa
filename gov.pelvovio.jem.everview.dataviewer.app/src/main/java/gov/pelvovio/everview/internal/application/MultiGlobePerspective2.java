/*
 * Same four-globe layout, but covering sections 4 to 7.
 */
package gov.pelvovio.everview.internal.application;

import org.eclipse.ui.IPerspectiveFactory;

public class MultiGlobePerspective2 extends MultiGlobePerspective implements
		IPerspectiveFactory {
	@Override
	protected int getStartSectionID() {
		return 4;
	}
}
