package gov.pelvovio.jem.internal.preferences;

import com.google.common.base.Preconditions;

import gov.pelvovio.jem.internal.conf.IConfigKey;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import java.util.function.Consumer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Helpers for the field editors with help: the help button they share, and building an editor for
 * a configuration key's preference.
 */
public final class FieldEditorUtil {

  /**
   * Adds a checkbox editor for the key's boolean preference, stored under the preference's ID and
   * labelled with its description. Its help button shows the description and the ID.
   *
   * @param p_Key The configuration key.
   * @param p_AddField Receives the editor, e.g. a preference page's addField.
   * @param p_Parent The field editor parent.
   * @return The editor.
   */
  public static BooleanFieldEditorWithHelp addBooleanFieldEditorWithHelp(IConfigKey p_Key,
      Consumer<FieldEditor> p_AddField, Composite p_Parent) {
    Preconditions.checkNotNull(p_Key, "Key cannot be null.");
    Preconditions.checkNotNull(p_AddField, "Field consumer cannot be null.");
    final IPreference preference = p_Key.toPreference();
    BooleanFieldEditorWithHelp editor = new BooleanFieldEditorWithHelp(preference.getID(),
        preference.getDescription(), p_Parent,
        () -> ViewUtil.showInfoDialog("Help",
            String.format("%s%n%nPreference: %s", preference.getDescription(), preference.getID())));
    p_AddField.accept(editor);
    return editor;
  }

  /**
   * Creates the help button placed after a field editor's controls, taking one grid column.
   * p_Help is asked for the callback when the button is pressed, since editors build their
   * controls before their own fields are set.
   */
  static Button createHelpButton(Composite p_Parent, final HelpCallbackHolder p_Help) {
    Button button = new Button(p_Parent, SWT.PUSH);
    Image image = JFaceResources.getImage(Dialog.DLG_IMG_HELP);
    if (image != null) {
      button.setImage(image);
    } else {
      button.setText("?");
    }
    button.setToolTipText("Help");
    button.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    button.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent p_Event) {
        Runnable callback = p_Help.getHelpCallback();
        if (callback != null) {
          callback.run();
        }
      }
    });
    return button;
  }

  /**
   * Implemented by the editors with help to hand their callback to the help button.
   */
  interface HelpCallbackHolder {
    Runnable getHelpCallback();
  }

  private FieldEditorUtil() {
  }
}
