/*
 * Globe perspective bound to section 4, the name getName(4) returns.
 */
package gov.pelvovio.everview.internal.application;

import org.eclipse.ui.IPerspectiveFactory;

public class GlobePerspective5 extends GlobePerspective implements
		IPerspectiveFactory {
	public GlobePerspective5() {
		super(4);
	}
}
