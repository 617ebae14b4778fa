/*
 * Wires the THREDDS server list, dataset history and catalog models and views to one load
 * listener, and turns their ThreddsEvent property changes into remote dataset loads. The
 * constructor creates the models and views from the given classes and restores saved servers and
 * history from install-relative XML files. It then builds one presenter per model/view pair.
 * propertyChange dispatches on the event name. Browsing a server persists the server list and
 * points the catalog model at that server's URL. Choosing a catalog dataset or a history entry
 * records it in the history file and hands its URL to the load listener.
 */
package gov.pelvovio.everview.dataviewer.managers;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.pelvovio.everview.dataviewer.eventproperty.ThreddsEvent;
import gov.pelvovio.everview.dataviewer.events.listeners.IThreddsLoadListener;
import gov.pelvovio.everview.dataviewer.models.interfaces.IThreddsCatalogModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IThreddsDatasetHistoryModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IThreddsServerListModel;
import gov.pelvovio.everview.dataviewer.presenters.ThreddsCatalogPresenter;
import gov.pelvovio.everview.dataviewer.presenters.ThreddsDatasetHistoryPresenter;
import gov.pelvovio.everview.dataviewer.presenters.ThreddsServerListPresenter;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.thredds.Thredds;
import gov.pelvovio.everview.dataviewer.util.thredds.ThreddsDatasetEntry;
import gov.pelvovio.everview.dataviewer.util.thredds.ThreddsServerEntry;
import gov.pelvovio.everview.dataviewer.views.interfaces.IThreddsCatalogView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IThreddsDatasetHistoryView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IThreddsServerListAndDatasetHistoryView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IThreddsServerListView;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.internal.io.FileUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;

import thredds.client.catalog.Dataset;

import ucar.nc2.dataset.NetcdfDataset;

/**
 * This class manages the business logic of handling ThreddsEvent events and passing dataset loads
 * to the ThreddsLoadListener.
 */
public class ThreddsLoadManager extends AbstractManager implements PropertyChangeListener {
  private final IThreddsCatalogModel m_CatalogModel;
  private final IThreddsCatalogView m_CatalogView;
  private final IThreddsDatasetHistoryModel m_DatasetHistoryModel;
  /**
   * Not final because either constructor branch assigns it; in the combined case it is the same
   * object as m_ServerListView.
   */
  private IThreddsDatasetHistoryView m_DatasetHistoryView;
  private final IThreddsServerListModel m_ServerListModel;
  private IThreddsServerListView m_ServerListView;
  private final IThreddsLoadListener m_ThreddsLoadListener;
  /**
   * The history last written by saveDatasetInHistory, or null before the first save.
   */
  private List<ThreddsDatasetEntry> m_SavedHistory;

  /**
   * Reads the history limit preference and clamps negatives to zero, so a preference of -5 yields
   * 0 and saveDatasetInHistory then persists an empty history.
   */
  private static Integer getThreddsHistoryMaxCount() {
    Integer count = Pref.THREDDS_HISTORY_COUNT.getInteger();
    if (count < 0) {
      return 0;
    } else {
      return count;
    }
  }

  /**
   * Creates a new ThreddsLoadManager instance.
   *
   * @param p_ServerListModelClass the ServerListModelClass
   * @param p_DatasetHistoryModelClass the dataset history model class
   * @param p_CatalogModelClass the catalog model class
   * @param p_ServerListViewClass the ServerListViewClass instance
   * @param p_DatasetHistoryViewClass the dataset history view class
   * @param p_CatalogViewClass the catalog view class
   * @param p_ThreddsLoadListener the ThreddsLoadListener instance
   * @throws Exception if there are any errors while generating the instance.
   */
  public ThreddsLoadManager(Class<? extends IThreddsServerListModel> p_ServerListModelClass,
      Class<? extends IThreddsDatasetHistoryModel> p_DatasetHistoryModelClass,
      Class<? extends IThreddsCatalogModel> p_CatalogModelClass,
      Class<? extends IThreddsServerListView> p_ServerListViewClass,
      Class<? extends IThreddsDatasetHistoryView> p_DatasetHistoryViewClass,
      Class<? extends IThreddsCatalogView> p_CatalogViewClass,
      IThreddsLoadListener p_ThreddsLoadListener) throws Exception {
    super();

    m_ThreddsLoadListener = p_ThreddsLoadListener;
    // Checked before any model or view is instantiated, so a null listener fails construction
    // without creating anything else.
    if (m_ThreddsLoadListener == null) {
      throw new Exception("Could not get model state listener to load file.");
    }

    // Initialize the models and the view
    m_ServerListModel = p_ServerListModelClass.newInstance();
    m_DatasetHistoryModel = p_DatasetHistoryModelClass.newInstance();
    m_CatalogModel = p_CatalogModelClass.newInstance();
    // Views start null and the branch below assigns them; both point at one object when both view
    // classes declare the combined interface directly, because getInterfaces ignores interfaces
    // inherited from superclasses.
    m_ServerListView = null;
    m_DatasetHistoryView = null;
    m_CatalogView = p_CatalogViewClass.newInstance();

    // Register all listeners (us)
    m_ServerListModel.addPropertyChangeListener(this);
    m_DatasetHistoryModel.addPropertyChangeListener(this);
    m_CatalogModel.addPropertyChangeListener(this);
    // The catalog view is never combined, so it is always listened to directly.
    m_CatalogView.addPropertyChangeListener(this);

    // Determine if the two views would like to display using a combined view.
    if (Arrays.asList(p_ServerListViewClass.getInterfaces())
        .contains(IThreddsServerListAndDatasetHistoryView.class)
        && Arrays.asList(p_DatasetHistoryViewClass.getInterfaces())
            .contains(IThreddsServerListAndDatasetHistoryView.class)) {
      // Combined view.
      IThreddsServerListAndDatasetHistoryView view =
          (IThreddsServerListAndDatasetHistoryView) p_ServerListViewClass.newInstance();
      // Only the server list class is instantiated here, so one object serves both roles and is
      // registered as a listener once.
      if (view != null) {
        view.addPropertyChangeListener(this);
      }
      // The assignment to both fields shows the combined interface extends both view interfaces;
      // the history view class is never instantiated in this branch.
      m_ServerListView = view;
      m_DatasetHistoryView = view;
    } else {
      // Misc views.
      m_ServerListView = p_ServerListViewClass.newInstance();
      m_DatasetHistoryView = p_DatasetHistoryViewClass.newInstance();

      // Listen to both views
      m_ServerListView.addPropertyChangeListener(this);
      // Separate views each get their own registration, so events from either reach
      // propertyChange.
      m_DatasetHistoryView.addPropertyChangeListener(this);
    }

    // Restore the models data
    try {
      // Default empty server and history lists to start
      ThreddsServerEntry[] servers = new ThreddsServerEntry[0];
      // These empty arrays are kept when a path is unavailable, so the loops below then add
      // nothing.
      ThreddsDatasetEntry[] datasets = new ThreddsDatasetEntry[0];

      // Read in any already existing servers and datasets.
      String path = FileUtil.getInstallFilePath("data/thredds.xml");
      // A null install path skips restoring rather than failing.
      if (path != null) {
        servers = Thredds.restoreThreddsServers(path);
      }

      for (ThreddsServerEntry entry : servers) {
        m_ServerListModel.add(entry);
      }

      String historyPath = FileUtil.getInstallFilePath("data/thredds_history.xml");
      if (historyPath != null) {
        datasets = Thredds.restoreThreddsDatasets(historyPath);
      }

      // The servers are added before the history file is read, so if reading the history file
      // throws, only the history model stays empty.
      for (ThreddsDatasetEntry entry : datasets) {
        m_DatasetHistoryModel.add(entry);
      }

    } catch (Exception e) {
      log.error("Unable to restore THREDDS model state.", e);
    }

    // Create all presenters
    new ThreddsServerListPresenter(m_ServerListModel, m_ServerListView);
    // Like the server list presenter above, this is created only after the models are filled, and
    // the manager keeps no reference to any presenter.
    new ThreddsDatasetHistoryPresenter(m_DatasetHistoryModel, m_DatasetHistoryView);
    new ThreddsCatalogPresenter(m_CatalogModel, m_CatalogView);
  }

  /**
   * Writes the history file first, then passes only the dataset URL to the listener;
   * saveDatasetInHistory catches its own errors, so a failed save never blocks the load.
   */
  private void beginLoadDataset(ThreddsDatasetEntry p_Dataset) {
    saveDatasetInHistory(p_Dataset);
    m_ThreddsLoadListener.loadRemoteDataset(p_Dataset.getDatasetURL());
  }

  /**
   * Used both for an explicit cancel and when the dialog is closed.
   */
  private void cancelLoadDataset() {
    m_ThreddsLoadListener.cancelRemoteDataset();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * gov.pelvovio.everview.dataviewer.managers.AbstractManager#dispose()
   */
  @Override
  public void dispose() {
    super.dispose();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * java.beans.PropertyChangeListener #propertyChange(java.beans.PropertyChangeEvent)
   */
  @Override
  public void propertyChange(final PropertyChangeEvent p_Event) {
    // Stays null for property names that are not ThreddsEvent constants; those events are ignored
    // and only logged in debug mode.
    ThreddsEvent event = null;

    try {
      event = ThreddsEvent.valueOf(p_Event.getPropertyName());
    } catch (IllegalArgumentException e) {
      if (Debug.debug()) {
        log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
      }
    }

    if (event != null) {
      switch (event) {
        // If cancel, clean up
        case CANCEL_CLICKED:
          cancelLoadDataset();
          break;
        // If close, persist the server list and clean up
        case CLOSE_CLICKED:
          // On close the whole server list is written back before the pending load is cancelled; a
          // failed write is logged and does not prevent the cancel.
          String path = null;
          try {
            path = FileUtil.getInstallFilePath("data/thredds.xml");
            Thredds.persistThreddsServers(m_ServerListModel.getAll(), path);
          } catch (Exception e) {
            log.error(MoreObjects.toStringHelper("Unable to persist THREDDS server list")
                .add("path", path).toString(), e);
          }

          cancelLoadDataset();
          break;
        // If a server was clicked, load all of the datasets for the server.
        case BROWSE_SERVER_CLICKED:
          // Reuses the path variable declared in the CLOSE_CLICKED case, since all switch cases
          // share one scope; saving here keeps servers added before browsing on disk.
          path = null;
          try {
            path = FileUtil.getInstallFilePath("data/thredds.xml");
            if (path != null) {
              Thredds.persistThreddsServers(m_ServerListModel.getAll(), path);
            }
          } catch (Exception e) {
            log.error(MoreObjects.toStringHelper("Unable to persist THREDDS server list")
                .add("path", path).toString(), e);
          }

          // Get the selected values
          Optional<ThreddsServerEntry> entry =
              IThreddsServerListView.class.cast(p_Event.getSource()).getSelectedThreddsServerEntry();
          // Open up the server's catalog
          if (entry.isPresent()) {
            // Reached only with a selection; with none the catalog keeps its current URL.
            String serverURL = entry.get().getURL();
            m_CatalogModel.setCatalogURL(serverURL);
          }
          break;
        case DATASET_CHOSEN:
          // Get the dataset and pass it off to the catalog model
          IStructuredSelection selection = (IStructuredSelection) p_Event.getNewValue();
          // The new value must be a structured selection whose first element is a THREDDS Dataset;
          // only that first element is loaded.
          Object elem = selection.getFirstElement();
          final Dataset dataset = (Dataset) elem;
          // Opening the dataset runs in an Eclipse Job, off the thread that delivered the event;
          // dataset is final so the anonymous job can capture it.
          Job job = new Job("Getting dataset info.") {
            @Override
            protected IStatus run(IProgressMonitor p_monitor) {
              // try-with-resources closes the NetcdfDataset as soon as the entry is built, since
              // only its location string is kept.
              try (NetcdfDataset ncD = m_CatalogModel.getNCDataset(dataset);) {
                // The catalog URL is cut at its first '#', so "catalog.xml#ds" is stored as
                // "catalog.xml".
                ThreddsDatasetEntry entry =
                    new ThreddsDatasetEntry(ncD.getLocation(), dataset.getCatalogUrl().split("#")[0],
                        dataset.getName());
                beginLoadDataset(entry);
              } catch (IOException ioException) {
                log.error(
                    MoreObjects.toStringHelper("Unable to retrieve or load dataset. ")
                        .add("fullName", dataset.getName()).toString(),
                    ioException);
              }
              // OK is returned even after an IOException, so a failed load shows only in the log.
              return Status.OK_STATUS;
            }
          };

          job.schedule();
          break;
        case LOAD_HISTORY_CLICKED:
          // The event source must be the history view; an empty selection loads nothing.
          Optional<ThreddsDatasetEntry> dataset_entry =
              IThreddsDatasetHistoryView.class.cast(p_Event.getSource()).getSelectedThreddsDatasetEntry();
          if (dataset_entry.isPresent()) {
            beginLoadDataset(dataset_entry.get());
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Builds the new history with the new entry first, followed by the previously saved entries (the
   * model's entries before the first save) in order. The
   * LinkedHashSet keeps first occurrences, so reloading an existing entry moves it to the front.
   * With a limit of 3 and history [A, B, C], loading D gives [D, A, B, C], which is trimmed to [D,
   * A, B]; loading B instead gives [B, A, C]. Only the file is written here, not the history
   * model.
   */
  private void saveDatasetInHistory(ThreddsDatasetEntry p_NewEntry) {
    try {
      String path = FileUtil.getInstallFilePath("data/thredds_history.xml");

      // Linked set to save order & remove duplicates
      Set<ThreddsDatasetEntry> entriesSet = Sets.newLinkedHashSet();
      entriesSet.add(p_NewEntry);
      entriesSet.addAll(m_SavedHistory != null ? m_SavedHistory : m_DatasetHistoryModel.getAll());

      List<ThreddsDatasetEntry> entries = Lists.newArrayList(entriesSet);
      // Trim entries to history limit
      if (entries.size() > getThreddsHistoryMaxCount()) {
        entries = entries.subList(0, getThreddsHistoryMaxCount());
      }

      // Without an install path the trimmed list is computed but never written.
      if (path != null) {
        Thredds.persistThreddsDatasets(entries, path);
      }
      m_SavedHistory = Lists.newArrayList(entries);
    } catch (Exception e) {
      log.error("Couldn't save THREDDS entry in history {entry=" + p_NewEntry + "}", e);
    }
  }
}
