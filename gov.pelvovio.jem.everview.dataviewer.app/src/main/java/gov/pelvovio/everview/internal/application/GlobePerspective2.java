/*
 * Globe perspective bound to section 1, the name getName(1) returns.
 */
package gov.pelvovio.everview.internal.application;

import org.eclipse.ui.IPerspectiveFactory;

public class GlobePerspective2 extends GlobePerspective implements
		IPerspectiveFactory {
	public GlobePerspective2() {
		super(1);
	}
}
