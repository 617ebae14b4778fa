/*
 * Globe perspective bound to section 0, the name getName(0) returns.
 */
package gov.pelvovio.everview.internal.application;

import org.eclipse.ui.IPerspectiveFactory;

public class GlobePerspective1 extends GlobePerspective implements
		IPerspectiveFactory {
	public GlobePerspective1() {
		super(0);
	}
}
