/*
 * A check-box action that switches identify mode on the owning view. When run, it fires
 * IDENTIFY_MODE_ENABLED with the current check state as the value. It starts disabled, and its
 * enabled and visible preference keys come from the overrides.
 */
package gov.pelvovio.everview.dataviewer.actions;

import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;

import org.eclipse.jface.resource.ImageDescriptor;

public class IdentifyModeAction extends AbstractGlobeSectionAction {  
  /***************************************************************************
   * Standard constructor taking a reference to the <code>IDataViewPart</code> 
   * that will be the owner, the text to display, and an image description. 
   * Note that the desc can be, and usually will be, null. Also note that we
   * call the <a>setId</a> method on the hierarchical base class using the 
   * current class' name. Additionally note that we pass the
   * <code>Action.AS_CHECK_BOX</code> to the base class.
   * 
   * @param p_View - the view owner of this action
   * @param p_Text - the text to display for the action
   * @param p_Image - the image descriptor
   ***************************************************************************/
  public IdentifyModeAction(IDataViewPart p_View, String p_Text,
      ImageDescriptor p_Image) {
    // AS_CHECK_BOX is used unqualified here because it is inherited through the JFace IAction
    // interface.
    super(p_View, p_Text, AS_CHECK_BOX, p_Image);

    // Setting up commons
    setId(getClass().getName());
    
    // Starts disabled whatever the preference is.
    setEnabled(false);
  }
  
  
  @Override
  protected PrefKey getEnabledPrefKey() {
    return PrefKey.UI_CHOICE_CHANGE_IDENTIFY_MODE;
  }
  
  
  @Override
  protected PrefKey getVisiblePrefKey() {
    return PrefKey.UI_WIDGET_VISIBLE_IDENTIFY_ACTION;
  }
  
  @Override
  public void run() {
    if (Debug.debug()) {
      log.debug("Identify Mode (is checked: " + isChecked() + ")");
    }
    // The boxed isChecked value is the event's payload, so listeners get true when identify mode
    // is being turned on and false when it is being turned off.
    getView().firePropertyChange(String.valueOf(DataViewEvent.IDENTIFY_MODE_ENABLED),
        isChecked());
  }
}
