/*
 * Shared base for presenters, built on AbstractPresenter with a model and a view. It adds message
 * firing through MessageEvent, help display, preference and property change hooks, and a
 * visibility setter that routes through the view's UI thread runner. Both constructors reduce to
 * one path that takes callables. Subclasses override propertyChange and handlePreferenceChange and
 * are expected to call super so the key null check still runs.
 */
package gov.pelvovio.everview.dataviewer.presenters;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Callables;

import gov.pelvovio.everview.dataviewer.eventproperty.MessageEvent;
import gov.pelvovio.everview.dataviewer.events.listeners.IPreferenceChangeHandler;
import gov.pelvovio.everview.dataviewer.events.listeners.PreferenceChangeListener;
import gov.pelvovio.everview.dataviewer.views.interfaces.IEverVIEWView;
import gov.pelvovio.everview.internal.constants.HelpTopic;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.presenter.classes.AbstractPresenter;
import gov.pelvovio.jem.internal.presenter.interfaces.IPresenter;
import gov.pelvovio.jem.internal.util.RunnableChecked;

import java.beans.PropertyChangeEvent;
import java.util.concurrent.Callable;

import org.eclipse.ui.PlatformUI;

/**
 * Abstract base class for all presenters in the EverVIEW library.
 *
 * @param <MType> See {@link AbstractPresenter}.
 * @param <VType> See {@link AbstractPresenter}.
 *
 * @see AbstractPresenter
 */
abstract class AbstractEverVIEWPresenter<MType extends IModel, VType extends IEverVIEWView>
		extends AbstractPresenter<MType, VType>
		implements IPresenter<MType, VType>, IPreferenceChangeHandler
{
	static void displayHelp(final HelpTopic p_HelpTopic)
	{
		// Shows help through the Eclipse workbench help system, using the topic's path as the
		// resource.
		PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(p_HelpTopic.getPath());
	}

	/**
	 * Listener for {@link PrefKey}, where the implementer is this object.
	 */
	private final PreferenceChangeListener m_PreferenceChangeListener =
	        new PreferenceChangeListener(this);

	AbstractEverVIEWPresenter(final Callable<MType> p_ModelCallable,
	        final Callable<VType> p_ViewCallable) throws Exception
	{
		// A null callable fails here with NullPointerException before the superclass constructor
		// sees it.
		super(Preconditions.checkNotNull(p_ModelCallable),
		        Preconditions.checkNotNull(p_ViewCallable));
	}

	AbstractEverVIEWPresenter(final MType p_Model, final VType p_View) throws Exception
	{
		// Wraps ready instances in callables that return them, so both constructors share one
		// initialization path. Null instances are rejected right away instead of when the callable
		// is called.
		this(Callables.returning(Preconditions.checkNotNull(p_Model)),
		        Callables.returning(Preconditions.checkNotNull(p_View)));
	}

	@Override
	public void dispose()
	{
		// The superclass disposes first; the preference listener owned by this presenter is
		// disposed after that.
		super.dispose();

		m_PreferenceChangeListener.dispose();
	}

	/**
	 * Fires the specified error message to all subscribers of
	 * {@link MessageEvent}.
	 *
	 * @param p_Message The message to be sent out.
	 */
	protected void fireErrorMessage(final Object p_Message)
	{
		MessageEvent.ERROR.fire(p_Message);
	}

	/**
	 * Fires the specified info message to all subscribers of {@link MessageEvent}.
	 *
	 * @param p_Message The message to be sent out.
	 */
	protected void fireInfoMessage(final Object p_Message)
	{
		MessageEvent.INFO.fire(p_Message);
	}

	/**
	 * Fires the specified warn message to all subscribers of
	 * {@link MessageEvent}.
	 *
	 * @param p_Message The message to be sent out.
	 */
	protected void fireWarnMessage(final Object p_Message)
	{
		MessageEvent.WARN.fire(p_Message);
	}

	/**
	 * Manages preference events.
	 */
	@Override
	public void handlePreferenceChange(final PrefKey p_Key, final Object p_OldValue,
	        final Object p_NewValue)
	{
		// The base handling only rejects a null key. Subclasses call super to keep this check.
		Preconditions.checkNotNull(p_Key);
	}

	/**
	 * Manages property change events.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent p_Event) {
		// Default empty implementation.
	}

	/**
	 * Set the "isVisible" property of the view of this presenter.
	 *
	 * @param p_IsVisible Set to whether the view should be visible or not.
	 */
	protected void setViewVisible(final boolean p_IsVisible)
	{
		// Instead of calling setVisible directly, the call is wrapped in a RunnableChecked and
		// passed to the view's runInSyncUIThread, so it can throw checked exceptions.
		m_View.runInSyncUIThread(new RunnableChecked() {
			@Override
			public void runChecked() throws Exception {
				m_View.setVisible(p_IsVisible);
			}
		});
	}

	@Override
	public String toString() {
		// Prints the model and view, followed by "@" and this object's hashCode value.
		return new StringBuilder(MoreObjects.toStringHelper(this)
				.add("model", m_Model)
				.add("view", m_View)
				.toString())
				.append("@")
				.append(hashCode())
				.toString();
	}
}
