/*
 * Shows each IdentifyObjectData row's name in its column, with the same tooltip for every row.
 */
package gov.pelvovio.everview.netcdfsd.identifyobject;

import org.eclipse.jface.viewers.ColumnLabelProvider;

public class IdentifyObjectDataNameLabelProvider extends ColumnLabelProvider {
  @Override
  public String getText( Object p_Element ) {
    return ((IdentifyObjectData) p_Element).getName();
  }

  @Override
  public String getToolTipText( Object p_Element ) {
    return "Name to display for Identify Object.";
  }
}
