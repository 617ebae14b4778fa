/*
 * Globe perspective bound to section 7, the name getName(7) returns.
 */
package gov.pelvovio.everview.internal.application;

import org.eclipse.ui.IPerspectiveFactory;

public class GlobePerspective8 extends GlobePerspective implements
		IPerspectiveFactory {
	public GlobePerspective8() {
		super(7);
	}
}
