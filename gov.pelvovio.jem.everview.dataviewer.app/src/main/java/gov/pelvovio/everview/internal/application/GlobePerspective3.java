/*
 * Globe perspective bound to section 2, the name getName(2) returns.
 */
package gov.pelvovio.everview.internal.application;

import org.eclipse.ui.IPerspectiveFactory;

public class GlobePerspective3 extends GlobePerspective implements
		IPerspectiveFactory {
	public GlobePerspective3() {
		super(2);
	}
}
