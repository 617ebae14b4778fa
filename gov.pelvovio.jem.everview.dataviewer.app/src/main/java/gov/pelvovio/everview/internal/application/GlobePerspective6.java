/*
 * Globe perspective bound to section 5, the name getName(5) returns.
 */
package gov.pelvovio.everview.internal.application;

import org.eclipse.ui.IPerspectiveFactory;

public class GlobePerspective6 extends GlobePerspective implements
		IPerspectiveFactory {
	public GlobePerspective6() {
		super(5);
	}
}
