package gov.pelvovio.jem.internal.presenter.interfaces;

import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.util.IDisposable;
import gov.pelvovio.jem.internal.view.interfaces.IView;

import java.beans.PropertyChangeListener;

/**
 * A presenter of the model/view/presenter pattern: it listens to its model and its view and keeps
 * them in step.
 *
 * @param <MType> the model type
 * @param <VType> the view type
 */
public interface IPresenter<MType extends IModel, VType extends IView>
        extends PropertyChangeListener, IDisposable {

    MType getModel();

    VType getView();
}
