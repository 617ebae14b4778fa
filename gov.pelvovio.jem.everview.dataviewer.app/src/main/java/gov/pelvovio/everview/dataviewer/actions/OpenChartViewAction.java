/*
 * A push-button action that asks the owning view to activate the chart view. It does this by
 * firing VIEW_ACTIVATE with ChartView's base view ID. It starts disabled and supplies only a
 * visibility preference key.
 */
package gov.pelvovio.everview.dataviewer.actions;

import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.classes.ChartView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

public class OpenChartViewAction extends AbstractGlobeSectionAction {  
  /***************************************************************************
   * Standard constructor taking a reference to the <code>IDataViewPart</code> 
   * that will be the owner, the text to display, and an image description.
   * Note that the desc can be, and usually will be, null. Also note that we
   * call the <a>setId</a> method on the hierarchical base class using the 
   * current class' name.
   * 
   * @param p_View - the view owner of this action
   * @param p_Text - the text to display for the action
   * @param p_Image - the image descriptor
   ***************************************************************************/
  public OpenChartViewAction(IDataViewPart p_View, String p_Text,
      ImageDescriptor p_Image) {
    // A push button, so every run sends the same request.
    super(p_View, p_Text, IAction.AS_PUSH_BUTTON, p_Image);

    // Setting up commons
    setId(getClass().toString());
    
    // Starts disabled; other code must enable it.
    setEnabled(false);
  }
  
  @Override
  protected PrefKey getEnabledPrefKey() {
    // No enabled-preference key is supplied for this action.
    return null;
  }
  
  @Override
  protected PrefKey getVisiblePrefKey() {
    return PrefKey.UI_WIDGET_VISIBLE_CHART_ACTION;
  }
  
  @Override
  public void run() {
    if (Debug.debug()) {
      log.debug("Open chart activated.");
    }
    // Only the base view ID is sent; which chart instance opens is left to the listener.
    getView().firePropertyChange(String.valueOf(DataViewEvent.VIEW_ACTIVATE),
        ChartView.getBaseViewID());
  }
}
