/*
 * Runs the dialog that lists saved THREDDS server entries. The constructor fills the view from the
 * model and opens it. propertyChange then reacts to dialog events by closing the dialog, reloading
 * the list after edits, or enabling loading only while an entry is selected.
 */
package gov.pelvovio.everview.dataviewer.presenters;

import gov.pelvovio.everview.dataviewer.eventproperty.ThreddsEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IThreddsDatasetHistoryModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.interfaces.IThreddsDatasetHistoryView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Class which handles interactions between the THREDDS dataset history dialog
 * and the data associated with it
 */
public class ThreddsDatasetHistoryPresenter extends
	/* */AbstractEverVIEWPresenter<IThreddsDatasetHistoryModel, IThreddsDatasetHistoryView> implements
	/* */PropertyChangeListener {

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
	public ThreddsDatasetHistoryPresenter(final IThreddsDatasetHistoryModel p_Model,
	/* */final IThreddsDatasetHistoryView p_View) throws Exception {
		super(p_Model, p_View);

		// Initialize the view
		this.m_View.setThreddsDatasetEntries(this.m_Model.getAll());
		this.m_View.setTitle("THREDDS Servers");
		this.m_View.open();
		// Load starts disabled because a freshly opened dialog has no selection;
		// HISTORY_SELECTION_CHANGED turns it on later.
		this.m_View.setLoadEnabled(false);

	}

	@Override
	public void propertyChange(final PropertyChangeEvent p_Event) {

		// Look up the event for the property, if there is one
		ThreddsEvent event = null;
		// valueOf needs the property name to equal a constant's name exactly. Any other name
		// throws IllegalArgumentException, which leaves event null, so the change is ignored.
		try {

			// Get the associated event
			event = ThreddsEvent.valueOf(p_Event.getPropertyName());
		} catch(final IllegalArgumentException e) {
			if(Debug.debug()) {
				this.log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
			}
		}

		// If it is handled, handle the change
		if(event != null) {
			switch(event) {

				// Close the view
				case CLOSE_CLICKED:
					this.m_View.close();
				break;

				// The selection for the view changed
				case HISTORY_SELECTION_CHANGED:

					// Enable/disable the load button depending on whether or
					// not a selection was even made
					this.m_View.setLoadEnabled(this.m_View.getSelectedThreddsDatasetEntry().isPresent());
				break;

				// Reload view on an item added/edited/removed
				case ITEM_ADDED:
				case ITEM_EDITED:
				case ITEM_REMOVED:
					// Add, edit and remove all reload the whole list from the model instead of
					// patching the view.
					this.m_View.setThreddsDatasetEntries(this.m_Model.getAll());
				break;

				// Close the dialog if what was selected was good
				case LOAD_HISTORY_CLICKED:

					// Make sure something was selected
					if(this.m_View.getSelectedThreddsDatasetEntry().isPresent()) {
						// The dialog closes without this presenter reading the chosen entry; with
						// no selection, an error is shown and the dialog stays open.
						this.m_View.close();
					} else {
						this.m_View.showErrorDialog(String.format("No selected entry"));
					}
				break;

				// Other ThreddsEvent constants, such as the catalog events, need nothing from this
				// dialog.
				default:
			}
		}
	}

}
