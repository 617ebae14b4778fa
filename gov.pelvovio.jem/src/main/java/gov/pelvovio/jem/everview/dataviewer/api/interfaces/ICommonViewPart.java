package gov.pelvovio.jem.everview.dataviewer.api.interfaces;

import java.util.Set;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IViewPart;

/**
 * A view part that belongs to a globe section: the globe, chart and table views.
 */
public interface ICommonViewPart extends IViewPart {

	/** Tells the view's listeners that the named property changed. */
	void firePropertyChange(String p_PropertyName);

	/** Tells the view's listeners that the named property changed to the given value. */
	void firePropertyChange(String p_PropertyName, Object p_NewValue);

	/** An image of the whole view. The caller disposes it. */
	Image getImage();

	/** An image of the view without the parts named in the set. The caller disposes it. */
	Image getImage(Set<CommonViewImageParam> p_Params);

	/** The ID of the globe section the view belongs to. */
	int getSectionID();

	/** Sets the title shown on the view's tab. */
	void setViewTitle(String p_Title);
}
