/*
 * Opens the layer manager by creating a new model and a new dialog on the current shell, wrapping
 * each in a Callable and passing both to a new LayerManagerPresenter. Any exception thrown while
 * the presenter is built is logged and reported to the user in an error dialog.
 */
package gov.pelvovio.everview.dataviewer.commands;

import com.google.common.util.concurrent.Callables;

import gov.pelvovio.everview.dataviewer.models.classes.LayerManagerModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.ILayerManagerModel;
import gov.pelvovio.everview.dataviewer.presenters.LayerManagerPresenter;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.classes.LayerManagerDialog;
import gov.pelvovio.everview.dataviewer.views.interfaces.ILayerManagerView;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ViewUtil;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;

/**
 * Handles launch of the layer manager dialog.
 */
public class LayerManagerCommand extends AbstractHandler implements IHandler {

  /** Logger. */
  private static final Logger log = Logger.getLogger(LayerManagerCommand.class);

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.commands.ExecutionEvent)
   */
  @Override
  public Object execute(ExecutionEvent p_event) throws ExecutionException {

    // Launch the layer manager dialog.
    if (Debug.debug()) log.debug("Layer manager menu item activated.");
    
    // Callables.returning wraps an instance that is created right here, so the model and the
    // dialog both exist before the presenter is constructed and are not built on demand.
    Callable<ILayerManagerModel> modelCallable =
        Callables.returning(ILayerManagerModel.class.cast(
            new LayerManagerModel()));
    
    Callable<ILayerManagerView> viewCallable =
        Callables.returning(ILayerManagerView.class.cast(
            new LayerManagerDialog(ViewUtil.getShell())));
    
    try {
      // The presenter is not stored, so whatever follows is left to its constructor.
      new LayerManagerPresenter(modelCallable, viewCallable);
    } catch (Exception e) {
      String message = "Unable to launch layer manager.";
      log.error("Unable to launch layer manager.", e);
      // The user sees only the short message, while the exception and its stack trace go to the
      // log.
      ViewUtil.showErrorDialog(message);
    }

    return null;
  }
}
