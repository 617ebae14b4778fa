/*
 * Manages a view that lists THREDDS server entries from the model and reacts to property-change
 * events by their name. Click events from the view (add, edit, remove, browse, close, selection
 * change) either change the model or the view's state. The item events ITEM_ADDED, ITEM_EDITED and
 * ITEM_REMOVED reload the whole list from the model. Add and edit run a prompt loop that accepts a
 * URL only after a background job has checked that it can be reached.
 */
package gov.pelvovio.everview.dataviewer.presenters;

import gov.pelvovio.everview.dataviewer.eventproperty.ThreddsEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IThreddsServerListModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.thredds.ThreddsServerEntry;
import gov.pelvovio.everview.dataviewer.views.interfaces.IThreddsServerListView;
import gov.pelvovio.jem.everview.dataviewer.api.util.JobFamily;
import gov.pelvovio.jem.internal.net.URLs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ThreddsServerListPresenter
		extends AbstractEverVIEWPresenter<IThreddsServerListModel, IThreddsServerListView>
		implements PropertyChangeListener {

	/**
	 * The view is opened and filled at once. Only Add starts enabled because nothing is selected
	 * yet.
	 */
	public ThreddsServerListPresenter(IThreddsServerListModel p_Model,
			IThreddsServerListView p_View) throws Exception {
		super(p_Model, p_View);
		m_View.setTitle("THREDDS Servers");
		m_View.open();
		m_View.setThreddsServerEntries(m_Model.getAll());
		m_View.setAddEnabled(true);
		m_View.setBrowseEnabled(false);
		m_View.setEditEnabled(false);
		m_View.setRemoveEnabled(false);
	}

	/**
	 * Repeats the prompt until the text is a well-formed, reachable URL, or until the view returns
	 * null, which yields empty. Each rejected text becomes the next prompt's initial value, so the
	 * user can correct it.
	 */
	private Optional<String> promptForServerName(Optional<String> p_InitialURL) {
		String urlString = p_InitialURL.orElse("");
		do {
			urlString = m_View.promptForServerName("Enter Thredds Server", "URL:", urlString);
			if (urlString == null) {
				return Optional.empty();
			}
			// One-element arrays let the anonymous job pass results back, since captured locals
			// must be effectively final.
			final boolean[] isMalformed = new boolean[1];
			final boolean[] isAccessible = new boolean[1];
			final Object jobFamily = JobFamily.THREDDS_URL_CHECK;
			final String jobName = "Checking URL: " + urlString;
			// urlString is reassigned in the loop, so the job captures this final copy instead.
			final String tempURLString = urlString;

			Job job = getJob(new Function<IProgressMonitor, IStatus>() {
				@Override
				public IStatus apply(IProgressMonitor p_Monitor) {
					p_Monitor.beginTask(jobName, IProgressMonitor.UNKNOWN);
					try {
						URL url = new URL(tempURLString);
						isAccessible[0] = URLs.isAccessible(url);
						// Check a second time in case the first attempt failed transiently
						if (!isAccessible[0]) {
							isAccessible[0] = URLs.isAccessible(url);
						}
					} catch (MalformedURLException e) {
						log.warn(String.format("Unable to create URL: %s", tempURLString), e);
						isMalformed[0] = true;
						// A malformed URL leaves isAccessible false, so this separate flag is what
						// picks the matching error message.
						return Status.CANCEL_STATUS;
					}
					return Status.OK_STATUS;
				}
			}, jobName, jobFamily);

			job.setUser(true);
			job.schedule();

			// Wait for the URL check to finish before evaluating its results
			try {
				// This blocks until every job in the family has finished, not only this one. If
				// the join fails, the flags are read as they stand and may still be false.
				Job.getJobManager().join(jobFamily, null);
			} catch (Throwable t) {
				log.warn("Unable to join threads.", t);
			}

			// Malformed is tested first because a malformed URL also reads as not accessible.
			if (isMalformed[0]) {
				m_View.showErrorDialog(String.format("The provided text is not a valid URL: %s", urlString));
			} else if (isAccessible[0]) {
				return Optional.of(urlString);
			} else {
				m_View.showErrorDialog(String.format(
						"The provided URL cannot be reached. Please check the URL and try again: %s",
						urlString));
			}
		} while (true);
	}

	@Override
	public void propertyChange(PropertyChangeEvent p_Event) {
		ThreddsEvent event = null;
		try {
			// Property names that are not ThreddsEvent constants make valueOf throw. Such events
			// are ignored and only logged in debug mode.
			event = ThreddsEvent.valueOf(p_Event.getPropertyName());
		} catch (IllegalArgumentException e) {
			if (Debug.debug()) {
				log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
			}
		}

		if (event == null) {
			return;
		}

		switch (event) {
		case ADD_SERVER_CLICKED:
			Optional<String> urlString = Optional.of("http://");
			// The list view stays hidden during the prompt loop and is shown again whatever the
			// result.
			m_View.setVisible(false);
			urlString = promptForServerName(urlString);
			if (urlString.isPresent()) {
				m_Model.add(new ThreddsServerEntry(urlString.get()));
			}
			m_View.setVisible(true);
			break;
		case BROWSE_SERVER_CLICKED:
			if (m_View.getSelectedThreddsServerEntry().isPresent()) {
				m_View.close();
			} else {
				m_View.showErrorDialog(String.format("No selected entry"));
			}
			break;
		case CLOSE_CLICKED:
			m_View.close();
			break;
		case EDIT_SERVER_CLICKED:
			Optional<ThreddsServerEntry> selection = m_View
					.getSelectedThreddsServerEntry();
			if (selection.isPresent()) {
				final ThreddsServerEntry oldServer = selection.get();
				// A copy is edited so that oldServer stays unchanged for the indexOf lookup. If
				// oldServer is no longer in the model's list (index -1), the edit is dropped.
				final ThreddsServerEntry server = new ThreddsServerEntry(oldServer);
				Optional<String> v_URLString = Optional.of(oldServer.getURL());
				m_View.setVisible(false);
				v_URLString = promptForServerName(v_URLString);
				if (v_URLString.isPresent()) {
					server.setURL(v_URLString.get());
					Integer index = m_Model.getAll().indexOf(oldServer);
					if (index >= 0) {
						m_Model.edit(index, server);
					}
				}
			} else {
				m_View.showErrorDialog(String.format("No selected entry"));
			}
			m_View.setVisible(true);
			break;
		// The three item events rebuild the view's list from the model's full list.
		case ITEM_ADDED:
			m_View.setThreddsServerEntries(m_Model.getAll());
			break;
		case ITEM_EDITED:
			m_View.setThreddsServerEntries(m_Model.getAll());
			break;
		case ITEM_REMOVED:
			m_View.setThreddsServerEntries(m_Model.getAll());
			break;
		case REMOVE_SERVER_CLICKED:
			Optional<ThreddsServerEntry> selectedEntry = m_View.getSelectedThreddsServerEntry();
			if (selectedEntry.isPresent()) {
				m_Model.remove(selectedEntry.get());
			} else {
				m_View.showErrorDialog(String.format("No selected entry"));
			}
			break;
		case SERVER_SELECTION_CHANGED:
			// Browse, Edit and Remove are enabled together exactly when a selection exists.
			boolean enabled = m_View.getSelectedThreddsServerEntry().isPresent();
			m_View.setBrowseEnabled(enabled);
			m_View.setEditEnabled(enabled);
			m_View.setRemoveEnabled(enabled);
			break;
		default:
			break;
		}
	}
}
