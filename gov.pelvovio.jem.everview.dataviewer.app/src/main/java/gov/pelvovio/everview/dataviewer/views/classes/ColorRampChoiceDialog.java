/*
 * Shows a single-choice list dialog without a cancel button, so the user can pick one color ramp
 * from a private copy of the given array; each ramp's toString is its label. createView builds the
 * ListDialog, selects the first ramp and opens it. open returns the chosen ramp, or null when the
 * dialog ends without OK.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import gov.pelvovio.everview.dataviewer.views.interfaces.IEverVIEWDialog;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.internal.view.interfaces.IView;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;

/**
 * Class <code>ColorRampChoiceDialog</code>
 */
class ColorRampChoiceDialog extends AbstractDialog<ColorRamp>
	implements IEverVIEWDialog<ColorRamp> {

	private final ColorRamp[] m_ColorRamps;
	private ListDialog m_Dialog;

	/**
	 * Instantiates a new color ramp choice dialog.
	 *
	 * @param p_Parent the dialog parent
	 * @param p_ColorRamps all the color ramps to choose
	 */
	ColorRampChoiceDialog(Shell p_Parent,
						  ColorRamp[] p_ColorRamps) {
		super(p_Parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		// A shallow copy, so later changes to the caller's array do not change the list shown.
		m_ColorRamps = p_ColorRamps.clone();
		log.info("Initialized with " + m_ColorRamps.length + " color ramp(s).");
	}

	@Override
	public void close() {
		m_Dialog.close();
	}

	@Override
	public IView createView() {
		m_Dialog = new ListDialog(getShell());
		m_Dialog.setAddCancelButton(false);
		m_Dialog.setContentProvider(new ArrayContentProvider());
		m_Dialog.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object p_Element) {
				if (p_Element instanceof ColorRamp) {
					return ((ColorRamp) p_Element).toString();
				} else {
					return super.getText(p_Element);
				}
			}
		});
		m_Dialog.setInput(m_ColorRamps);
		// Preselects the first ramp, so the array must hold at least one ramp.
		m_Dialog.setInitialSelections(new ColorRamp[]{m_ColorRamps[0]});
		m_Dialog.setTitle("Choose a Color Ramp to Load");
		this.open();
		return this;
	}

	@Override
	public ColorRamp open() {
		int status = m_Dialog.open();
		if (status == Dialog.OK) {
			// Returns the first element of the result, which is the chosen ramp.
			return ColorRamp.class.cast(m_Dialog.getResult()[0]);
		}
		return null;
	}
}
