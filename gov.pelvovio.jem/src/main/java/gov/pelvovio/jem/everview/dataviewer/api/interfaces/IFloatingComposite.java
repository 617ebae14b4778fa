package gov.pelvovio.jem.everview.dataviewer.api.interfaces;

import org.eclipse.swt.widgets.Composite;

/**
 * A panel of a globe view that an extension may fill with its own widgets.
 */
public interface IFloatingComposite {

	/** Removes the extension's widgets and hides the panel. */
	void dispose();

	/** The composite to put widgets in. */
	Composite getComposite();

	/** Whether the panel is expanded. */
	boolean isShown();

	/** Lays the panel out again after its widgets changed. */
	void refreshLayout();

	/** Expands or collapses the panel. */
	void setShown(boolean p_Shown);

	/** The preferred size of the panel's content, in pixels. */
	void setSizeHint(int p_Width, int p_Height);
}
