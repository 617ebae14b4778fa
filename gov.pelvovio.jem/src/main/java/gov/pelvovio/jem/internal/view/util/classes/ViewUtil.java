package gov.pelvovio.jem.internal.view.util.classes;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import gov.pelvovio.jem.internal.util.RunnableChecked;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Shared SWT/JFace helpers: the shell to parent dialogs on, message and file dialogs, button
 * sizing, reading and writing simple widgets, and running code on the UI thread. The dialog
 * helpers may be called from any thread; they run on the UI thread and wait for the answer.
 */
public final class ViewUtil {

  private static final Logger log = Logger.getLogger(ViewUtil.class);

  /** Text form used to move a DateTime's fields to and from a Date, in UTC. */
  private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  /**
   * Sets a GridData of the same width on each button, wide enough for the widest of them and at
   * least the standard dialog button width.
   *
   * @return The GridData now set on the first button.
   */
  public static GridData setButtonLayoutData(Button... p_Buttons) {
    Preconditions.checkArgument(p_Buttons != null && p_Buttons.length > 0, "At least one button is required.");
    GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
    data.widthHint = computeMaxWidth(getMinimumButtonWidth(p_Buttons[0]), p_Buttons);
    for (int i = 0; i < p_Buttons.length; i++) {
      GridData buttonData = i == 0 ? data : new GridData(SWT.FILL, SWT.CENTER, false, false);
      buttonData.widthHint = data.widthHint;
      p_Buttons[i].setLayoutData(buttonData);
    }
    return data;
  }

  /**
   * @return The larger of p_Minimum and the preferred widths of the controls.
   */
  public static int computeMaxWidth(int p_Minimum, Control... p_Controls) {
    int max = p_Minimum;
    for (Control control : p_Controls) {
      if (control != null && !control.isDisposed()) {
        max = Math.max(max, control.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
      }
    }
    return max;
  }

  /**
   * @return The standard dialog button width in pixels for the control's font.
   */
  private static int getMinimumButtonWidth(Control p_Control) {
    Font font = p_Control.getFont() != null ? p_Control.getFont() : JFaceResources.getDialogFont();
    GC gc = new GC(p_Control);
    try {
      gc.setFont(font);
      double averageCharWidth = gc.getFontMetrics().getAverageCharacterWidth();
      // dialog units are a quarter of the average character width
      return (int) Math.round(IDialogConstants.BUTTON_WIDTH * averageCharWidth / 4.0);
    } finally {
      gc.dispose();
    }
  }

  /**
   * @return The data stored (with Combo.setData(text, data)) under the text of the chosen item,
   *         or empty when no item is chosen or its data is not of the given class.
   */
  public static <T> Optional<T> getComboSelectionData(Combo p_Combo, Class<T> p_Class) {
    int index = p_Combo.getSelectionIndex();
    if (index < 0) {
      return Optional.empty();
    }
    Object data = p_Combo.getData(p_Combo.getItem(index));
    return p_Class.isInstance(data) ? Optional.of(p_Class.cast(data)) : Optional.empty();
  }

  /**
   * Chooses the item whose stored data (Combo.setData(text, data)) equals p_Data; with null, or
   * data no item holds, no item is chosen.
   */
  public static void setComboSelection(Combo p_Combo, Object p_Data) {
    if (p_Data != null) {
      String[] items = p_Combo.getItems();
      for (int i = 0; i < items.length; i++) {
        if (Objects.equals(p_Data, p_Combo.getData(items[i]))) {
          p_Combo.select(i);
          return;
        }
      }
    }
    p_Combo.deselectAll();
  }

  /**
   * @return The date and time a DateTime shows, its fields read as UTC.
   * @throws ParseException If the fields do not form a valid date.
   */
  public static Date getDate(DateTime p_DateTime) throws ParseException {
    String text = String.format("%04d-%02d-%02d %02d:%02d:%02d", p_DateTime.getYear(), p_DateTime.getMonth() + 1,
        p_DateTime.getDay(), p_DateTime.getHours(), p_DateTime.getMinutes(), p_DateTime.getSeconds());
    SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_PATTERN);
    format.setTimeZone(UTC);
    format.setLenient(false);
    return format.parse(text);
  }

  /**
   * Shows a date on a DateTime, its fields taken in UTC. A date-style widget keeps the day, a
   * time-style one the time of day.
   */
  public static void setDateTime(DateTime p_DateTime, Date p_Date) {
    Preconditions.checkNotNull(p_Date, "Date cannot be null.");
    Calendar calendar = Calendar.getInstance(UTC);
    calendar.setTime(p_Date);
    p_DateTime.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    p_DateTime.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
  }

  /**
   * @return The shell to parent dialogs on: the active shell, else the active workbench window's,
   *         else the first open shell; null when there is none.
   */
  public static Shell getShell() {
    return syncCall(() -> {
      Display display = Display.getCurrent();
      Shell shell = display.getActiveShell();
      if (shell == null && PlatformUI.isWorkbenchRunning()) {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
          window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
        }
        if (window != null) {
          shell = window.getShell();
        }
      }
      if (shell == null) {
        for (Shell candidate : display.getShells()) {
          if (!candidate.isDisposed() && candidate.isVisible()) {
            shell = candidate;
            break;
          }
        }
      }
      return shell;
    });
  }

  /**
   * @return The text, or empty when the text is empty.
   */
  public static Optional<String> getText(Text p_Text) {
    return Optional.ofNullable(Strings.emptyToNull(p_Text.getText()));
  }

  /**
   * Sets the text; null clears it.
   */
  public static void setText(Text p_Text, String p_Contents) {
    p_Text.setText(Strings.nullToEmpty(p_Contents));
  }

  /**
   * @return True when the user answered yes.
   */
  public static boolean openQuestion(String p_Title, String p_Message) {
    return syncCall(() -> MessageDialog.openQuestion(getShell(), p_Title, p_Message));
  }

  /**
   * Runs code on the UI thread and waits for it; an exception it throws is logged.
   */
  public static void runInSyncUIThread(final RunnableChecked p_Runnable) {
    Preconditions.checkNotNull(p_Runnable, "Runnable cannot be null.");
    Runnable runnable = () -> {
      try {
        p_Runnable.runChecked();
      } catch (Exception e) {
        log.error("Unable to run in the UI thread.", e);
      }
    };
    if (Display.getCurrent() != null) {
      runnable.run();
    } else {
      getDisplay().syncExec(runnable);
    }
  }

  public static void showErrorDialog(String p_Message) {
    showErrorDialog("Error", p_Message);
  }

  public static void showErrorDialog(String p_Title, String p_Message) {
    syncCall(() -> {
      MessageDialog.openError(getShell(), p_Title, p_Message);
      return null;
    });
  }

  /**
   * @return The chosen file's path, or null when cancelled.
   */
  public static String showFilePrompt(String p_Title, int p_Style, String[] p_FilterNames,
      String[] p_FilterExtensions, String p_FilterPath) {
    return syncCall(() -> {
      FileDialog dialog = new FileDialog(getShell(), p_Style);
      dialog.setText(Strings.nullToEmpty(p_Title));
      if (p_FilterNames != null) {
        dialog.setFilterNames(p_FilterNames);
      }
      if (p_FilterExtensions != null) {
        dialog.setFilterExtensions(p_FilterExtensions);
      }
      if (p_FilterPath != null) {
        dialog.setFilterPath(p_FilterPath);
      }
      // a save dialog asks before an existing file is replaced
      dialog.setOverwrite((p_Style & SWT.SAVE) != 0);
      return dialog.open();
    });
  }

  /**
   * @return The chosen folder's path, or null when cancelled.
   */
  public static String showFolderPathPrompt(String p_Title, String p_Message, String p_FilterPath) {
    return syncCall(() -> {
      DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.OPEN);
      dialog.setText(Strings.nullToEmpty(p_Title));
      dialog.setMessage(Strings.nullToEmpty(p_Message));
      if (p_FilterPath != null) {
        dialog.setFilterPath(p_FilterPath);
      }
      return dialog.open();
    });
  }

  public static void showInfoDialog(String p_Message) {
    showInfoDialog("Information", p_Message);
  }

  public static void showInfoDialog(String p_Title, String p_Message) {
    syncCall(() -> {
      MessageDialog.openInformation(getShell(), p_Title, p_Message);
      return null;
    });
  }

  /**
   * @return The full paths of the chosen files; empty when cancelled.
   */
  public static String[] showMultiFilePrompt(String p_Title, String[] p_FilterNames, String[] p_FilterExtensions,
      String p_FilterPath) {
    return syncCall(() -> {
      FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
      dialog.setText(Strings.nullToEmpty(p_Title));
      if (p_FilterNames != null) {
        dialog.setFilterNames(p_FilterNames);
      }
      if (p_FilterExtensions != null) {
        dialog.setFilterExtensions(p_FilterExtensions);
      }
      if (p_FilterPath != null) {
        dialog.setFilterPath(p_FilterPath);
      }
      if (dialog.open() == null) {
        return new String[0];
      }
      String[] names = dialog.getFileNames();
      String[] paths = new String[names.length];
      for (int i = 0; i < names.length; i++) {
        paths[i] = new File(dialog.getFilterPath(), names[i]).getPath();
      }
      return paths;
    });
  }

  public static void showWarningDialog(String p_Message) {
    showWarningDialog("Warning", p_Message);
  }

  public static void showWarningDialog(String p_Title, String p_Message) {
    syncCall(() -> {
      MessageDialog.openWarning(getShell(), p_Title, p_Message);
      return null;
    });
  }

  private static Display getDisplay() {
    Display display = Display.getCurrent();
    if (display == null) {
      display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : Display.getDefault();
    }
    return display;
  }

  /**
   * Computes a value on the UI thread, waiting for it when called from another thread.
   */
  private static <T> T syncCall(Supplier<T> p_Supplier) {
    if (Display.getCurrent() != null) {
      return p_Supplier.get();
    }
    AtomicReference<T> result = new AtomicReference<>();
    getDisplay().syncExec(() -> result.set(p_Supplier.get()));
    return result.get();
  }

  private ViewUtil() {
  }
}
