/*
 * A push-button action that closes the owning view's globe section by firing a SECTION_CLOSE
 * property change on that view. It never closes anything directly; listeners of the view do the
 * work. Enabling is gated by the UI_CHOICE_CLOSE_GLOBE_SECTION preference in the same way as the
 * perspective action: the requested state is recorded, then ANDed with the preference.
 */
package gov.pelvovio.everview.dataviewer.actions;

import com.google.common.base.MoreObjects;

import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

public class CloseGlobeSectionAction extends AbstractGlobeSectionAction {
    private static final Pref ENABLED_PREF = Pref.UI_CHOICE_CLOSE_GLOBE_SECTION;
    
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
    public CloseGlobeSectionAction(IDataViewPart p_View, String p_Text,
        ImageDescriptor p_Image) {
        super(p_View, p_Text, IAction.AS_PUSH_BUTTON, p_Image);

        // Setting up commons
        setId(getClass().toString());
        
        // The preference value is used as the starting request, so a false preference leaves the
        // action disabled from the start.
        setEnabled(ENABLED_PREF.getBoolean());
    }
    
    @Override
    protected PrefKey getEnabledPrefKey() {
      return PrefKey.UI_CHOICE_CLOSE_GLOBE_SECTION;
    }
    
    @Override
    protected PrefKey getVisiblePrefKey() {
      return PrefKey.UI_WIDGET_VISIBLE_CLOSE_GLOBE_SECTION_ACTION;
    }
    
    @Override
    public void run() {
      if (Debug.debug()) {
        log.debug(String.format("Close globe section %s activated.",
            getView().getSectionID()));
      }
      // The event name is the string form of DataViewEvent.SECTION_CLOSE, and no value is passed.
      // Listeners on the view must match that exact string.
      getView().firePropertyChange(String.valueOf(DataViewEvent.SECTION_CLOSE));
    }
    
    @Override
    public void setEnabled(boolean p_Enabled) {
      if (Debug.debug()) {
        log.debug(String.format("%s (setEnabled: %s)", this, p_Enabled));
      }
  
      // Call super, but check pref first.
      setEnabledDesired(p_Enabled);
      // The preference is re-read on each call rather than cached, so a later call picks up a
      // changed preference. A request of true with the preference false still disables the action.
      Boolean canEnable = ENABLED_PREF.getBoolean();
      super.setEnabled(canEnable && p_Enabled);
    }

    @Override
    public String toString() {
      // The debug line in setEnabled prints this, so it shows only the view and not the enabled
      // state.
      return MoreObjects
   .toStringHelper(this)
        .add("view", getView())
        .toString();
    }
}
