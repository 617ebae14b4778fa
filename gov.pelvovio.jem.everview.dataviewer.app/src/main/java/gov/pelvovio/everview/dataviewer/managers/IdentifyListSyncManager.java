/*
 * Keeps the identify-object lists of data models that share a view sync channel in step. Models
 * registered through addDataModel send property change events, and three of them (data ready after
 * a reset, an explicit identify list sync, a channel change) each schedule a background job that
 * builds a combined list and pushes it to every valid model on that channel. After the sync
 * function returns OK, each job waits for the identify-object value-retrieval jobs to drain, then
 * fires a global sync event carrying the channel. The model list is copy-on-write so jobs can
 * iterate it while models are added or removed, and the handler and sync methods lock the single
 * instance.
 */
package gov.pelvovio.everview.dataviewer.managers;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.pelvovio.everview.dataviewer.eventproperty.DataModelEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.IdentifyObjects;
import gov.pelvovio.jem.everview.dataviewer.api.events.GlobalEvent;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.api.util.JobFamily;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.SyncChannel;
import gov.pelvovio.jem.internal.events.classes.Events;
import gov.pelvovio.jem.internal.util.Logging;
import gov.pelvovio.jem.internal.util.SchedulingRule;

import java.beans.PropertyChangeEvent;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.opengis.geometry.MismatchedDimensionException;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.operation.OperationNotFoundException;
import org.opengis.referencing.operation.TransformException;

class IdentifyListSyncManager extends AbstractManager {

  private static final IdentifyListSyncManager INSTANCE = new IdentifyListSyncManager();
  private static final Logger log = Logger.getLogger(IdentifyListSyncManager.class);

  /**
   * Wraps the sync function in a user-visible job in the IDENTIFY_OBJECT_SYNC family, so other
   * code can find or wait on it by family.
   */
  private static void createAndRunSyncJob(
      Function<IProgressMonitor, IStatus> p_Function,
      SyncChannel p_SyncChannel) {
    Preconditions.checkArgument(p_Function != null, "Job function cannot be null.");
    Job job = new Job("Synchronization") {
      @Override
      public boolean belongsTo(Object p_Family) {
        return Objects.equal(p_Family, JobFamily.IDENTIFY_OBJECT_SYNC);
      }

      @Override
      protected IStatus run(IProgressMonitor p_Monitor) {
        IStatus status = p_Function.apply(p_Monitor);

        // A successful run that was cancelled returns CANCEL_STATUS and skips the global event; an
        // error status still falls through and fires it.
        if (status.isOK() && p_Monitor.isCanceled()) {
          return Status.CANCEL_STATUS;
        }
        // Wait until all relevant jobs have completed before firing the event
        if (status.isOK()) {
          Job[] jobs = JobFamily.IDENTIFY_OBJECT.getJobs();

          p_Monitor.beginTask(
              "Waiting for value retrieval jobs... (click 'Details' for more information)", -1);

          // Polls every 10 ms until the IDENTIFY_OBJECT family is empty, so listeners of the sync
          // event see the values those jobs retrieve.
          while (jobs.length > 0) {
            for (Job runningJob : jobs) {
              if (runningJob.getState() == Job.RUNNING) {
                p_Monitor.subTask(runningJob.getName());
                while (runningJob.getState() == Job.RUNNING) {

                  try {
                    Thread.sleep(10);
                  } catch (InterruptedException e) {
                    log.error("Interrupted.", e);
                    // An interrupt only ends the wait on this one job; the outer loop keeps
                    // re-fetching the family.
                    break;
                  }
                }
                // After one running job finishes, the job array is re-fetched, because jobs may
                // have finished or been scheduled meanwhile.
                break;
              }
            }

            jobs = JobFamily.IDENTIFY_OBJECT.getJobs();
          }
        }

        Events.firePropertyChange(
            GlobalEvent.class,
            GlobalEvent.IDENTIFY_OBJECT_SYNC,
            p_SyncChannel);

        return status;
      }
    };

    job.setRule(SchedulingRule.of(JobFamily.IDENTIFY_OBJECT_SYNC));
    job.setUser(true);
    job.schedule();
  }

  /**
   * The instance is created eagerly, so every caller gets the same manager and the same model
   * list.
   */
  static synchronized IdentifyListSyncManager getInstance() {
    return INSTANCE;
  }

  /**
   * Copy-on-write, so the loops in handleViewSyncChannel and syncModels see a fixed snapshot while
   * models are added or removed.
   */
  private final List<IDataModel> m_DataModelList;

  private IdentifyListSyncManager() {
    super();
    m_DataModelList = Lists.newCopyOnWriteArrayList();
  }

  /**
   * Listening starts on every call, but the list never holds the same model twice.
   */
  void addDataModel(IDataModel p_DataModel) {
    startListening(p_DataModel);
    if (!m_DataModelList.contains(p_DataModel)) {
      m_DataModelList.add(p_DataModel);
    }
  }

  @Override
  public void dispose() {
    super.dispose();
  }

  /**
   * The event's new value must be a non-null Boolean; false means the model was not coming out of
   * a reset, and nothing is synced.
   */
  private void handleDataReady(PropertyChangeEvent p_Event) {
    IDataModel dataModel = IDataModel.class.cast(p_Event.getSource());
    Boolean isReset = Boolean.class.cast(p_Event.getNewValue());
    if (isReset) {
      // When a model becomes ready from the reset state...
      // resynchronize the identify objects of all models on its view channel.
      handleViewSyncChannel(dataModel, dataModel.getViewSyncChannel());
    }
  }

  /**
   * An explicit sync request treats the requesting model's list as authoritative, so it is copied
   * to the other models and never merged.
   */
  private synchronized void handleModelIdentifyListSync(IDataModel p_DataModel) {
    SyncChannel channel = p_DataModel.getViewSyncChannel();

    if (!Objects.equal(channel, SyncChannel.NO_CHANNEL) && p_DataModel.isValid()) {
      createAndRunSyncJob(
          new Function<IProgressMonitor, IStatus>() {

            @Override
            public IStatus apply(IProgressMonitor p_Monitor) {

              try {
                syncModels(p_DataModel, channel, true, p_Monitor);
              } catch (Exception e) {
                String message = "Unable to synchronize identify objects.";
                log.warn("Unable to synchronize identify objects.", e);
                return new Status(IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.app",
                    "Unable to synchronize identify objects.", e);
              }

              return Status.OK_STATUS;
            }
          }, channel);
    }
  }

  @Override
  public void handlePreferenceChange(PrefKey p_Key, Object p_OldValue,
      Object p_NewValue) {
    super.handlePreferenceChange(p_Key, p_OldValue, p_NewValue);
  }

  /**
   * Counts the valid registered models whose channel equals the new one, and decides from that
   * count whether the source list is used alone.
   */
  private synchronized void handleViewSyncChannel(IDataModel p_DataModel,
      SyncChannel p_ViewSyncChannel) {
    final IDataModel dataModel = p_DataModel;
    final SyncChannel channel = p_ViewSyncChannel;
    int numModels = 0;

    if (!Objects.equal(channel, SyncChannel.NO_CHANNEL) && dataModel.isValid()) {
      for (IDataModel model : m_DataModelList) {
        if (Objects.equal(model.getViewSyncChannel(), channel) && model.isValid()) {
          ++numModels;
        }
      }
    } else {
      return;
    }

    final int numModels2 = numModels;
    createAndRunSyncJob(
        new Function<IProgressMonitor, IStatus>() {

          @Override
          public IStatus apply(IProgressMonitor p_Monitor) {

            try {
              // With exactly one matching model its own list is used; otherwise it is merged with
              // one other model's list. For example, A moving onto a channel that B already holds
              // gives a count of 2, so A's and B's objects are merged.
              syncModels(dataModel, channel, numModels2 == 1, p_Monitor);
            } catch (Exception e) {
              String message = "Unable to synchronize identify objects.";
              log.warn("Unable to synchronize identify objects.", e);
              return new Status(IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.app",
                  "Unable to synchronize identify objects.", e);
            }

            return Status.OK_STATUS;
          }
        }, channel);
  }

  @Override
  public void propertyChange(PropertyChangeEvent p_Event) {
    Object source = p_Event.getSource();
    if (source instanceof IDataModel) {
      DataModelEvent event = null;

      try {
        event = DataModelEvent.valueOf(p_Event.getPropertyName());
      } catch (IllegalArgumentException e) {
        if (Debug.debug()) {
          e.printStackTrace();
          log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
        }
      }

      if (event != null) {
        switch (event) {
        case DATA_READY:
          handleDataReady(p_Event);
          break;
        case IDENTIFY_LIST_SYNC:
          handleModelIdentifyListSync(IDataModel.class.cast(p_Event.getSource()));
          break;
        case VIEW_SYNC_CHANNEL_CHANGED:
          handleViewSyncChannel(
              IDataModel.class.cast(p_Event.getSource()),
              SyncChannel.class.cast(p_Event.getNewValue()));
          break;
        // These events need no resynchronization; the default branch only logs constants that are
        // not listed here.
        case DATA_TILING_CHANGED:
        case MODE_CHANGED:
        case DATA_RESET:
        case INDICATOR_ADDED:
        case INDICATOR_REMOVED:
        case INDICATOR_LIST_CHANGED:
        case SHAPEFILE_MODELS_ADDED:
        case SHAPEFILE_MODELS_REMOVED:
        case SHAPEFILE_MODEL_SELECTED:
        case IDENTIFY_OBJECT_TEMP_CHANGED:
        case IDENTIFY_OBJECTS_ADDED:
        case IDENTIFY_OBJECTS_SET:
        case IDENTIFY_LIST_CHANGED:
        case LOCATION_CENTERED:
        case DATE_INDEX_CHANGED:
        case DATE_SYNC_CHANNEL:
        case DATA_LOADED:
        case CACHE_OVERRIDE:
          break;
        default:
          log.warn(String.format("Unhandled event type: %s", event));
        }
      }
    }
  }

  /**
   * Listening stops even when the model was never in the list.
   */
  void removeDataModel(IDataModel p_DataModel) {
    stopListening(p_DataModel);
    if (m_DataModelList.contains(p_DataModel)) {
      m_DataModelList.remove(p_DataModel);
    }
  }

  /**
   * Channels are matched by reference here, while the handlers above compare them with
   * Objects.equal.
   */
  private synchronized void syncModels(
      IDataModel p_SourceModel,
      SyncChannel p_SourceChannel,
      boolean p_UseListFromSourceModel,
      IProgressMonitor p_Monitor) throws OperationNotFoundException, FactoryException,
      TransformException, MismatchedDimensionException, ExecutionException {
    final IDataModel sourceModel = p_SourceModel;
    final SyncChannel sourceChannel = p_SourceChannel;

    List<IDataModel> candidateModels = m_DataModelList.stream()
        .filter(IDataModel::isValid)
        .filter(m -> m.getViewSyncChannel() == sourceChannel)
        .collect(Collectors.toList());

    // Fewer than two valid models on the channel means there is nothing to share.
    if (candidateModels.size() <= 1) {
      return;
    }

    LinkedHashSet<IdentifyObject> idObjSet = Sets.newLinkedHashSet();
    // Progress units: one for building the list, one per candidate model, and one left over that
    // done() completes.
    SubMonitor subMonitor = Logging.beginTaskSubMonitor(p_Monitor,
        "Synchronizing models...", 1 + candidateModels.size() + 1);

    SubMonitor monitor = subMonitor.newChild(1);
    Logging.beginTask(monitor, "Preparing combined identify object list", 2);

    // The source's objects go in first, so they lead the LinkedHashSet's order; equal objects from
    // other lists are not added twice.
    if (p_SourceModel.isValid()) {
      idObjSet.addAll(p_SourceModel.getIdentifyObjects());
    }

    // Only the first other candidate is merged. With source A {x,y}, then B {y,z} and C {w}, the
    // set becomes x,y,z, and every model, C included, is given x,y,z.
    if (!p_UseListFromSourceModel) {
      candidateModels.stream()
          .filter(m -> m != sourceModel)
          .limit(1)
          .map(IDataModel::getIdentifyObjects)
          .forEach(idObjSet::addAll);
    }

    log.info(String.format("Combined identify object list size: %s", idObjSet.size()));

    if (monitor.isCanceled()) {
      return;
    }

    monitor = subMonitor.newChild(candidateModels.size());
    Logging.beginTask(monitor, "Setting identify objects to models", candidateModels.size());

    for (IDataModel model : candidateModels) {
      boolean isSourceModel = Objects.equal(model, p_SourceModel);
      // When the source list is authoritative, the source already holds it and is skipped; each
      // other model gets the set through IdentifyObjects.process with its own setter.
      if (!p_UseListFromSourceModel || !isSourceModel) {
        IdentifyObjects.process(model, idObjSet, model::setIdentifyObjects);
      }
      // Cancellation is checked after each model, so models already updated keep the new list and
      // the rest keep their old one.
      if (monitor.isCanceled()) {
        return;
      }
      monitor.worked(1);
    }

    subMonitor.done();
  }
}
