package gov.pelvovio.jem.internal.preferences;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A JFace {@link ComboFieldEditor} with a help button after its controls, which runs the given callback. Each row of the entries is {label shown, value stored}.
 */
public class ComboFieldEditorWithHelp extends ComboFieldEditor implements FieldEditorUtil.HelpCallbackHolder {

  // Assigned after the super constructor has built the controls; the help button reads it when
  // pressed.
  private Runnable m_HelpCallback;
  // Built by doFillIntoGrid during the super constructor, so it has no initializer.
  private Button m_HelpButton;

  public ComboFieldEditorWithHelp(String p_Name, String p_LabelText, String[][] p_EntryNamesAndValues, Composite p_Parent, Runnable p_HelpCallback) {
    super(p_Name, p_LabelText, p_EntryNamesAndValues, p_Parent);
    m_HelpCallback = p_HelpCallback;
  }

  /** The help button takes the last column; the editor's own controls get the others. */
  @Override
  protected void adjustForNumColumns(int p_NumColumns) {
    super.adjustForNumColumns(p_NumColumns - 1);
  }

  @Override
  public void dispose() {
    if (m_HelpButton != null && !m_HelpButton.isDisposed()) {
      m_HelpButton.dispose();
    }
    m_HelpButton = null;
    super.dispose();
  }

  @Override
  protected void doFillIntoGrid(Composite p_Parent, int p_NumColumns) {
    super.doFillIntoGrid(p_Parent, p_NumColumns - 1);
    m_HelpButton = FieldEditorUtil.createHelpButton(p_Parent, this);
  }

  @Override
  public Runnable getHelpCallback() {
    return m_HelpCallback;
  }

  /** One more than the editor's own controls: the help button. */
  @Override
  public int getNumberOfControls() {
    return super.getNumberOfControls() + 1;
  }
}
