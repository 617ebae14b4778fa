/*
 * A modal dialog lists batch entries in a multi-select table, with a button for applying common
 * dates to them. createDialog supplies the concrete JFace Dialog: createDialogArea builds the
 * label, the date button and the table, then calls addListeners, which turns button clicks and
 * table selection changes into property-change events for listeners. The help button is wired the
 * same way in createButtonsForButtonBar. promptForDateRange opens a second modal dialog with start
 * and end date combos and returns the chosen date strings, or nulls for a date the user turned off
 * or when the dialog is not confirmed. The getters read the table viewer directly, so they need
 * the dialog area to have been created.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import gov.pelvovio.everview.dataviewer.eventproperty.AnimationConfigurationViewEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IBatchEntry;
import gov.pelvovio.everview.dataviewer.util.Images;
import gov.pelvovio.everview.dataviewer.views.interfaces.IAnimationConfigurationView;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.internal.collect.StructuredSelectionIterable;
import gov.pelvovio.jem.internal.view.classes.tables.ComboCellEditor;
import gov.pelvovio.jem.internal.view.classes.tables.TableViewerUtil;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class AnimationConfigurationDialog
	extends AbstractJFaceDialog
	implements IAnimationConfigurationView {

	/**
	 * Created once when the class loads and shared by every instance of this dialog.
	 */
	private final static Image CALENDAR_DATE_IMAGE = Images.CALENDAR_DATE.createImage();
	private final static Image HELP_IMAGE = Images.HELP.createImage();

	/**
	 * Scratch layout objects reassigned each time a widget's layout is built; they carry no state
	 * between widgets.
	 */
	private GridData gd;
	private GridLayout gl;

	private Composite m_Container;
	private Composite m_ButtonsComposite;
	private Button m_DateSyncButton;
	private final String m_Title;
	private TableViewer m_EntryTableViewer;
	private final ITableViewerData<IBatchEntry> m_EntryTableViewerData;
	/**
	 * Kept as the array passed in, not copied, and used as the table's first input.
	 */
	private final IBatchEntry[] m_InitialEntries;
	private Button m_HelpButton;

	/**
	 * The title is fixed, and the dialog asks to block on open, so open waits until the user
	 * closes it.
	 */
	public AnimationConfigurationDialog(Shell p_Parent,
									ITableViewerData<IBatchEntry> p_TableData,
									IBatchEntry... p_Entries) {
		super(p_Parent);
		m_Title = "Animation Configuration";
		this.setBlockOnOpen(true);
		m_EntryTableViewerData = p_TableData;
		m_InitialEntries = p_Entries;
	}

	/**
	 * Must run after createDialogArea has created m_DateSyncButton and m_EntryTableViewer. Buttons
	 * wired to getSelectionListener carry their event under the PROPERTY_NAME data key, as the
	 * help button does.
	 */
	private void addListeners() {
		m_DateSyncButton.addSelectionListener(this.getSelectionListener());
		m_DateSyncButton.setData("PROPERTY_NAME", AnimationConfigurationViewEvent.DATE_SYNC_SELECTED);

		ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent p_Event) {
				Object s = p_Event.getSource();
				// Only selection events from this dialog's own table viewer become
				// SELECTION_CHANGED events.
				if (Objects.equal(s, m_EntryTableViewer)) {
					firePropertyChange(
							String.valueOf(
									AnimationConfigurationViewEvent.SELECTION_CHANGED));
				}
			}
		};
		m_EntryTableViewer.addSelectionChangedListener(selectionChangedListener);
	}

	@Override
	protected Dialog createDialog(Shell p_Parent) {
		return new Dialog(p_Parent) {
			@Override
			protected void createButtonsForButtonBar(Composite p_ParentComposite) {
				// The help button shows only an image: its label text is cleared and a tooltip
				// describes it.
				m_HelpButton = this.createButton(
						p_ParentComposite,
						IDialogConstants.HELP_ID,
						"",
						false);
				m_HelpButton.setImage(HELP_IMAGE);
				m_HelpButton.setText("");
				m_HelpButton.setToolTipText("Launch help");
				gd = new GridData(
						SWT.RIGHT,
						SWT.CENTER,
						false,
						false,
						1,
						1);
				m_HelpButton.setLayoutData(gd);
				m_HelpButton.addSelectionListener(getSelectionListener());
				m_HelpButton.setData(
						"PROPERTY_NAME",
						AnimationConfigurationViewEvent.HELP_CLICKED);
				// SWT.NONE is 0, the same value as IDialogConstants.OK_ID, so this default Close
				// button goes through the dialog's OK handling and closes it with an OK return
				// code.
				this.createButton(p_ParentComposite, SWT.NONE, IDialogConstants.CLOSE_LABEL, true);
			}

			@Override
			protected Control createContents(Composite p_ParentComposite) {
				// The superclass builds the area and the buttons first; the shell is then packed
				// to its preferred size and centred on the parent. For example, with the parent at
				// x 100 and 800 wide and a packed shell 400 wide, x is 100 + 400 - 200 = 300.
				Control createContentsControl = super.createContents(p_ParentComposite);
				Shell shell = super.getShell();
				shell.pack();
				shell.setLocation(
						AnimationConfigurationDialog.this.getParent().getLocation().x
						+ AnimationConfigurationDialog.this.getParent().getSize().x / 2
						- shell.getSize().x / 2,
						AnimationConfigurationDialog.this.getParent().getLocation().y
						+ AnimationConfigurationDialog.this.getParent().getSize().y / 2
						- shell.getSize().y / 2);
				return createContentsControl;
			}

			@Override
			protected Control createDialogArea(Composite p_ParentComposite) {
				super.getShell().setText(m_Title);
				m_Container = (Composite) super.createDialogArea(p_ParentComposite);
				m_Container.setLayout(new GridLayout(1, false));
				// A two-column row: the instruction label fills the spare width and the date
				// button sits at its right.
				m_ButtonsComposite = new Composite(m_Container, SWT.NONE);
				gl = new GridLayout(2, false);
				gl.horizontalSpacing = 0;
				gl.marginHeight = 0;
				gl.marginWidth = 0;
				m_ButtonsComposite.setLayout(gl);
				m_ButtonsComposite.setLayoutData(
						new GridData(
								SWT.FILL,
								SWT.FILL,
								true,
								false,
								1,
								1));
				Label label = new Label(m_ButtonsComposite, SWT.NONE);
				label.setText("Choose the dates that will be used to animate the data for each section.");
				label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				m_DateSyncButton = new Button(m_ButtonsComposite, SWT.NONE);
				m_DateSyncButton.setText("&Configure Dates");
				m_DateSyncButton.setToolTipText("Set common start and/or end date");
				m_DateSyncButton.setImage(CALENDAR_DATE_IMAGE);
				m_DateSyncButton.setEnabled(true);
				this.setButtonLayoutData(m_DateSyncButton);

				// Width and height hints give the table its starting size; it fills and grows in
				// both directions.
				gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
				gd.widthHint = 750;
				gd.heightHint = 180;
				m_EntryTableViewer =
						TableViewerUtil.createTableViewer(
								m_Container,
								SWT.MULTI
								| SWT.BORDER
								| SWT.FULL_SELECTION,
								gd,
								m_EntryTableViewerData);
				// The input is the initial entries array; listeners are attached only after every
				// widget exists.
				m_EntryTableViewer.setInput(m_InitialEntries);
				addListeners();
				return m_Container;
			}

			@Override
			protected Point getInitialSize() {
				return m_This.getInitialSize();
			}
		};
	}

	@Override
	public Collection<IBatchEntry> getEntries() {
		// Accepts the viewer input as an Object[], as it is after createDialogArea, or as the
		// collection given to setEntries, and casts each element while keeping the table order.
		Object viewerInput = m_EntryTableViewer.getInput();
		Object[] input = viewerInput instanceof Collection
				? ((Collection<?>) viewerInput).toArray()
				: (Object[]) viewerInput;
		List<IBatchEntry> entries = Arrays.asList(input)
				.stream()
				.map(v -> (IBatchEntry) v).collect(Collectors.toList());
		return entries;
	}

	@Override
	public Collection<IBatchEntry> getSelectedEntries() {
		IStructuredSelection selection = (IStructuredSelection) m_EntryTableViewer.getSelection();
		// Copies the current table selection into a new list in selection order.
		return Lists.newArrayList(StructuredSelectionIterable.of(selection));
	}

	@Override
	public String[] promptForDateRange(
			String[] p_Dates,
			Optional<Integer> p_SelectedStart,
			Optional<Integer> p_SelectedEnd) {

		// The preference chooses between an always-visible list style and a drop-down for both
		// date combos.
		final int style = Pref.DATA_LOAD_ENABLE_DATE_SEARCH.getBoolean() ? SWT.SIMPLE : SWT.DROP_DOWN;

		final int START = 0;
		final int END = 1;
		// Slot START holds the start date and slot END the end date. It is filled by the dispose
		// listener and declared outside the anonymous class, since only its contents change.
		final String[] selections = new String[2];

		Dialog d = new Dialog(this.getShell()) {
			// Mirror the check boxes, which start checked; false means that date is not applied
			// and comes back as null.
			private boolean m_UseEnd = true;
			private boolean m_UseStart = true;

			@Override
			protected Control createDialogArea(Composite p_DialogParent) {
				p_DialogParent.getShell().setText("Apply Common Dates");
				Composite dialogComposite = (Composite) super.createDialogArea(p_DialogParent);
				dialogComposite.setLayout(new GridLayout(6, false));

				Label label = new Label(dialogComposite, SWT.NONE);
				label.setText("Choose a date range to apply to selections. Exact or closest match will be used.");
				label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 6, 1));

				Label startLabel = new Label(dialogComposite, SWT.NONE);
				startLabel.setText("Start Date: ");

				Button startCheck = new Button(dialogComposite, SWT.CHECK);
				startCheck.setSelection(true);

				// Read-only, so only dates from p_Dates can be chosen.
				Combo startCombo = new Combo(dialogComposite, style | SWT.READ_ONLY);

				Label endLabel = new Label(dialogComposite, SWT.NONE);
				endLabel.setText("End Date: ");

				Button endCheck = new Button(dialogComposite, SWT.CHECK);
				endCheck.setSelection(true);

				Combo endCombo = new Combo(dialogComposite, style | SWT.READ_ONLY);

				// Keeps the start index at or before the end index. Picking start 5 while end is 3
				// moves end to 5, and when end-date matching is enabled the end always follows the
				// start. Picking end 2 while start is 4 moves start to 2. Unchecking a box
				// disables its combo.
				SelectionListener selectionListener = new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent p_Event) {
						Object s = p_Event.getSource();
						if (Objects.equal(s, startCheck)) {
							m_UseStart = startCheck.getSelection();
							startCombo.setEnabled(m_UseStart);
						} else if (Objects.equal(s, endCheck)) {
							m_UseEnd = endCheck.getSelection();
							endCombo.setEnabled(m_UseEnd);
						} else if (Objects.equal(s, startCombo)) {
							if (
									startCombo.getSelectionIndex() > endCombo.getSelectionIndex()
									|| Pref.DATA_LOAD_ENABLE_END_DATE_MATCHING.getBoolean()) {
								endCombo.select(startCombo.getSelectionIndex());
							}
						} else if (Objects.equal(s, endCombo)
								&& endCombo.getSelectionIndex() < startCombo.getSelectionIndex()) {
							startCombo.select(endCombo.getSelectionIndex());
						}
					}
				};

				// Records the chosen dates when the combos are disposed on dialog close.
				DisposeListener disposeListener = new DisposeListener() {
					@Override
					public void widgetDisposed(DisposeEvent p_Event) {
						// The combos are disposed as the dialog closes, so each chosen date is
						// captured here, while the widget can still be read, and turned back into
						// a string from p_Dates.
						Widget w = p_Event.widget;
						if (Objects.equal(w, startCombo)) {
							if (m_UseStart) {
								selections[START] = p_Dates[
										ComboCellEditor.getSelectionIndexPreferred(
												startCombo,
												true)];
							} else {
								selections[START] = null;
							}
						} else if (Objects.equal(w, endCombo)) {
							if (m_UseEnd) {
								selections[END] = p_Dates[
										ComboCellEditor.getSelectionIndexPreferred(
												endCombo,
												true)];
							} else {
								selections[END] = null;
							}
						}
					}
				};

				startCheck.addSelectionListener(selectionListener);
				startCombo.addSelectionListener(selectionListener);
				startCombo.addDisposeListener(disposeListener);
				endCheck.addSelectionListener(selectionListener);
				endCombo.addSelectionListener(selectionListener);
				endCombo.addDisposeListener(disposeListener);

				// Items must be set before the select calls below so the indices refer to real
				// entries.
				startCombo.setItems(p_Dates);
				endCombo.setItems(p_Dates);

				GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
				// In list style the combo's computed height is capped at 200 pixels; the same
				// GridData is shared by both combos.
				if ((style & SWT.SIMPLE) == SWT.SIMPLE) {
					int startComboHeight = startCombo.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
					layoutData.heightHint = Math.min(200, startComboHeight);
				}
				startCombo.setLayoutData(layoutData);
				endCombo.setLayoutData(layoutData);

				// An absent start selects index 0 and a negative one is raised to 0. An absent end
				// selects the last date, and a larger index is lowered to it: with 10 dates, an
				// end of 12 selects 9.
				startCombo.select(Math.max(0, p_SelectedStart.orElse(0)));
				endCombo.select(Math.min(p_Dates.length - 1, p_SelectedEnd.orElse(p_Dates.length - 1)));

				return dialogComposite;
			}
		};

		d.setBlockOnOpen(true);
		// Blocks until the user closes the dialog; the dispose listener has already filled
		// selections by then.
		d.open();

		if (d.getReturnCode() == Window.OK) {
			return selections;
		} else {
			// Any return other than OK gives two nulls, the same shape as both dates unchecked.
			return new String[2];
		}
	}

	@Override
	public void setEntries(Collection<IBatchEntry> p_Entries) {
		// Replaces the table input with the given collection.
		m_EntryTableViewer.setInput(p_Entries);
	}
}
