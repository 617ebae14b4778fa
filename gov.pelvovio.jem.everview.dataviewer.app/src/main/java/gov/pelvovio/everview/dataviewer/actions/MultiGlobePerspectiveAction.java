/*
 * A check-box action that stands for one multi-globe page, chosen by its zero-based index. Run
 * switches the workbench to that page's perspective. The action observes the WorkbenchManager
 * singleton, and on each notification it recomputes its state. It is checked when the active
 * perspective is this page's perspective. It is enabled when the change-perspectives preference is
 * true and at least one section on the page is open.
 */
package gov.pelvovio.everview.dataviewer.actions;

import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.Images;
import gov.pelvovio.everview.internal.preferences.Pref;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/*******************************************************************************
 * This action represents a mulitglobe perspective. The index represents its
 * location in the list of perspectives. Note that unlike actions tied to a
 * single GlobeSection, this one is bound to the entire multiglobe perspective.
 * As such the enabled state will be tied to a logical <code>OR</code> of the
 * <code>GlobeSection</code>s contained in the said perspective. That is, if any 
 * of the sections on the page is open then the action is enabled.
 *  
 ******************************************************************************/
public class MultiGlobePerspectiveAction extends Action implements Observer {
  private static final Logger log = Logger.getLogger(
      MultiGlobePerspectiveAction.class);

  /**
   * Zero-based position in the manager's list of multi-globe perspectives. It is used both for the
   * label and for lookups.
   */
  private final Integer m_PageIndex;
  /**
   * The WorkbenchManager singleton, held so that run and update use the same instance this action
   * registered with.
   */
  private final WorkbenchManager m_WorkbenchManager;

  /***************************************************************************
   * Standard constructor taking the index of the multi globe perspective.
   * Additionally note that we pass the
   * <code>Action.AS_CHECK_BOX</code> to the base class as this is a toggle.
   * 
   * @param p_PageIndex - the index of the multi globe perspective
   ***************************************************************************/
  public MultiGlobePerspectiveAction(Integer p_PageIndex) {
    // The label is one-based. For example, index 0 gives "Multi-Globe Page 1", and index 2 gives
    // "Multi-Globe Page 3".
    super("Multi-Globe " + "Page " + (p_PageIndex+1), AS_CHECK_BOX);

    // Setting up commons
    m_PageIndex = p_PageIndex;
    
    setId(this.getClass().getName() + p_PageIndex);
    
    // Set icon based on number of window.
    setImageDescriptor(Images.WINDOW_NUM.get(p_PageIndex));
    
    // Grab workbench manager and register this object.
    m_WorkbenchManager = WorkbenchManager.getInstance();
    // Registering as an observer is what drives update. Until the manager notifies its observers,
    // the checked and enabled state stay at the JFace defaults.
    m_WorkbenchManager.addObserver(this);
  }
  
  @Override
  public void run() {
    if (Debug.debug()) {
      log.debug(String.format("Multiglobe %s Perspective Clicked.",
          m_PageIndex));
    }
    
    // Now bring to front appropriate multiglobe view based on PageIndex
    m_WorkbenchManager.changePerspective(
        m_WorkbenchManager.getMultiPerspectives().get(m_PageIndex));
  }

  /**
   * Recomputes both states from scratch on every notification and ignores the observable and
   * argument. sectionOpenOnPage is true when any value in the page's section-ID map is true. For
   * example, with the preference true and one open section, the action is enabled; if the active
   * perspective ID matches this page's ID (ignoring case), it is also checked.
   */
  @Override
  public void update(Observable p_Observable, Object p_Arg) {
    // Update enabled state and checked state
    Boolean sectionOpenOnPage = m_WorkbenchManager.getSectionIDsForMultiPerspective(m_PageIndex)
      .containsValue(true);
    Boolean isMultiGlobe = m_WorkbenchManager.getMultiPerspectives()
        .get(m_PageIndex).equalsIgnoreCase(m_WorkbenchManager
            .getWorkbenchWindow().getActivePage().getPerspective().getId());
    Boolean prefEnabled = Pref.UI_CHOICE_CHANGE_PERSPECTIVES
        .getBoolean();
    setChecked(isMultiGlobe);
    setEnabled(prefEnabled && sectionOpenOnPage);
  }
}
