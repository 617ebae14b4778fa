/*
 * Declares a floating composite that shows WMS legend images, can be moved onto a new parent
 * Composite and carries a section ID.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import com.google.common.collect.ImmutableList;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Composite;

public interface IWMSLegendView extends IFloatingCompositeInternal
{

	/*
	 * Interface Methods
	 */
	int getSectionID();

	void setParent(Composite parent);
	void setSectionID(int id);

	void setWMSLegendImages(ImmutableList<ImageData> images);

}
