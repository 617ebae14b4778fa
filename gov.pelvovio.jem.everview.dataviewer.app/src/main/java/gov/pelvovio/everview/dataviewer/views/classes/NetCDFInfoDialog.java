/*
 * Shows a file's NetCDF metadata in four read-only tabs: the CDL header, CDM XML, IOSP detail and
 * NcML. It also reports whether the file has a supported coordinate reference system. open() shows
 * the dialog and then calls openPath. openPath resets the projection label, fills every tab with a
 * placeholder and schedules a background Job that reads the file into m_TextContents, one string
 * per type. The job's done listener copies those strings into the Text widgets on the UI thread.
 * openPath also starts the projection check. The Open button reruns openPath with the typed path,
 * and Check reruns only the projection check on m_FilePath.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import gov.pelvovio.everview.dataviewer.eventproperty.MessageEvent;
import gov.pelvovio.jem.everview.dataviewer.util.classes.NetCDFUtil;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ViewUtil;
import gov.pelvovio.jem.internal.util.Logging;
import gov.pelvovio.jem.internal.util.RunnableChecked;
import gov.pelvovio.jem.internal.util.SchedulingRule;
import gov.pelvovio.jem.internal.view.util.classes.FontBuilder;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wb.swt.SWTResourceManager;

import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasetInfo;
import ucar.nc2.dataset.NetcdfDatasets;

/**
 * A dialog for displaying NetCDF file information (Common Data Model and CDL)
 */
public class NetCDFInfoDialog extends AbstractJFaceDialog {

	/**
	 * Available types of metadata about NetCDF files
	 */
	private enum MetadataType {
		/**
		 * Declaration order fixes the tab order, so CDL becomes the first tab and the one selected
		 * initially.
		 */
		CDL("CDL Header"), //
		CDM_XML("CDM XML"), //
		IOSP("IOSP"), //
		NCML("NcML");
		/**
		 * Used both as the tab text and as the tab tooltip.
		 */
		private String m_Title; // The title

		/**
		 * Create a metadata type identifier
		 *
		 * @param p_Title
		 *            the title text to display
		 */
		private MetadataType(String p_Title) {
			m_Title = p_Title;
		}

		/**
		 * Get the title text to display
		 *
		 * @return the title
		 */
		public String getTitle() {
			return m_Title;
		}
	}

	/**
	 * Label colours: green means Yes, orange means Unknown, red means No.
	 */
	private static final Color COLOR_GREEN  = SWTResourceManager.getColor(SWT.COLOR_GREEN);
	private static final Color COLOR_ORANGE = SWTResourceManager.getColor(255, 165, 0);
	private static final Color COLOR_RED    = SWTResourceManager.getColor(SWT.COLOR_RED);

	private Composite m_InfoContainer;
	private Composite m_PathAndProjectionComposite;
	private Text m_PathText;
	private Button m_PathButton;
	private Label m_HasSupportedProjectionsLabel;
	private Button m_CheckProjectionsButton;
	private Label m_SupportedProjectsResultLabel;
	private CTabFolder m_TabFolder;

	/**
	 * Holds one Text per type, created in createDialogArea; updateTextFields looks up every type
	 * here, so it must not run before the dialog area exists.
	 */
	private final Map<MetadataType, Text> m_TextField; // The text fields
	/**
	 * Written on the UI thread with the current background job's results and by
	 * updateTextFields(String); read on the UI thread once the job's done listener fires.
	 */
	private final Map<MetadataType, String> m_TextContents; // The text content strings
	/**
	 * The most recently scheduled retrieval job; only its results are copied into m_TextContents.
	 * Read and written on the UI thread only.
	 */
	private Job m_CurrentJob;
	private final Map<MetadataType, CTabItem> m_TabItems; // The tabs for each metadata type

	/**
	 * Set by the constructor and by the Open button; Check always uses this value, not whatever is
	 * currently typed in the path field.
	 */
	private String m_FilePath;

	/**
	 * Create the dialog
	 *
	 * @param p_FilePath
	 *            The file path
	 */
	public NetCDFInfoDialog(String p_FilePath) {
		super(ViewUtil.getShell());
		setInitialSize(new Point(800, 600));
		// Non-blocking, so open() returns while the dialog is still showing and can go on to start
		// loading the file.
		setBlockOnOpen(false);
		// Store the path and initialize the empty metadata maps
		m_FilePath = p_FilePath;
		m_TextField = Maps.newEnumMap(MetadataType.class);
		m_TextContents = Maps.newEnumMap(MetadataType.class);
		m_TabItems = Maps.newEnumMap(MetadataType.class);
	}

	/**
	 * Add listeners for interacting with the dialog
	 */
	private void addListeners() {
		// One listener serves both buttons and picks the action by event source; a default
		// selection is handled like a normal click.
		SelectionAdapter listener = new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent p_Event) {
				widgetSelected(p_Event);
			}

			@Override
			public void widgetSelected(SelectionEvent p_Event) {
				Object source = p_Event.getSource();
				if (source.equals(m_PathButton)) {
					// The typed path is stored first so that later Check presses test the same
					// file that was opened.
					m_FilePath = m_PathText.getText();
					openPath(m_FilePath);
				} else if (source.equals(m_CheckProjectionsButton)) {
					checkForValidProjections(m_FilePath);
				}
			}
		};

		m_PathButton.addSelectionListener(listener);
		m_CheckProjectionsButton.addSelectionListener(listener);
	}

	private void checkForValidProjections(String p_FilePath) {
		try {
			// busyCursorWhile runs the runnable off the UI thread, so the label update is passed
			// back through runInSyncUIThread.
			PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor p_Monitor) throws InvocationTargetException, InterruptedException {
					boolean ok;
					// Each check opens its own dataset, and try-with-resources closes it again.
					try (NetcdfDataset nc = NetcdfDatasets.openDataset(p_FilePath)) {
						ok = NetCDFUtil.checkForSupportedCRSes(nc, p_Monitor).isOK();
					} catch (Exception e) {
						log.error("Unable to retrieve file information.", e);
						MessageEvent.ERROR.fire("Unable to retrieve file information.");
						// On failure the label is left unchanged, which is Unknown when the check
						// came from openPath.
						return;
					}

					// Effectively-final copy so the anonymous runnable can capture the result.
					final boolean isOk = ok;
					runInSyncUIThread(new RunnableChecked() {
						@Override
						public void runChecked() throws Exception {
							setHasSupportedProjections(isOk);
						}
					});
				}
			});
		} catch (InvocationTargetException e) {
			// Failures that escape the runnable are only logged; no message is fired here.
			log.error("Unable to retrieve file information.", e);
		} catch (InterruptedException e) {
			log.error("Unable to retrieve file information.", e);
		}
	}

	/**
	 * The dialog to display file information
	 */
	@Override
	protected Dialog createDialog(Shell p_ParentShell) {
		return new Dialog(p_ParentShell) {

			// *** Create common button bar buttons *********************************
			@Override
			protected void createButtonsForButtonBar(Composite p_Parent) {
				// Only want an OK button
				createButton(p_Parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
			}

			// *** Create dialog area ***********************************************
			@Override
			protected Control createDialogArea(Composite p_Parent) {
				super.getShell().setText("File Information");
				// Create the composite to hold and manage everything
				m_InfoContainer = (Composite) super.createDialogArea(p_Parent);
				m_InfoContainer.setLayout(new GridLayout(1, false));
				m_PathAndProjectionComposite = new Composite(m_InfoContainer, SWT.NONE);
				m_PathAndProjectionComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				// Three columns: the path field spans two with Open beside it, and the next row
				// holds the question label, the result label and the Check button.
				m_PathAndProjectionComposite.setLayout(new GridLayout(3, false));
				m_PathText = new Text(m_PathAndProjectionComposite, SWT.BORDER);
				m_PathText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
				m_PathText.setText(m_FilePath);
				m_PathButton = new Button(m_PathAndProjectionComposite, SWT.PUSH);
				m_PathButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
				m_PathButton.setText("Open");
				m_HasSupportedProjectionsLabel = new Label(m_PathAndProjectionComposite, SWT.NONE);
				m_HasSupportedProjectionsLabel.setText("Supported coordinate reference system?");
				m_SupportedProjectsResultLabel = new Label(m_PathAndProjectionComposite, SWT.NONE);
				m_SupportedProjectsResultLabel.setForeground(COLOR_ORANGE);
				m_SupportedProjectsResultLabel.setText("Unknown");
				m_CheckProjectionsButton = new Button(m_PathAndProjectionComposite, SWT.NONE);
				m_CheckProjectionsButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				m_CheckProjectionsButton.setText("Check");
				// This single GridData instance is set on the tab folder and on every Text below.
				GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
				Font font = FontBuilder.builderFromDialogFont().relativeSize(2).build();
				Color backgroundColor = PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_WHITE);
				// Create the content area and fill in the fields
				m_TabFolder = new CTabFolder(m_InfoContainer, SWT.TOP | SWT.MULTI);
				m_TabFolder.setSimple(false);
				m_TabFolder.setSelectionBackground(SWTResourceManager.getColor(32));
				m_TabFolder.setLayout(new GridLayout(1, false));
				m_TabFolder.setLayoutData(layoutData);
				// Only the first tab created is remembered, so CDL starts selected.
				CTabItem selection = null;
				// Create a tab with a text field for each metadata type
				for (MetadataType type : MetadataType.values()) {
					CTabItem tabItem = new CTabItem(m_TabFolder, SWT.NONE);
					tabItem.setText(type.getTitle());
					tabItem.setToolTipText(type.getTitle());
					Text text = new Text(m_TabFolder, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL); // Not editable
					tabItem.setControl(text);
					text.setLayoutData(layoutData);
					text.setFont(font);
					text.setBackground(backgroundColor);
					m_TextField.put(type, text);
					m_TabItems.put(type, tabItem);
					if (selection == null) {
						selection = tabItem;
					}
				}
				m_TabFolder.setSelection(selection);
				// Listeners can only be attached here, after both buttons have been created.
				addListeners();
				return m_InfoContainer;
			}

			@Override
			protected Point getInitialSize() {
				return m_This.getInitialSize();
			}

			@Override
			protected boolean isResizable() {
				return true;
			}
		};
	}

	@Override
	public int open() {
		// The superclass call comes first because openPath writes to the result label and the text
		// fields, which must already exist.
		int result = super.open();
		openPath(m_FilePath);
		return result;
	}

	private void openPath(String p_FilePath) {
		// Any earlier Yes or No result is cleared back to Unknown before a new file is examined.
		setHasSupportedProjections(null);
		m_CurrentJob = null;
		// A null or empty path puts the same message in all tabs and starts neither the job nor
		// the projection check.
		if (Strings.isNullOrEmpty(p_FilePath)) {
			updateTextFields("No file specified.");
			return;
		}
		// The placeholder shows at once, while the real contents arrive only when the job
		// finishes.
		updateTextFields("Please wait...");
		Job job = new Job("Retrieving information") {
			@Override
			protected IStatus run(IProgressMonitor p_Monitor) {
				// UNKNOWN total work gives an indeterminate progress indicator.
				p_Monitor.beginTask("Retrieving information, please wait...", IProgressMonitor.UNKNOWN);
				Map<MetadataType, String> contents = Maps.newEnumMap(MetadataType.class);
				try (NetcdfDataset nc = NetcdfDatasets.openDataset(p_FilePath)) {
					// Each metadata type has its own try, so one failure stores an error text with
					// its stack trace for that tab while the other tabs still fill.
					try {
						contents.put(MetadataType.CDL, nc.toString());
					} catch (Exception e) {
						log.warn("Unable to get CDL info.", e);
						contents.put(MetadataType.CDL, "Unable to get CDL info.\n" + Logging.getStackTrace(e));
					}
					// Unlike the other tabs, this one works from the path through
					// NetcdfDatasetInfo rather than from the already opened dataset.
					try (NetcdfDatasetInfo info = new NetcdfDatasetInfo(p_FilePath)) {
						contents.put(MetadataType.CDM_XML, info.writeXML());
					} catch (Exception e) {
						log.warn("Unable to get CDM XML info.", e);
						contents.put(MetadataType.CDM_XML, "Unable to get CDM XML info.\n" + Logging.getStackTrace(e));
					}
					try {
						contents.put(MetadataType.IOSP, nc.getDetailInfo());
					} catch (Exception e) {
						log.warn("Unable to get IOSP detail info.", e);
						contents.put(MetadataType.IOSP, "Unable to get IOSP detail info.\n" + Logging.getStackTrace(e));
					}
					try {
						// NcML is written into an in-memory buffer and converted to a string with
						// the platform default charset.
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						nc.writeNcML(buffer, null);
						contents.put(MetadataType.NCML, buffer.toString());
					} catch (Exception e) {
						log.warn("Unable to get NcML info.", e);
						contents.put(MetadataType.NCML, "Unable to get NcML info.\n" + Logging.getStackTrace(e));
					}
				} catch (Exception e) {
					log.error("Unable to retrieve file information.", e);
					for (MetadataType type : MetadataType.values()) {
						contents.put(type, "Unable to retrieve file information.\n" + Logging.getStackTrace(e));
					}
					publishContents(this, contents);
					return Status.CANCEL_STATUS;
				}
				publishContents(this, contents);
				return Status.OK_STATUS;
			}
		};
		// A user job, so the workbench shows its progress to the user.
		job.setUser(true);
		job.setRule(SchedulingRule.of(p_FilePath));
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent p_Event) {
				super.done(p_Event);
				updateTextFields();
			}
		});
		m_CurrentJob = job;
		job.schedule();

		// The projection check starts right after scheduling and does not wait for the metadata
		// job.
		checkForValidProjections(p_FilePath);
	}

	/**
	 * Set whether the file supports any valid projections
	 *
	 * @param p_HasSupportedProjections
	 *            whether the file supports a valid projections. Can be null if unknown.
	 */
	public void setHasSupportedProjections(Boolean p_HasSupportedProjections) {
		// Touches an SWT label, so callers off the UI thread must go through runInSyncUIThread, as
		// checkForValidProjections does.
		if (p_HasSupportedProjections == null) {
			m_SupportedProjectsResultLabel.setForeground(COLOR_ORANGE);
			m_SupportedProjectsResultLabel.setText("Unknown");
		} else if (p_HasSupportedProjections) {
			m_SupportedProjectsResultLabel.setForeground(COLOR_GREEN);
			m_SupportedProjectsResultLabel.setText("Yes");
		} else {
			m_SupportedProjectsResultLabel.setForeground(COLOR_RED);
			m_SupportedProjectsResultLabel.setText("No");
		}
	}

	/**
	 * Update the dialog's text fields
	 */
	private void updateTextFields() {
		// Synchronous UI-thread execution lets the job's done listener, which runs on a worker
		// thread, update the widgets.
		runInSyncUIThread(new RunnableChecked() {
			@Override
			public void runChecked() throws Exception {
				for (MetadataType type : MetadataType.values()) {
					// Relies on every type having a string stored, which openPath guarantees by
					// calling updateTextFields(String) before the job starts.
					m_TextField.get(type).setText(m_TextContents.get(type));
				}
			}
		});

	}

	private void publishContents(final Job p_Job, final Map<MetadataType, String> p_Contents) {
		runInSyncUIThread(new RunnableChecked() {
			@Override
			public void runChecked() throws Exception {
				if (p_Job == m_CurrentJob) {
					m_TextContents.putAll(p_Contents);
				}
			}
		});
	}

	/**
	 * Update the dialog's text fields with the same text
	 *
	 * @param p_Text
	 *            the text to display
	 */
	private void updateTextFields(String p_Text) {
		// Overwrites all stored contents, so any earlier results for a previous path are discarded
		// before the widgets are refreshed.
		for (MetadataType type : MetadataType.values()) {
			m_TextContents.put(type, p_Text);
		}
		updateTextFields();
	}
}
