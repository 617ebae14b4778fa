package gov.pelvovio.everview.dataviewer.actions;

import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.classes.TableView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

public class OpenTableViewAction extends AbstractGlobeSectionAction {
  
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
  public OpenTableViewAction(IDataViewPart p_View, String p_Text,
          ImageDescriptor p_Image) {
    super(p_View, p_Text, IAction.AS_PUSH_BUTTON, p_Image);
    
    // Setting up commons
    setId(getClass().toString());
    
    setEnabled(false);
  }
  
  @Override
  protected PrefKey getEnabledPrefKey() {
    return null;
  }
  
  @Override
  protected PrefKey getVisiblePrefKey() {
    return PrefKey.UI_WIDGET_VISIBLE_TABLE_ACTION;
  }
    
  @Override
  public void run() {
    if (Debug.debug()) {
      log.debug("Open table activated.");
    }
    getView().firePropertyChange(String.valueOf(DataViewEvent.VIEW_ACTIVATE), 
        TableView.getBaseViewID());
  }
}
