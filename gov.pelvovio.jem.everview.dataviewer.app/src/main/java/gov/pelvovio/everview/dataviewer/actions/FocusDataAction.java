/*
 * A push-button action that asks the owning view to focus on its dataset by firing FOCUS_DATASET
 * with FocusType.CENTER_AND_ZOOM. It starts disabled. It supplies no enabled-preference key, only
 * a visibility key.
 */
package gov.pelvovio.everview.dataviewer.actions;

import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FocusType;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

public class FocusDataAction extends AbstractGlobeSectionAction {
  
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
  public FocusDataAction(IDataViewPart p_View, String p_Text,
      ImageDescriptor p_Image) {
    // A push button, so run carries no check state and always sends the same request.
    super(p_View, p_Text, IAction.AS_PUSH_BUTTON, p_Image);

    // Setting up commons
    setId(getClass().getName());
    
    // Starts disabled; enabling it is left to other code.
    setEnabled(false);
  }
  
  
  @Override
  protected PrefKey getEnabledPrefKey() {
    // Returns null, so this action names no enabled-preference key, unlike the sync and
    // perspective actions.
    return null;
  }
  
  
  @Override
  protected PrefKey getVisiblePrefKey() {
    return PrefKey.UI_WIDGET_VISIBLE_FOCUSDATA_ACTION;
  }
  
  @Override
  public void run() {
    if (Debug.debug()) {
      log.debug("Focus on dataset activated.");
    }
    // The focus kind is always CENTER_AND_ZOOM, and the view decides how to carry it out.
    getView().firePropertyChange(String.valueOf(DataViewEvent.FOCUS_DATASET),
        FocusType.CENTER_AND_ZOOM);
  }
}
