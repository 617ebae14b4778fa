/*
 * Base content provider for JFace viewers that makes dispose and inputChanged do nothing, so
 * subclasses only supply getElements.
 */
package gov.pelvovio.everview.netcdfsd.common;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public abstract class DefaultedIStructuredContentProvider implements
		IStructuredContentProvider {
	@Override
	public void dispose() {
	}

	@Override
	public abstract Object [] getElements(Object inputElement);

	@Override
	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
	}
}
