/*
 * Base view that holds listener objects turning mouse-down, double-click and selection events into
 * widget property changes, plus a preference listener that routes changes to
 * handlePreferenceChange. Subclasses attach the listeners from the getters to their widgets, and
 * widget events reach fireWidgetPropertyChange through internalFireWidgetPropertyChange. Status
 * messages are published as MessageEvent values instead of being shown by the view itself.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import gov.pelvovio.everview.dataviewer.eventproperty.MessageEvent;
import gov.pelvovio.everview.dataviewer.events.listeners.IPreferenceChangeHandler;
import gov.pelvovio.everview.dataviewer.events.listeners.MouseDoubleClickListenerFiringPropertyChange;
import gov.pelvovio.everview.dataviewer.events.listeners.MouseDownListenerFiringPropertyChange;
import gov.pelvovio.everview.dataviewer.events.listeners.PreferenceChangeListener;
import gov.pelvovio.everview.dataviewer.events.listeners.SelectionListenerFiringPropertyChange;
import gov.pelvovio.everview.dataviewer.views.interfaces.IEverVIEWView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IEverVIEWViewInternal;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.internal.view.classes.AbstractView;

import org.eclipse.swt.events.TypedEvent;

/**
 * The class <code>AbstractEverVIEWView</code> provides property change and preference change support.
 *
 */
public abstract class AbstractEverVIEWView extends AbstractView implements IEverVIEWView, IEverVIEWViewInternal, IPreferenceChangeHandler {

    /**
     * Field initializers run before the constructor body, so each listener receives this while the
     * subclass is not yet constructed.
     */
    private final MouseDoubleClickListenerFiringPropertyChange m_MouseDoubleClickListenerFiringPropertyChange = createPropertyChangeMouseDoubleClickListener();

    private final MouseDownListenerFiringPropertyChange m_MouseDownListenerFiringPropertyChange = createPropertyChangeMouseDownListener();
    private final PreferenceChangeListener m_PreferenceChangeListener;
    private final SelectionListenerFiringPropertyChange m_SelectionListenerFiringPropertyChange = createPropertyChangeSelectionListener();

    public AbstractEverVIEWView() {
        // Built with this view as its handler; dispose releases it before calling the parent's
        // dispose.
        m_PreferenceChangeListener = new PreferenceChangeListener(this);
    }

    private MouseDoubleClickListenerFiringPropertyChange createPropertyChangeMouseDoubleClickListener() {
        return new MouseDoubleClickListenerFiringPropertyChange(this);
    }

    private MouseDownListenerFiringPropertyChange createPropertyChangeMouseDownListener() {
        return new MouseDownListenerFiringPropertyChange(this);
    }

    private SelectionListenerFiringPropertyChange createPropertyChangeSelectionListener() {
        return new SelectionListenerFiringPropertyChange(this);
    }

    @Override
    public void dispose() {
        m_PreferenceChangeListener.dispose();

        super.dispose();
    }

    protected MouseDoubleClickListenerFiringPropertyChange getMouseDoubleClickListener() {
        return m_MouseDoubleClickListenerFiringPropertyChange;
    }

    protected MouseDownListenerFiringPropertyChange getMouseDownListener() {
        return m_MouseDownListenerFiringPropertyChange;
    }

    protected SelectionListenerFiringPropertyChange getSelectionListener() {
        return m_SelectionListenerFiringPropertyChange;
    }

    @Override
    public void handlePreferenceChange(
            final PrefKey p_Key,
            final Object p_OldValue,
            final Object p_NewValue) {
        // The base implementation only rejects a null key and ignores the values, so a subclass
        // must override it to react to a preference.
        Preconditions.checkNotNull(p_Key);
    }

    @Override
    public void internalFireWidgetPropertyChange(final TypedEvent p_Event) {
        // Exposes the inherited fireWidgetPropertyChange through the internal view interface.
        fireWidgetPropertyChange(p_Event);
    }

    @Override
    public void setErrorMessage(final String p_Message) {
        Preconditions.checkNotNull(p_Message);
        // Fires a global error event; the view displays nothing itself, and a null message throws.
        MessageEvent.ERROR.fire(p_Message);
    }

    @Override
    public void setInfoMessage(final String p_Message) {
        Preconditions.checkNotNull(p_Message);
        MessageEvent.INFO.fire(p_Message);
    }

    /**
     * No-op here; AbstractDialog overrides it to show or hide its shell.
     */
    @Override
    public void setVisible(final Boolean p_IsVisible) {}

    @Override
    public String showFilePrompt(
            final String p_Title,
            final int p_Style,
            final ImmutableList<String> p_FilterNames,
            final ImmutableList<String> p_FilterExtensions,
            final String p_FilterPath) {
        // Converts the immutable lists to arrays and delegates to the array-based showFilePrompt
        // overload; a null list throws.
        return showFilePrompt(
                p_Title,
                p_Style,
                p_FilterNames.toArray(new String[0]),
                p_FilterExtensions.toArray(new String[0]),
                p_FilterPath);
    }

    @Override
    public String toString() {
        // Produces the simple class name, "@" and the decimal hashCode, unlike the hexadecimal
        // form of Object.toString.
        return getClass().getSimpleName() + "@" + hashCode();
    }
}
