/*
 * Serves as the base for views backed by a JFace dialog that a subclass builds in createDialog.
 * createView calls createDialog with the stored parent shell and applies the stored block-on-open
 * flag. open runs createView and then opens the new dialog. Because the flag is copied only at
 * creation, setBlockOnOpen must be called before open. getShell returns null until a dialog
 * exists.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.base.Preconditions;

import gov.pelvovio.everview.dataviewer.views.interfaces.IEverVIEWView;
import gov.pelvovio.jem.internal.view.interfaces.IView;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * The class <code>AbstractJFaceDialog</code> contributes an abstract JFaceDialog.
 *
 */
abstract class AbstractJFaceDialog extends AbstractEverVIEWView implements IEverVIEWView {

    protected Dialog m_Dialog;

    private Point m_InitialSize;
    private final Shell m_Parent;
    private boolean m_ShouldBlock;
    protected final AbstractJFaceDialog m_This;

    /**
     * Default Constructor
     *
     * @param p_Parent
     */
    AbstractJFaceDialog(Shell p_Parent) {
        super();

        Preconditions.checkArgument(p_Parent != null, "Parent cannot be null.");

        m_This = this;
        m_Parent = p_Parent;
        m_ShouldBlock = true;
        // Defaults to 600 by 400, which is returned by getInitialSize. It is not applied to the
        // dialog here.
        m_InitialSize = new Point(600, 400);
    }

    /**
     * Creates the dialog.
     * 
     * @param p_Parent - The parent shell.
     * @return The dialog.
     */
    protected abstract Dialog createDialog(Shell p_Parent);

    /**
     * Creates the dialog instance.
     */
    @Override
    public IView createView() {
        // Create the dialog.
        m_Dialog = Preconditions.checkNotNull(createDialog(m_Parent),
                "Dialog is null.");

        // The flag is copied only now, so a later setBlockOnOpen does not affect a dialog that
        // already exists.
        m_Dialog.setBlockOnOpen(m_ShouldBlock);

        return this;
    }

    protected Point getInitialSize() {
        return m_InitialSize;
    }

    protected Shell getParent() {
        return m_Parent;
    }

    /**
     * Gets the shell of the dialog.
     */
    @Override
    public Shell getShell() {
        if (m_Dialog != null) {
            return m_Dialog.getShell();
        }

        return null;
    }

    /**
     * Opens and creates the view's dialog.
     */
    public int open() {
        // Every call builds a new dialog and replaces m_Dialog before opening it.
        createView();

        return m_Dialog.open();
    }

    /**
     * Set true or false if current thread should block and wait for input on open.
     * By default, block on open is set to true.
     *
     * @param p_ShouldBlock
     */
    public void setBlockOnOpen(boolean p_ShouldBlock) {
        m_ShouldBlock = p_ShouldBlock;
    }

    public void setInitialSize(Point p_InitialSize) {
        m_InitialSize = p_InitialSize;
    }

    /**
     * Toggles the visibility of the dialog.
     */
    @Override
    public void setVisible(Boolean p_IsVisible) {
        Preconditions.checkNotNull(p_IsVisible);

        try {
            // A null shell makes checkNotNull throw, and the exception is caught and logged here.
            // A null p_IsVisible is rejected above, outside the try, so that exception still
            // reaches the caller.
            Preconditions.checkNotNull(getShell())
                    .setVisible(p_IsVisible);
        } catch (NullPointerException e) {
            log.error("The view's shell is null.", e);
        }
    }
}
