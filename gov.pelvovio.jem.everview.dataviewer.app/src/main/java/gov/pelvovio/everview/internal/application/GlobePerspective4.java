/*
 * Globe perspective bound to section 3, the name getName(3) returns.
 */
package gov.pelvovio.everview.internal.application;

import org.eclipse.ui.IPerspectiveFactory;

public class GlobePerspective4 extends GlobePerspective implements
		IPerspectiveFactory {
	public GlobePerspective4() {
		super(3);
	}
}
