/*
 * A check-box action that ties the owning view to one globe sync channel chosen at construction.
 * When it is run, the check state decides what the view is told. Checked fires VIEW_SYNC_CHANNEL
 * with this action's channel, and unchecked fires the same event with NO_CHANNEL. Its enabled and
 * visible preference keys come from the overrides. Unlike the date-sync action, its constructor
 * makes no setEnabled call.
 */
package gov.pelvovio.everview.dataviewer.actions;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.util.classes.SyncChannel;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

/*******************************************************************************
 * This is a generic action that can be bound to one or more triggers.
 * The membership (the <code>SyncChannel</code> enumeration type) is 
 * specified during construction.
 * 
 ******************************************************************************/
public class ViewSyncChannelAction extends AbstractGlobeSectionAction {
  /**
   * Never null, because the constructor rejects null. It is reported to the view only while the
   * box is checked.
   */
  private final SyncChannel m_Channel;
  
  /***************************************************************************
   * Standard constructor taking a reference to the <code>IDataViewPart</code> 
   * that will be the owner, the <code>SyncChannel</code> the action
   * is defining, the text to display, and an image description. Note
   * that the desc can be, and usually will be, null. Also note that we
   * call the <a>setId</a> method on the hierarchical base class using the 
   * current class' name. Additionally note that we pass the
   * <code>Action.AS_CHECK_BOX</code> to the base class.
   * 
   * @param p_View - the view owner of this action
   * @param p_Channel - the <code>SyncChannel</code> for this action
   * @param p_Text - the text to display for the action
   * @param p_Image - the image descriptor
   ***************************************************************************/
  public ViewSyncChannelAction(IDataViewPart p_View, SyncChannel p_Channel,
      String p_Text, ImageDescriptor p_Image) {
    super(p_View, p_Text, IAction.AS_CHECK_BOX, p_Image);

    // Setting up members
    m_Channel = Preconditions.checkNotNull(p_Channel, "%s %s",
        "View Sync Channel", "argument cannot be null.");
    
    // The channel's text is appended to the class name, so each channel's action on a view gets
    // its own ID and the actions do not collide.
    setId(this.getClass().getName() + p_Channel.toString());
  }
  
  @Override
  protected PrefKey getEnabledPrefKey() {
    // The globe-synchronization preference governs this action, not the date-synchronization one.
    return PrefKey.UI_CHOICE_CHANGE_GLOBE_SYNCHRONIZATION;
  }
  
  
  @Override
  protected PrefKey getVisiblePrefKey() {
    return PrefKey.UI_WIDGET_VISIBLE_GLOBE_SYNCHRONIZATION_ACTION;
  }
  
  
  @Override
  public void run() {
    if (Debug.debug()) {
      log.debug(this);
    }
    // Unchecking reports NO_CHANNEL rather than the channel being left, so listeners treat
    // NO_CHANNEL as leaving view sync.
    if (isChecked()) {
      getView().firePropertyChange(String.valueOf(DataViewEvent.VIEW_SYNC_CHANNEL),
          m_Channel);
    } else {
      getView().firePropertyChange(String.valueOf(DataViewEvent.VIEW_SYNC_CHANNEL),
          SyncChannel.NO_CHANNEL);
    }
  }
  
  
  @Override
  public String toString() {
    // Used by the debug line in run, so the log shows both the channel and the view.
    return MoreObjects
 .toStringHelper(this)
      .add("channel", m_Channel)
      .add("view", getView())
      .toString();
  }
}
