/*
 * Drives the THREDDS catalog browser. A catalog URL change opens the catalog on a background job,
 * then fills and opens the view on the UI thread. Expanding a dataset works out its displayable
 * children once and pushes them into the tree. An info request resolves the dataset's NetCDF
 * location and broadcasts it as a file-information event. Long work always runs in Eclipse jobs,
 * and their results reach the view through listeners that run after each job finishes. The model
 * holds the valid-children lists, and whether an entry exists there decides if an expansion starts
 * a new calculation.
 */
package gov.pelvovio.everview.dataviewer.presenters;

import com.google.common.base.Objects;

import gov.pelvovio.everview.dataviewer.eventproperty.DataLoadCommandEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.ThreddsEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IThreddsCatalogModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.Images;
import gov.pelvovio.everview.dataviewer.util.TreeData;
import gov.pelvovio.everview.dataviewer.util.thredds.DatasetTreeData;
import gov.pelvovio.everview.dataviewer.views.interfaces.IThreddsCatalogView;
import gov.pelvovio.jem.everview.dataviewer.api.util.JobFamily;
import gov.pelvovio.jem.internal.events.classes.Events;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.progress.UIJob;

import thredds.client.catalog.Dataset;

import ucar.nc2.dataset.NetcdfDataset;

/**
 * Presenter to handle THREDDS catalogs and their {@link Dataset}s.
 */
public class ThreddsCatalogPresenter extends AbstractEverVIEWPresenter<IThreddsCatalogModel, IThreddsCatalogView>
		implements PropertyChangeListener {
	/**
	 * Icons are created once and shared by every presenter instance; getImage hands out these same
	 * objects rather than new images.
	 */
	private static final Image FOLDER_IMAGE = Images.FOLDER.createImage();
	private static final Image FORWARD_IMAGE = Images.FORWARD.createImage();

	/**
	 * Performs common operations necessary to get the presenter ready after
	 * construction.
	 *
	 * @param p_Model
	 *            The model to begin with
	 * @param p_View
	 *            The view to begin with
	 * @throws Exception
	 *             If anything could not be set up correctly from the start
	 */
	public ThreddsCatalogPresenter(final IThreddsCatalogModel p_Model, final IThreddsCatalogView p_View)
			throws Exception {
		super(p_Model, p_View);
	}

	/**
	 * Figures out which child {@link Dataset}s are valid. A child is valid if
	 * it has children of its own or is a grid dataset.
	 *
	 * @param p_Parent
	 *            The {@link Dataset} to find valid children for
	 * @param p_JobListener
	 *            The listener notified about the calculation job
	 */
	private void calculateValidChildDatasets(final Dataset p_Parent, final IJobChangeListener p_JobListener) {
		// Filled by the background job below and handed to the model before the job has run, so
		// the model's entry for the parent exists at once and grows as children are accepted.
		final List<Dataset> items = new ArrayList<>();
		final Job job = new Job("Finding Valid Datasets") {

			// Tags the job with the THREDDS_VALID_CHILDREN family so the CANCEL_CLICKED branch of
			// propertyChange can target every running validity check.
			@Override
			public boolean belongsTo(final Object p_Family) {
				return Objects.equal(p_Family, JobFamily.THREDDS_VALID_CHILDREN);
			}

			@Override
			protected IStatus run(final IProgressMonitor p_Monitor) {
				final Dataset parent = p_Parent;
				beginTask(p_Monitor, "Finding valid datasets for " + parent.getName(), -1);

				final List<Dataset> children = ThreddsCatalogPresenter.this.m_Model.getChildren(parent);
				// Restarts the task with the child count as its size, matching the single
				// worked(1) call made for each child in the loop.
				beginTask(p_Monitor, "Getting valid grids...", children.size());
				for(final Dataset child : children) {
					final Boolean hasAccess = child.hasAccess();
					final String restrictAccess = child.getRestrictAccess();
					final String authority = child.getAuthority();
					final String fullname = child.getName();
					final String id = child.getID();

					subTask(p_Monitor, id);
					if(Debug.debug()) {
						ThreddsCatalogPresenter.this.log.debug(
						/* */parent.getName() + " child" + //
								"\n\tname=" + fullname + //
								"\n\tid=" + id + //
								"\n\tauthority=" + authority + //
								"\n\thasaccess=" + hasAccess + //
								"\n\trestrictaccess=" + restrictAccess);
					}

					// The dataset must either have children or be a base
					// dataset to be considered valid
					if(ThreddsCatalogPresenter.this.m_Model.hasChildren(child)
							/* */|| ThreddsCatalogPresenter.this.m_Model.isGridDataset(child)) {
						items.add(child);
					}
					// Cancellation is only seen after a child is fully checked. A cancelled run
					// returns CANCEL_STATUS, which makes the listener in updateChildren skip the
					// tree update, while the children accepted so far stay in the list.
					p_Monitor.worked(1);
					if(p_Monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
				}
				return Status.OK_STATUS;
			}
		};
		// The caller's listener is attached before scheduling, so it cannot miss the done
		// notification even if the job finishes quickly.
		job.setUser(true);
		job.addJobChangeListener(p_JobListener);
		job.schedule();

		// Store the list now; the job fills it in as it runs
		this.m_Model.setValidChildren(p_Parent, items);
	}

	/**
	 * Given a {@link Dataset} that can contain children, it gets the
	 * associated icon
	 *
	 * @param p_Dataset
	 *            The {@link Dataset} to check
	 * @return an icon matching what can happen with the given
	 *         {@link Dataset}, or null if no icon should exist
	 */
	private Image getImage(final Dataset p_Dataset) {
		// If a dataset is a base dataset, it should have an appropriate icon
		if(this.m_Model.isGridDataset(p_Dataset)) {
			// The grid check comes first, so a grid dataset that also has children gets the
			// forward icon, not the folder one.
			return FORWARD_IMAGE;
		}

		// If it has children, it should have an appropriate icon
		if(this.m_Model.hasChildren(p_Dataset)) {
			return FOLDER_IMAGE;
		}

		// Null for a dataset that is neither a grid nor has children. calculateValidChildDatasets
		// drops such children, but openCatalog does not filter top-level entries, so those can end
		// up with no icon.
		return null;
	}

	/**
	 * Opens a catalog and retrieves the entries within the catalog
	 */
	private void openCatalog() {
		try {
			// Filled on the job thread; the done listener reads it only after the job has
			// finished.
			final List<Dataset> catalogEntries = new ArrayList<>();
			final Job openJob = new Job("Opening Catalog") {

				@Override
				protected IStatus run(final IProgressMonitor p_Monitor) {
					beginTask(p_Monitor, "Opening Catalog...", -1);
					try {
						catalogEntries.addAll(ThreddsCatalogPresenter.this.m_Model.openCatalog());
					} catch(final Exception e) {
						ThreddsCatalogPresenter.this.log.error("Unable to open catalog to retrieve entries {model="
								+ ThreddsCatalogPresenter.this.m_Model + "}", e);
						// An ERROR result makes the done listener below return without touching
						// the view, so the dialog never opens for a catalog that failed to load.
						return new Status(IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.app",
				/* */"Unable to open catalog to retrieve entries: " + e.getMessage());
					}

					return Status.OK_STATUS;
				}
			};
			openJob.setUser(true);
			openJob.setPriority(Job.SHORT);
			openJob.addJobChangeListener(new JobChangeAdapter() {

				@Override
				public void done(final IJobChangeEvent event) {
					if(!event.getResult().isOK()) {
						return;
					}

					// Tree data and icons are built here, after the job and before switching
					// threads, so that only the view calls run inside the UIJob.
					final List<TreeData> entries = new ArrayList<>();
					for(final Dataset child : catalogEntries) {
						entries.add(new DatasetTreeData(child, ThreddsCatalogPresenter.this.m_Model.hasChildren(child),
								ThreddsCatalogPresenter.this.m_Model.isGridDataset(child), getImage(child)));
					}

					// The view is touched from a UIJob so the SWT widgets are only used on the UI
					// thread.
					final UIJob uiJob = new UIJob("Opening Dialog") {
						@Override
						public IStatus runInUIThread(final IProgressMonitor p_Monitor) {
							try {
								ThreddsCatalogPresenter.this.m_View.setInitialEntries(entries);
								ThreddsCatalogPresenter.this.m_View
										/* */.setTitle("THREDDS Catalog: " + ThreddsCatalogPresenter.this.m_Model
												.getCurrentCatalogURL());
								// Entries and title are set before open so the dialog shows them
								// when it first appears. A failure in any of the three calls is
								// only logged, and the UIJob still returns OK.
								ThreddsCatalogPresenter.this.m_View.open();
							} catch(final Exception e) {
								ThreddsCatalogPresenter.this.log
										.error("Unable to set initial entries for catalog on view {url="
												+ ThreddsCatalogPresenter.this.m_Model.getCurrentCatalogURL() + "}",
												e);
							}
							return Status.OK_STATUS;
						}
					};
					uiJob.setUser(true);
					uiJob.schedule();
				}
			});
			openJob.schedule();
		} catch(final Exception e) {
			// Catches failures while building or scheduling the job; errors from opening the
			// catalog itself are handled inside the job.
			this.log.error("Unable to open catalog to retrieve entries {model=" + this.m_Model + "}", e);
		}
	}

	@Override
	public void propertyChange(final PropertyChangeEvent p_Event) {
		final String prop = p_Event.getPropertyName();
		// Property names are compared with the toString of the ThreddsEvent constants, and a name
		// that matches none of the branches is ignored.
		if(prop.equals(ThreddsEvent.CATALOG_URL_CHANGED.toString())) {
			// Ask the model to open the URL
			openCatalog();
		}

		// If a dataset was expanded, try to show its children
		else if(prop.equals(ThreddsEvent.DATASET_EXPAND_CLICKED.toString())) {
			// The new value must be an IStructuredSelection whose first element is a Dataset; only
			// that first element is expanded.
			final IStructuredSelection selection = (IStructuredSelection) p_Event.getNewValue();
			updateChildren((Dataset) selection.getFirstElement());
		}

		// A chosen dataset needs no handling here
		else if(prop.equals(ThreddsEvent.DATASET_CHOSEN.toString())) {
		}

		// If info was requested on the dataset, then transfer the info to the
		// view
		else if(prop.equals(ThreddsEvent.DATASET_INFO_CLICKED.toString())) {
			final IStructuredSelection selection = (IStructuredSelection) p_Event.getNewValue();
			final Dataset dataset = (Dataset) selection.getFirstElement();
			showInfoDialog(dataset, this);
		}

		// Cancel all validity checks in progress
		else if(prop.equals(ThreddsEvent.CANCEL_CLICKED.toString())) {
			// Only jobs whose belongsTo accepts this family are in it, which is each calculation
			// from calculateValidChildDatasets. The opening and info jobs do not override
			// belongsTo and stay outside it.
			JobFamily.THREDDS_VALID_CHILDREN.cancel();
		}
	}

	/**
	 * Fetches the given dataset's location and requests that its file
	 * information be shown
	 *
	 * @param p_Dataset
	 *            The {@link Dataset} to retrieve information from
	 * @param p_Listener
	 *            Not used
	 */
	private void showInfoDialog(final Dataset p_Dataset, final PropertyChangeListener p_Listener) {

		// A one-element array lets the job store the location that the done listener reads later,
		// because anonymous classes can only capture effectively final locals.
		final String[] ncLocation = new String[1];

		// Open a job to retrieve information about the NetCDF dataset and the
		// remote file
		final Job job = new Job("Fetching dataset information.") {

			@Override
			protected IStatus run(final IProgressMonitor p_Monitor) {
				beginTask(p_Monitor, "Fetching remote dataset...", -1);
				// try-with-resources closes the NetcdfDataset as soon as its location is read;
				// only the location string leaves the job.
				try(NetcdfDataset dataset = ThreddsCatalogPresenter.this.m_Model.getNCDataset(p_Dataset);) {
					ncLocation[0] = dataset.getLocation();
				} catch(final IOException e) {
					ThreddsCatalogPresenter.this.log.error(
					/* */"Unable to get dataset information {model=" + ThreddsCatalogPresenter.this.m_Model
							/* */+ ",dataset=" + p_Dataset + "}",
							e);
					// Returning CANCEL_STATUS on an IOException keeps the done listener from
					// firing the file-information event with a null location.
					return Status.CANCEL_STATUS;
				}

				return Status.OK_STATUS;
			}
		};
		job.setPriority(Job.SHORT);

		// Attach a change adapter to request the file information if we
		// successfully retrieved the dataset location
		job.addJobChangeListener(new JobChangeAdapter() {

			@Override
			public void done(final IJobChangeEvent event) {
				if(event.getResult().isOK()) {
					// The location travels as the event value to listeners of
					// FILE_INFORMATION_CLICKED; propertyChange in this presenter has no branch for
					// it.
					Events.firePropertyChange(DataLoadCommandEvent.class, DataLoadCommandEvent.FILE_INFORMATION_CLICKED,
							ncLocation[0]);
				}
			}
		});

		// Schedule the job
		job.schedule();
	}

	/**
	 * Attempts to load up all valid children and set them as children in the
	 * tree. If the valid children have not yet been calculated, the
	 * calculation is performed as well.
	 *
	 * @param p_Parent
	 *            The {@link Dataset} to find children for
	 */
	private void updateChildren(final Dataset p_Parent) {
		// A non-null list means a calculation was already started for this parent, possibly still
		// running, so nothing is done. The tree is only filled in by the first expansion of each
		// parent.
		if(this.m_Model.getValidChildren(p_Parent) == null) {

			// Disable views and set the loading indicator visible
			setViewVisible(false);

			// Figure out valid children and then update them in the GUI
			calculateValidChildDatasets(p_Parent, new JobChangeAdapter() {

				@Override
				public void done(final IJobChangeEvent event) {

					// Re-enable views
					setViewVisible(true);

					// Make sure we still have a correct job result
					if(!event.getResult().isOK()) {
						// Views were re-enabled just above, before this check, so a cancelled or
						// failed calculation ends here with the views usable but the tree
						// unchanged. The partial list is dropped, so the next expansion calculates
						// again.
						ThreddsCatalogPresenter.this.m_Model.setValidChildren(p_Parent, null);
						return;
					}

					// Create the top dataset
					final TreeData parent = new DatasetTreeData(p_Parent,
							/* */ThreddsCatalogPresenter.this.m_Model.hasChildren(p_Parent),
							/* */ThreddsCatalogPresenter.this.m_Model.isGridDataset(p_Parent), getImage(p_Parent));

					// Set all children up with the correct icons
					final List<TreeData> children = new ArrayList<>();
					// Reads back the list that calculateValidChildDatasets stored and the finished
					// job filled. hasChildren and isGridDataset are called again per child to set
					// the tree flags and icons.
					for(final Dataset child : ThreddsCatalogPresenter.this.m_Model.getValidChildren(p_Parent)) {
						children.add(new DatasetTreeData(child,
								ThreddsCatalogPresenter.this.m_Model.hasChildren(child),
								ThreddsCatalogPresenter.this.m_Model.isGridDataset(child), getImage(child)));
					}

					// Update children in the tree
					new UIJob("") {

						@Override
						public IStatus runInUIThread(final IProgressMonitor p_Monitor) {
							try {
								// Runs on the UI thread; a failure is only logged, and the job
								// still reports OK.
								ThreddsCatalogPresenter.this.m_View.setChildren(parent, children);
							} catch(final Exception e) {
								ThreddsCatalogPresenter.this.log.error("Unable to update tree data.", e);
							}
							return Status.OK_STATUS;
						}
					}.schedule();
				}
			});
		}
	}
}
