/*
 * Supplies the type column's cell text for identify object rows by casting each element to
 * IdentifyObjectData and showing its type's enum name.
 */
package gov.pelvovio.everview.netcdfsd.identifyobject;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/** 
 * Label provider for the identify object type column.
 */
public class IdentifyObjectDataTypeLabelProvider extends ColumnLabelProvider {
	@Override
	public String getText(Object p_Element) {
		return ((IdentifyObjectData) p_Element).getType().toString();
	}
	
	@Override
	public String getToolTipText(Object p_Element) {
		return "Identify Object type.";
	}
}
