/*
 * Base for SWT dialogs that keep a parent shell, a style for their own shell and a result value
 * that subclasses set and read. The dialog's own shell is attached later through setShell, and
 * until then getShell, close and setVisible act on the parent shell.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import gov.pelvovio.everview.dataviewer.views.interfaces.IEverVIEWDialog;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import org.eclipse.swt.widgets.Shell;

/**
 * The class <code>AbstractDialog</code> is the base for SWT dialogs producing a result.
 *
 */
abstract class AbstractDialog<T> extends AbstractEverVIEWView
implements IEverVIEWDialog<T> {

    private final Shell m_Parent;
    private T m_Result;
    private Shell m_Shell;
    private final int m_ShellStyle;

    /**
     * The parent must be non-null; the style is only stored, for subclasses to apply when they
     * create their shell.
     */
    AbstractDialog(final Shell p_Parent, final int p_Style) {
        Preconditions.checkArgument(p_Parent != null, "Parent cannot be null.");
        m_Parent = p_Parent;
        m_ShellStyle = p_Style;
    }

    @Override
    public void close() {
        getShell().close();
    }

    protected Shell getParent() {
        return m_Parent;
    }

    protected T getResult() {
        return m_Result;
    }

    @Override
    public Shell getShell() {
        // Resolution order is the dialog's own shell, then the parent, then the application shell
        // from ViewUtil.
        return MoreObjects.firstNonNull(MoreObjects.firstNonNull(m_Shell, getParent()), ViewUtil.getShell());
    }

    protected int getShellStyle() {
        return m_ShellStyle;
    }

    protected void setResult(final T p_Result) {
        m_Result = p_Result;
    }

    protected void setShell(final Shell p_Shell) {
        m_Shell = p_Shell;
    }

    @Override
    public void setVisible(final Boolean p_IsVisible) {
        Preconditions.checkNotNull(p_IsVisible);
        try {
            // A null Boolean argument throws before the try; only a null shell is caught and
            // logged.
            Preconditions.checkNotNull(getShell()).setVisible(p_IsVisible);
        }
        catch (final NullPointerException e) {
            log.error("The view's shell is null.", e);
        }
    }
}
