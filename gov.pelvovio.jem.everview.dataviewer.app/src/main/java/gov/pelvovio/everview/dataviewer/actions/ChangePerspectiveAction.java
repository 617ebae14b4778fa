/*
 * A check-box action that, when run, asks the workbench manager to toggle the perspective for the
 * owning view's section, then swaps its label between the unchecked and checked texts. Whether it
 * is enabled is the AND of the requested state and the UI_CHOICE_CHANGE_PERSPECTIVES preference.
 * The requested state is recorded through setEnabledDesired before that AND is applied.
 */
package gov.pelvovio.everview.dataviewer.actions;

import com.google.common.base.MoreObjects;

import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

public class ChangePerspectiveAction extends AbstractGlobeSectionAction {
  private static final Pref ENABLED_PREF = Pref.UI_CHOICE_CHANGE_PERSPECTIVES;
  /**
   * Label shown while the box is unchecked; the constructor also passes it to the base class as
   * the starting text.
   */
  private final String m_UncheckText;
  /**
   * Label shown while the box is checked, swapped in by run.
   */
  private final String m_CheckedText;
  
  public ChangePerspectiveAction(IDataViewPart p_View, String p_UncheckText,
      String p_CheckedText, ImageDescriptor p_Image) {
    super(p_View, p_UncheckText, IAction.AS_CHECK_BOX, p_Image);

    // Setting up commons
    setId(getClass().toString());
    
    // Setting up unique members
    m_UncheckText = p_UncheckText;
    m_CheckedText = p_CheckedText;
    
    // The preference value is passed as the requested state, so the action starts enabled only
    // when the preference is true (true && true).
    setEnabled(ENABLED_PREF.getBoolean());
  }
  
  @Override
  protected PrefKey getEnabledPrefKey() {
    return PrefKey.UI_CHOICE_CHANGE_PERSPECTIVES;
  }
  
  @Override
  protected PrefKey getVisiblePrefKey() {
    return PrefKey.UI_WIDGET_VISIBLE_CHANGE_PERSPECTIVES_ACTION;
  }

  @Override
  public void run() {
    if (Debug.debug()) {
      log.debug("Toggling globe perspective (is multiglobe: " + isChecked() + ")");
    }
    
    // Switch to proper multiglobe perspective
    getWorkbenchManager().togglePerspective(getView().getSectionID());
    
    // The label follows the check state as it stands when run is called. Checked shows
    // m_CheckedText; unchecked shows m_UncheckText.
    if (isChecked()) {
      setText(m_CheckedText);
    } else {
      setText(m_UncheckText);
    }
  }
  
  @Override
  public void setEnabled(boolean p_Enabled) {
    if (Debug.debug()) {
      log.debug(String.format("%s (setEnabled: %s)", this, p_Enabled));
    }

    // Call super, but check pref first.
    setEnabledDesired(p_Enabled);
    // The preference is read on every call. For example, a request of true with the preference
    // false gives super.setEnabled(false), but the desired true has already been recorded.
    Boolean canEnable = ENABLED_PREF.getBoolean();
    super.setEnabled(canEnable && p_Enabled);
  }
  
  @Override
  public String toString() {
    return MoreObjects
 .toStringHelper(this)
      .add("view", getView())
      .toString();
  }
}
