package gov.pelvovio.jem.internal.view.classes.tables;

import com.google.common.base.Preconditions;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Cell editor over an SWT Combo of any style (SWT.DROP_DOWN or SWT.SIMPLE, read-only or not). Its
 * value is the Integer index of the chosen item; a choice is applied as soon as it is made.
 */
public class ComboCellEditor extends CellEditor {

  /**
   * Index of the item chosen in a combo. When the combo reports no selection and p_MatchText is
   * true, the item equal to the combo's text is taken instead; this covers combos whose text was
   * set or typed without a list selection (e.g. SWT.SIMPLE on some platforms).
   *
   * @return The index, or -1 when no item is chosen.
   */
  public static int getSelectionIndexPreferred(Combo p_Combo, boolean p_MatchText) {
    Preconditions.checkNotNull(p_Combo, "Combo cannot be null.");
    int index = p_Combo.getSelectionIndex();
    if (index < 0 && p_MatchText) {
      index = p_Combo.indexOf(p_Combo.getText());
    }
    return index;
  }

  private Combo m_Combo;
  private final String[] m_Items;
  private final boolean m_MatchText;

  /**
   * @param p_Parent The table the editor sits on.
   * @param p_Style The Combo style.
   * @param p_Items The items offered.
   * @param p_MatchText See {@link #getSelectionIndexPreferred(Combo, boolean)}.
   */
  public ComboCellEditor(Composite p_Parent, int p_Style, String[] p_Items, boolean p_MatchText) {
    super();
    m_Items = Preconditions.checkNotNull(p_Items, "Items cannot be null.").clone();
    m_MatchText = p_MatchText;
    // The control is created only now, after the items are known.
    setStyle(p_Style);
    create(p_Parent);
  }

  private void applyAndDeactivate() {
    Object value = doGetValue();
    markDirty();
    setValueValid(isCorrect(value));
    fireApplyEditorValue();
    deactivate();
  }

  @Override
  protected Control createControl(Composite p_Parent) {
    m_Combo = new Combo(p_Parent, getStyle());
    m_Combo.setFont(p_Parent.getFont());
    m_Combo.setItems(m_Items);
    m_Combo.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetDefaultSelected(SelectionEvent p_Event) {
        applyAndDeactivate();
      }

      @Override
      public void widgetSelected(SelectionEvent p_Event) {
        applyAndDeactivate();
      }
    });
    m_Combo.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent p_Event) {
        if (p_Event.character == SWT.ESC) {
          fireCancelEditor();
        } else if (p_Event.character == SWT.CR) {
          applyAndDeactivate();
        }
      }
    });
    m_Combo.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent p_Event) {
        if (isActivated()) {
          applyAndDeactivate();
        }
      }
    });
    return m_Combo;
  }

  /**
   * @return The Integer index of the chosen item (-1 for none).
   */
  @Override
  protected Object doGetValue() {
    return Integer.valueOf(getSelectionIndexPreferred(m_Combo, m_MatchText));
  }

  @Override
  protected void doSetFocus() {
    m_Combo.setFocus();
  }

  /**
   * @param p_Value An Integer index, or any value whose string form is one.
   */
  @Override
  protected void doSetValue(Object p_Value) {
    Preconditions.checkArgument(p_Value != null, "Value cannot be null.");
    int index = p_Value instanceof Number ? ((Number) p_Value).intValue() : Integer.parseInt(String.valueOf(p_Value));
    if (index >= 0 && index < m_Combo.getItemCount()) {
      m_Combo.select(index);
    } else {
      m_Combo.deselectAll();
    }
  }
}
