/*
 * Shows the synchronization types dialog, filled for each section in use with its view sync
 * channel, and also with its date sync channel and animation mode when the section's data is valid
 * and temporal. After the user presses OK, the dialog's choices are written back into the same
 * models. Both passes walk the dataModels list collected first, and the dialog keys every value by
 * the model's own section id. Any result other than OK leaves every model unchanged.
 */
package gov.pelvovio.everview.dataviewer.commands;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.views.classes.SynchronizationTypesDialog;
import gov.pelvovio.everview.dataviewer.views.interfaces.ISynchronizationTypesView;
import gov.pelvovio.jem.everview.dataviewer.util.classes.DateSyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FeaturedDataMode;
import gov.pelvovio.jem.everview.dataviewer.util.classes.SyncChannel;
import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import java.util.List;
import java.util.Optional;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.dialogs.Dialog;

/**
 * Launches the synchronization types dialog.
 */
public class ManageSynchronizationCommand extends AbstractHandler implements IHandler {

  @Override
  public Object execute(ExecutionEvent p_Event) throws ExecutionException {

    // Instantiate the dialog.
    ISynchronizationTypesView dialog = new SynchronizationTypesDialog(ViewUtil.getShell());

    // Collect the first data model of each section in use.
    List<IDataModel> dataModels = Lists.newArrayList();
    // Only the first data model in each section is collected. Further data models in that section
    // are neither shown nor updated.
    WorkbenchManager wbm = WorkbenchManager.getInstance();
    for (int sectionID : wbm.getSectionIDsInUse()) {
      for (IModel model : wbm.getModels(sectionID)) {
        if (model instanceof IDataModel) {
          IDataModel dataModel = IDataModel.class.cast(model);
          dataModels.add(dataModel);
          break;
        }
      }
    }

    // Load the model data into the dialog.
    for (IDataModel model : dataModels) {

      // Grab the model data.
      Optional<SyncChannel> viewSyncChannel = Optional.of(model.getViewSyncChannel());
      // Date channel and mode stay empty unless the model is valid and has temporal data.
      Optional<DateSyncChannel> dateSyncChannel = Optional.empty();
      Optional<FeaturedDataMode> animationMode = Optional.empty();
      // isValid is checked first, so getDataAccess is reached only for valid models.
      if (model.isValid() && model.getDataAccess().hasTemporalData()) {
        dateSyncChannel = Optional.of(model.getDateSyncChannel());
        animationMode = Optional.of(model.getMode());
      }
      int sectionID = model.getSectionID();

      // Set the model data into the view.
      dialog.setViewSyncChannel(sectionID, viewSyncChannel);
      dialog.setDateSyncChannel(sectionID, dateSyncChannel);
      dialog.setAnimationMode(sectionID, animationMode);
    }

    // Open the dialog to the user.
    if (dialog.open() != Dialog.OK) return null;

    // Update the model data.
    for (IDataModel model : dataModels) {

      // Values are read back by section id. An empty Optional leaves that setting of the model
      // untouched.
      int sectionID = model.getSectionID();
      Optional<SyncChannel> viewSyncChannel = dialog.getViewSyncChannel(sectionID);
      Optional<DateSyncChannel> dateSyncChannel = dialog.getDateSyncChannel(sectionID);
      Optional<FeaturedDataMode> animationMode = dialog.getAnimationMode(sectionID);

      if (animationMode.isPresent()) {
        model.setMode(animationMode.get());
      }

      if (dateSyncChannel.isPresent()) {
        model.setDateSyncChannel(dateSyncChannel.get());
      }

      // The view channel is set only when it differs from the current one (Objects.equal also
      // accepts nulls). Mode and date channel, by contrast, are set whenever present, even if
      // unchanged.
      if (viewSyncChannel.isPresent()
          && !Objects.equal(model.getViewSyncChannel(), viewSyncChannel.get())) {
        model.setViewSyncChannel(viewSyncChannel.get());
      }
    }

    return null;
  }

}
