/*
 * A check-box action that ties the owning view to one date-sync channel chosen at construction.
 * When it is run, the check state decides what the view is told. Checked fires DATE_SYNC_CHANGE
 * with this action's channel, and unchecked fires the same event with NO_CHANNEL. The action
 * starts disabled, and its enabled and visible preference keys come from the two overrides.
 */
package gov.pelvovio.everview.dataviewer.actions;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.util.classes.DateSyncChannel;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

/*******************************************************************************
 * This is a rather generic action that can be bound to one or more triggers.
 * The membership (the <code>DateSyncChannel</code> enumeration type) is 
 * specified during construction.
 * 
 ******************************************************************************/
public class DateSyncChannelAction extends AbstractGlobeSectionAction {
  /**
   * Never null, because the constructor rejects null. It is reported to the view only while the
   * box is checked.
   */
  private final DateSyncChannel m_Channel;
  
  /***************************************************************************
   * Standard constructor taking a reference to the <code>IDataViewPart</code> 
   * that will be the owner, the <code>DateSyncChannel</code> the action
   * is defining, the text to display, and an image description. Note
   * that the desc can be, and usually will be, null. Also note that we
   * call the <a>setId</a> method on the hierarchical base class using the 
   * current class' name. Additionally note that we pass the
   * <code>Action.AS_CHECK_BOX</code> to the base class.
   * 
   * @param p_View - the view owner of this action
   * @param p_Channel - the <code>DateSyncChannel</code> for this action
   * @param p_Text - the text to display for the action
   * @param p_Image - the image descriptor
   ***************************************************************************/
  public DateSyncChannelAction(IDataViewPart p_View, DateSyncChannel p_Channel,
      String p_Text, ImageDescriptor p_Image) {
    super(p_View, p_Text, IAction.AS_CHECK_BOX, p_Image);

    // Setting up members
    m_Channel = Preconditions.checkNotNull(p_Channel, "%s %s",
        "Date Sync Channel", "argument cannot be null.");
    
    // The channel's text is appended to the class name, so actions for different channels get
    // distinct IDs. For example, two actions on the same view bound to different channels do not
    // share an ID.
    setId(this.getClass().getName() + p_Channel.toString());
    
    // The action begins disabled whatever the preferences say; something else has to enable it
    // later.
    setEnabled(false);
  }
  
  @Override
  protected PrefKey getEnabledPrefKey() {
    return PrefKey.UI_CHOICE_CHANGE_DATE_SYNCHRONIZATION;
  }
  
  @Override
  protected PrefKey getVisiblePrefKey() {
    return PrefKey.UI_WIDGET_VISIBLE_DATE_SYNCHRONIZATION_ACTION;
  }
  
  @Override
  public void run() {
    if (Debug.debug()) {
      log.debug(this);
    }
    // Unchecking does not report which channel was left, only NO_CHANNEL. Listeners therefore
    // treat NO_CHANNEL as leaving date sync.
    if (isChecked()) {
      getView().firePropertyChange(String.valueOf(DataViewEvent.DATE_SYNC_CHANNEL),
          m_Channel);
    } else {
      getView().firePropertyChange(String.valueOf(DataViewEvent.DATE_SYNC_CHANNEL),
          DateSyncChannel.NO_CHANNEL);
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
