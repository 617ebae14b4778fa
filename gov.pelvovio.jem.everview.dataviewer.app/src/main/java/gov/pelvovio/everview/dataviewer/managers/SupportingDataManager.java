/*
 * Handles the "open supporting data" request coming from the model-state view and turns it into a
 * supporting-data event for a section. If the request already names a data type, that type is
 * used. Otherwise a modal dialog with one button per type asks the user to choose. Cancelling the
 * dialog fires nothing.
 */
package gov.pelvovio.everview.dataviewer.managers;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import gov.pelvovio.everview.dataviewer.eventproperty.ModelStateIOViewEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.SupportingDataEvent;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.jem.internal.events.classes.Events;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import java.beans.PropertyChangeEvent;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Supports the dialog prompt to select supporting data after events
 * and actually firing Supporting data events.
 */
class SupportingDataManager extends AbstractManager {

	/**
	 * Given an optional supporting data event and a section id
	 * fire the supporting data type event or do nothing
	 * @param p_Event The maybe event
	 * @param p_SectionID The section id
	 */
	private static void handleType(final Optional<SupportingDataEvent> p_Event, final int p_SectionID) {
		// An empty Optional means the user cancelled, so no event is fired.
		if (!p_Event.isPresent()) { return; }
		// The property name is the chosen event's string form, and the section id is passed as the
		// value.
		Events.firePropertyChange(SupportingDataEvent.class, String.valueOf(p_Event.get()), p_SectionID);
	}

	/**
	 * Pop a dialog to ask the user to select a supporting data type
	 * @return The event chosen, or empty if they cancelled
	 */
	private static Optional<SupportingDataEvent> promptForType() {
		final BiMap<Integer, SupportingDataEvent> events = HashBiMap.create();
		// Button ids start at 2, which keeps them clear of JFace's OK (0) and Cancel (1) ids. With
		// three event types, for example, the buttons get ids 2, 3 and 4.
		int id = 2;

		for (final SupportingDataEvent event : SupportingDataEvent.values()) {
			events.put(id++, event);
		}

		final Dialog dialog = new Dialog(ViewUtil.getShell()) {
			@Override
			protected void buttonPressed(final int p_ButtonId) {
				// The pressed button's id becomes the dialog's return code, so open() returns the
				// id of the chosen type.
				setReturnCode(p_ButtonId);
				close();
			}

			@Override
			protected void configureShell(final Shell p_NewShell) {
				super.configureShell(p_NewShell);
				p_NewShell.setText("Load Supporting Data");
			}

			@Override
			protected void createButtonsForButtonBar(final Composite p_Parent) {
				for (final Map.Entry<Integer, SupportingDataEvent> event : events.entrySet()) {
					final Integer buttonID = event.getKey();
					final String label = event.getValue().getDescription();
					createButton(p_Parent, buttonID, label, true);
				}
				createButton(p_Parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
			}

			@Override
			protected Control createDialogArea(final Composite p_Parent) {
				final Composite container = Composite.class.cast(super.createDialogArea(p_Parent));
				final Label label = new Label(container, SWT.NONE);
				label.setText("What type of data?");
				return container;
			}
		};

		dialog.setBlockOnOpen(true);

		final int result = dialog.open();

		// Cancel, or any other code that is not in the map, gives an empty result.
		if (events.containsKey(result)) { return Optional.of(events.get(result)); }

		return Optional.empty();
	}

	/**
	 * Build a new supporting data manager
	 */
	public SupportingDataManager() {
		super();
	}

	/**
	 * Handle input events from the data model
	 * @param p_Evt The property change
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent p_Evt) {
		final Object s = p_Evt.getSource();

		// Events arrive with the enum class itself as the source, so the code compares against
		// ModelStateIOViewEvent.class rather than an instance.
		if (s.equals(ModelStateIOViewEvent.class)) {
			ModelStateIOViewEvent event = null;

			try {
				// Property names that are not constants of ModelStateIOViewEvent throw here. They
				// are logged only in debug mode, and event stays null so the event is ignored.
				event = ModelStateIOViewEvent.valueOf(p_Evt.getPropertyName());
			} catch (final IllegalArgumentException e) {
				if (Debug.debug()) {
					log.debug(String.format("%s is not a handled property.", p_Evt.getPropertyName()));
				}
			}

			if (event != null) {
				switch (event) {
				case OPEN_SUPPORTING_DATA_CLICKED:
					// Animation is paused before the possible modal dialog opens.
					AnimationManager.pauseIfAnimating();
					Optional<SupportingDataEvent> type = Optional.empty();
					// A SupportingDataEvent supplied as the old value skips the prompt. Any other
					// old value, including null, leads to the dialog.
					if (p_Evt.getOldValue() instanceof SupportingDataEvent) {
						type = Optional.of(SupportingDataEvent.class.cast(p_Evt.getOldValue()));
					}
					if (!type.isPresent()) {
						type = promptForType();
					}
					// The new value carries the target section id and is forwarded unchanged.
					final Integer sectionID = (Integer) p_Evt.getNewValue();
					handleType(type, sectionID);
					break;
				default:
					break;
				}
			}
		}
	}
}
