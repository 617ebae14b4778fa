/*
 * Globe perspective bound to section 6, the name getName(6) returns.
 */
package gov.pelvovio.everview.internal.application;

import org.eclipse.ui.IPerspectiveFactory;

public class GlobePerspective7 extends GlobePerspective implements
		IPerspectiveFactory {
	public GlobePerspective7() {
		super(6);
	}
}
