package gov.pelvovio.everview.netcdfsd.views.wizard;
import com.swtdesigner.SWTResourceManager;

import gov.pelvovio.everview.common.dialogs.DateRangeDialog;
import gov.pelvovio.everview.common.jobs.MinMaxJob;
import gov.pelvovio.everview.netcdfsd.Message;
import gov.pelvovio.everview.netcdfsd.constraints.DataValueConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.DateRangeConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.RectangularConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.SeasonalConstraint;
import gov.pelvovio.everview.netcdfsd.views.NetCDFModel;
import gov.pelvovio.everview.netcdfsd.views.PointListModel;
import gov.pelvovio.everview.netcdfsd.views.SubsetModel;
import gov.pelvovio.jem.spatial.model.shp.ShapeModel;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;

import ucar.ma2.MAMath;
import ucar.nc2.dt.GridDatatype;

public class WizardShell extends ViewPart {
	private static final Logger logger = Logger.getLogger(WizardShell.class);
	private Button m_BatchAddMoreFilesButton;
	private Composite m_BatchComposite;
	private Button m_BatchDestButton;
	private ListViewer m_BatchListViewer;
	private Button m_BtnAddInputFile;
	private Button m_BtnRemoveInputFile;
	private Composite m_CustomDateFilteringComposite;
	private Composite m_DataValueCustomFilteringComposite;
	private Button m_DataValueEnableCustomFilteringCheckButton;
	private Button m_DataValueFilterAddButton;
	private Button m_DataValueFilterCalculateButton;
	private Button m_DatavalueFilterLoadButton;
	private Button m_DatavalueFilterSaveButton;
	private Label m_DataValueRangesLabel;
	private Combo m_DateEndCombo;
	private Button m_DateFilterLoadButton;
	private Button m_DateFilterSaveButton;
	private Button m_DateMonthFilterAddButton;
	private Button m_DateRangeFilterAddButton;
	private Combo m_DateStartCombo;
	private Button m_EnableCustomDateCheckButton;
	private final HashMap<String, Shell> m_FileInfoList;
	private CLabel m_FileInformationLabel;
	private CLabel m_HelpLabel;
	private Button m_InputFileBrowseButton;
	private Text m_InputFileText;
	private Button m_InputFileViewerLaunchButton;
	private Shell m_MyShell;
	private Button m_NavigationBackButton;
	private Button m_NavigationNextButton;
	private Button m_NavigationQuitButton;
	private final NetCDFModel m_NetCDFModel;
	private int m_NumDates;
	private Button m_OutputFileBrowseButton;
	private final PointListModel m_PointModel;
	private ISelectionChangedListener m_ShapeListener;
	private final ShapeModel m_ShapeModel;
	private Combo m_SpatialAttributeCombo;
	private Composite m_SpatialBottomComposite;
	private Button m_SpatialBrowsePointFile;
	private Button m_SpatialClearButton;
	private Button m_SpatialClearPointFile;
	private Button m_SpatialCoordinatesButton;
	private Composite m_SpatialCoordinatesComposite;
	private ListViewer m_SpatialGridListViewer;
	private Button m_SpatialIdentifyObjectButton;
	private Composite m_SpatialIdentifyObjectComposite;
	private Text m_SpatialLoadPointFile;
	private Text m_SpatialMaxXText;
	private Text m_SpatialMaxYText;
	private Text m_SpatialMinXText;
	private Text m_SpatialMinYText;
	private Button m_SpatialNoneButton;
	private Composite m_SpatialPointComposite;
	private Button m_SpatialPointListButton;
	private Button m_SpatialShapefileBrowse;
	private Button m_SpatialShapefileButton;
	private Composite m_SpatialShapefileComposite;
	private Label m_SpatialShapefileStatusLabel;
	private Text m_SpatialShapefileText;
	private ListViewer m_SpatialShapeListViewer;
	private final SubsetModel m_SubsetModel;
	private TabFolder m_TabFolder;
	private int m_TempTabIndex;
	private Button m_XMLBrowseButton;

	/**
	 * Attaches the selection, mouse, focus and property-change listeners that
	 * connect the wizard's widgets and models to its actions and reactions.
	 */
	private void createAndAttachListeners() {
		m_TabFolder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionSwitchTab();
			}
		});
		m_FileInformationLabel.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent p_Event) {
				// Only one information window per file: close the previous one.
				if (m_FileInfoList.containsKey(m_NetCDFModel.getURI())) {
					Shell fileShell = m_FileInfoList.get(m_NetCDFModel.getURI());
					fileShell.dispose();
				}
				Shell fileInfoShell = new Shell();
				fileInfoShell.setLayout(new GridLayout());
				fileInfoShell.setText("File Information");
				fileInfoShell.setSize(600, 600);
				fileInfoShell.setImage(SWTResourceManager.getImage(WizardShell.class, "/icons/Knob Info.png"));
				Text infoText = new Text(fileInfoShell, 2634);
				infoText.setText(m_NetCDFModel.getMetaData().replace("\n", Text.DELIMITER));
				infoText.setBackground(Display.getDefault().getSystemColor(1));
				infoText.setLayoutData(new GridData(4, 4, true, true));
				Button btnClose = new Button(fileInfoShell, 0);
				btnClose.setText("Close");
				btnClose.setLayoutData(new GridData(16384, 16777216, false, false));
				fileInfoShell.open();
				// The window is recorded under the URI that is current at the time of the click. A
				// later click on another file leaves this entry in place.
				m_FileInfoList.put(m_NetCDFModel.getURI(), fileInfoShell);
				btnClose.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						fileInfoShell.close();
					}
				});
			}
		});
		m_HelpLabel.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent p_Event) {
				PlatformUI.getWorkbench().getHelpSystem()
						.displayHelpResource("/gov.pelvovio.everview.netcdfsd.help/html/gettingstarted/maintopic.html");
			}
		});
		m_NavigationQuitButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				// The window closes only if the user confirms. Cancelling leaves the wizard state
				// untouched.
				if (MessageDialog.openConfirm(null, null, "Are you sure you want to quit? All will be lost.")) {
					m_MyShell.close();
				}
			}
		});
		m_NavigationBackButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				// Setting the selection in code does not fire the tab folder's selection listener
				// in SWT, so actionSwitchTab() is called directly to keep the page state in step.
				m_TempTabIndex = tabChange("back", m_TabFolder.getSelectionIndex());
				m_TabFolder.setSelection(m_TempTabIndex);
				actionSwitchTab();
			}
		});
		m_NavigationNextButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				// Same as Back: setSelection() alone would not run actionSwitchTab().
				m_TempTabIndex = tabChange("next", m_TabFolder.getSelectionIndex());
				m_TabFolder.setSelection(m_TempTabIndex);
				actionSwitchTab();
			}
		});
		m_InputFileText.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionNetCDFFileOpen(m_InputFileText.getText());
			}
		});
		m_InputFileBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionFindNetCDFFile();
			}
		});
		m_BatchAddMoreFilesButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				// Each click toggles the batch area. The else branch is reached exactly when the
				// area is hidden.
				if (m_BatchComposite.isVisible()) {
					m_BatchComposite.setVisible(false);
				}
				else if (!m_BatchComposite.isVisible()) {
					m_BatchComposite.setVisible(true);
				}
			}
		});
		m_InputFileViewerLaunchButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionLoadViewer();
			}
		});
		m_OutputFileBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionFindDestination();
			}
		});
		m_BtnAddInputFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				addInputFileToBatchList();
			}
		});
		m_BtnRemoveInputFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				int[] selectionIndices = m_BatchListViewer.getList().getSelectionIndices();
				// Removal is skipped when nothing is selected, so deleteInputFileFromBatchList()
				// only ever receives a non-empty index array.
				if (selectionIndices.length > 0) {
					deleteInputFileFromBatchList(selectionIndices);
				}
			}
		});
		m_BatchDestButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				openFolderDialog();
			}
		});
		m_EnableCustomDateCheckButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				// The custom date controls are shown exactly while the check box is selected.
				m_CustomDateFilteringComposite.setVisible(m_EnableCustomDateCheckButton.getSelection());
			}
		});
		m_DateMonthFilterAddButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionAddMonthFilter();
			}
		});
		m_DateRangeFilterAddButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionAddDateRangeFilter();
			}
		});
		m_DateFilterLoadButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionLoadDateFilters();
			}
		});
		m_DateFilterSaveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionSaveDateFilters();
			}
		});
		// One listener is shared by both combos. Changing either the start or the end date
		// re-applies the time constraints from both.
		SelectionAdapter timeConstraintUpdater = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionSetTimeConstraints();
			}
		};
		m_DateStartCombo.addSelectionListener(timeConstraintUpdater);
		m_DateEndCombo.addSelectionListener(timeConstraintUpdater);
		m_DataValueEnableCustomFilteringCheckButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				// The custom data-value controls are shown exactly while the check box is
				// selected.
				m_DataValueCustomFilteringComposite.setVisible(m_DataValueEnableCustomFilteringCheckButton.getSelection());
			}
		});
		m_DataValueFilterAddButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionAddDataValueFilter();
			}
		});
		m_DatavalueFilterLoadButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionLoadDataValueFilters();
			}
		});
		m_DatavalueFilterSaveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionSaveDataValueFilters();
			}
		});
		m_DataValueFilterCalculateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				// With no dates in the file, there is no range to ask for. The calculation then
				// covers the selected grids without date indices and skips the dialog.
				if (m_NumDates > 0) {
					// Let the user choose the date range before calculating.
					DateRangeDialog dialog = new DateRangeDialog(m_MyShell,
							m_DateStartCombo.getItems(),
							m_DateStartCombo.getSelectionIndex(),
							m_DateEndCombo.getSelectionIndex(), "Min/Max Data Values",
							"Get min/max data values from file:", "Calculate");
					// The dialog reports the chosen range as an Integer[] whose first element is
					// the start date index and whose second is the end date index. Those indices
					// are passed to the job, so the dialog's order must match the job's argument
					// order.
					dialog.addPropertyChangeListener(event -> {
						List<GridDatatype> selectedGrids = m_SubsetModel.getGridSelection();
						Integer[] dateIndices = (Integer[]) event.getNewValue();
						MinMaxJob rangeJob = new MinMaxJob("Calculating min/max", selectedGrids, dateIndices[0], dateIndices[1]);
						rangeJob.addJobChangeListener(new JobChangeAdapter() {
							// done() is a job callback and need not run on the UI thread. The
							// label is therefore updated from a separately scheduled UIJob rather
							// than here.
							public void done(IJobChangeEvent e) {
								// A cancelled calculation returns before any error or status
								// message, so nothing is reported for it.
								if (e.getResult() == Status.CANCEL_STATUS) {
									return;
								}
								if (rangeJob.hasException()) {
									String message = new StringBuilder("Error calculating min/max: ")
											.append(rangeJob.getExceptionMessage()).toString();
									logger.error(message);
									Message.setError(message);
								}
								else {
									new UIJob("Updating min/max") {
										public IStatus runInUIThread(IProgressMonitor monitor) {
											MAMath.MinMax mm = rangeJob.getMinMax();
											m_DataValueRangesLabel.setText(new StringBuilder("Min: ")
													.append(mm.min).append("\t\tMax: ").append(mm.max).toString());
											return Status.OK_STATUS;
										}
									}.schedule();
								}
								// This runs after both the error and success branches, so the
								// completion status is reported even when the calculation failed.
								logger.info("Min/max calculation complete.");
								Message.setStatus("Min/max calculation complete.");
							}
						});
						rangeJob.setPriority(30);
						// Marked as a user job so the platform shows its progress to the user.
						rangeJob.setUser(true);
						// The label is cleared before the job starts, so a result from an earlier
						// run is not left on screen while the new one is computed.
						m_DataValueRangesLabel.setText("");
						rangeJob.schedule();
					});
					dialog.open();
				}
				else {
					// This path has no dialog and no cancellation check. Any result other than an
					// exception is written to the label.
					List<GridDatatype> gridList = m_SubsetModel.getGridSelection();
					MinMaxJob job = new MinMaxJob("Calculating min/max", gridList);
					job.addJobChangeListener(new JobChangeAdapter() {
						public void done(IJobChangeEvent e) {
							if (job.hasException()) {
								String message = new StringBuilder("Error calculating min/max: ")
										.append(job.getExceptionMessage()).toString();
								logger.error(message);
								Message.setError(message);
							}
							else {
								new UIJob("Updating min/max") {
									public IStatus runInUIThread(IProgressMonitor monitor) {
										MAMath.MinMax mm = job.getMinMax();
										m_DataValueRangesLabel.setText(new StringBuilder("Min: ")
												.append(mm.min).append("\tMax: ").append(mm.max).toString());
										return Status.OK_STATUS;
									}
								}.schedule();
							}
						}
					});
					// Unlike the dated path, this job is not marked as a user job.
					job.setPriority(30);
					m_DataValueRangesLabel.setText("");
					job.schedule();
				}
			}
		});
		m_SpatialAttributeCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionSelectAttribute();
			}
		});
		// The shape list listener is held in a field instead of being passed inline.
		m_ShapeListener = event -> actionSelectShape();
		m_SpatialShapeListViewer.addSelectionChangedListener(m_ShapeListener);
		m_SpatialClearButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				m_SpatialShapefileText.setText("");
				m_SpatialShapefileStatusLabel.setText("");
				// The shape model is reset and the list viewer refreshed, so the list no longer
				// shows shapes from the cleared file.
				m_ShapeModel.reset();
				m_SpatialShapeListViewer.refresh();
			}
		});
		m_SpatialNoneButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				// Choosing None only hides the option area. The topControl and any entered values
				// are left as they were.
				m_SpatialBottomComposite.setVisible(false);
			}
		});
		// Each spatial option brings its own composite to the top of the stack.
		m_SpatialShapefileButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				// A StackLayout shows only its topControl. layout() must run after topControl
				// changes, or the previously chosen option stays visible.
				StackLayout sl = (StackLayout) m_SpatialBottomComposite.getLayout();
				sl.topControl = m_SpatialShapefileComposite;
				m_SpatialBottomComposite.layout();
				m_SpatialBottomComposite.setVisible(true);
			}
		});
		m_SpatialCoordinatesButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				StackLayout sl = (StackLayout) m_SpatialBottomComposite.getLayout();
				sl.topControl = m_SpatialCoordinatesComposite;
				m_SpatialBottomComposite.layout();
				m_SpatialBottomComposite.setVisible(true);
			}
		});
		m_SpatialPointListButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				StackLayout sl = (StackLayout) m_SpatialBottomComposite.getLayout();
				sl.topControl = m_SpatialPointComposite;
				m_SpatialBottomComposite.layout();
				m_SpatialBottomComposite.setVisible(true);
			}
		});
		m_SpatialIdentifyObjectButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				StackLayout sl = (StackLayout) m_SpatialBottomComposite.getLayout();
				sl.topControl = m_SpatialIdentifyObjectComposite;
				m_SpatialBottomComposite.layout();
				m_SpatialBottomComposite.setVisible(true);
			}
		});
		// Pressing Enter in any of the four bound fields re-applies the whole rectangle from all
		// four fields.
		SelectionAdapter areaConstraintUpdater = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionSetAreaConstraints();
			}
		};
		m_SpatialMinXText.addSelectionListener(areaConstraintUpdater);
		m_SpatialMinYText.addSelectionListener(areaConstraintUpdater);
		m_SpatialMaxXText.addSelectionListener(areaConstraintUpdater);
		m_SpatialMaxYText.addSelectionListener(areaConstraintUpdater);
		// Leaving a field also re-applies the rectangle, so typed values take effect even without
		// Enter.
		FocusListener areaFocusUpdater = new FocusAdapter() {
			public void focusLost(FocusEvent p_Event) {
				actionSetAreaConstraints();
			}
		};
		m_SpatialMinXText.addFocusListener(areaFocusUpdater);
		m_SpatialMinYText.addFocusListener(areaFocusUpdater);
		m_SpatialMaxXText.addFocusListener(areaFocusUpdater);
		m_SpatialMaxYText.addFocusListener(areaFocusUpdater);
		m_XMLBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionFindIOXMLFile();
			}
		});
		m_SpatialShapefileText.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionShapefileOpen();
			}
		});
		m_SpatialShapefileBrowse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionFindShapeFile();
			}
		});
		// Selection listeners cannot throw checked exceptions. Any failure is logged with its
		// stack trace and then rethrown unchecked, with the same message and cause.
		m_SpatialGridListViewer.addSelectionChangedListener(event -> {
			try {
				actionGridSelection();
				return;
			} catch (Exception e) {
				String message = e.getMessage();
				logger.error(message, e);
				throw new RuntimeException(message, e);
			}
		});
		// The grid list's input is set only after its selection listener is attached.
		m_SpatialGridListViewer.setInput(m_NetCDFModel);
		m_NetCDFModel.addPropertyChangeListener(evt -> reactionNetCDFUpdate());
		// Dispatch subset model changes by the kind of constraint that changed.
		m_SubsetModel.addPropertyChangeListener(evt -> {
			Object arg = evt.getNewValue();
			if (arg instanceof DateRangeConstraint) {
				reactionDateUpdate();
			}
			if (arg instanceof SeasonalConstraint) {
				reactionSeasonalUpdate();
			}
			if (arg instanceof DataValueConstraint) {
				reactionDataValueUpdate();
			}
			if (arg instanceof RectangularConstraint) {
				reactionAreaUpdate();
			}
		});
		m_ShapeModel.addPropertyChangeListener(evt -> reactionShapeUpdate());
		m_PointModel.addPropertyChangeListener(evt -> reactionPointListUpdate());
		m_SpatialLoadPointFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionPointFileOpen();
			}
		});
		m_SpatialBrowsePointFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionFindPointFile();
			}
		});
		m_SpatialClearPointFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				// Clears the path field and empties the point model together, so the two stay
				// consistent.
				m_SpatialLoadPointFile.setText("");
				m_PointModel.reset();
			}
		});
	}

}
