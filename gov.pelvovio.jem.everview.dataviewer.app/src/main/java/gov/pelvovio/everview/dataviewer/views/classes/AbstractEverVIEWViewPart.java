/*
 * Serves as the base workbench view part for a data viewer. It forwards banner, date and identify
 * requests to a floating data composite (m_DataComposite), and shares listener registration and
 * disposal with a bottom floating view. It also keeps a map of toolbar actions keyed by
 * ActionButtonType, whose enabled and checked states the setters update. Subclasses must assign
 * both floating views before listeners are added, the part is disposed or the forwarding setters
 * run, since those calls use the fields unchecked. createActions must fill the action map before
 * any enable or check setter runs. createPartControl derives the section ID, which is later
 * appended to preference keys.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import gov.pelvovio.everview.dataviewer.actions.AnimationModeAction;
import gov.pelvovio.everview.dataviewer.actions.DateSyncChannelAction;
import gov.pelvovio.everview.dataviewer.actions.FocusDataAction;
import gov.pelvovio.everview.dataviewer.actions.IdentifyModeAction;
import gov.pelvovio.everview.dataviewer.actions.ViewSyncChannelAction;
import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.MessageEvent;
import gov.pelvovio.everview.dataviewer.util.Images;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataInfoFloatingView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart;
import gov.pelvovio.everview.dataviewer.views.interfaces.IEverVIEWView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IEverVIEWViewInternal;
import gov.pelvovio.everview.dataviewer.views.interfaces.IGenericBottomFloatingView;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.util.classes.DateSyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FeaturedDataMode;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ImageUtil;
import gov.pelvovio.jem.everview.dataviewer.util.classes.SyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ViewUtil;
import gov.pelvovio.jem.internal.view.classes.AbstractViewPart;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.spatial.model.GeometryType;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The class <code>AbstractEverVIEWViewPart</code> contributes a set of enumerated global interfaces
 * by providing default methods.
 *
 */
abstract class AbstractEverVIEWViewPart extends AbstractViewPart implements
        IEverVIEWView,
        IEverVIEWViewInternal,
        IDataViewPart,
        IPartListener {

    /**
     * The enumeration <code>ActionButtonType</code> contains a set of view part action buttons.
     *
     */
    protected static enum ActionButtonType {
        ANIMATE,
        DATE_SYNC_CHANNEL_A,
        FOCUS,
        IDENTIFY,
        SYNC_CHANNEL_A,
        SYNC_CHANNEL_B
    }

    /**
     * Empty until createActions runs, so lookups for a type that was never put return null.
     * Callers that then call setEnabled or setChecked fail with a NullPointerException. An EnumMap
     * keeps one action per type, so a second put for the same type replaces the first.
     */
    private final Map<ActionButtonType, Action> m_Actions =
            Maps.newEnumMap(ActionButtonType.class);
    protected IGenericBottomFloatingView m_BottomFloatingView;
    protected IDataInfoFloatingView m_DataComposite;
    private Composite m_Parent;
    /**
     * Stays null until createPartControl parses it from the view site ID.
     */
    protected Integer m_SectionID = null;

    /**
     * Holds this same instance, typed as IDataViewPart.
     */
    protected final IDataViewPart m_This;

    /* Default Constructor */
    public AbstractEverVIEWViewPart() {
        super();
        m_This = this;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener p_Listener) {
        // The listener is registered on the part and on both floating views, so it receives events
        // from all three. Both views must already be non-null here.
        super.addPropertyChangeListener(p_Listener);
        m_DataComposite.addPropertyChangeListener(p_Listener);
        m_BottomFloatingView.addPropertyChangeListener(p_Listener);
    }

    /**
     * Builds all six actions, each targeting this part. Calling it again replaces every entry with
     * a fresh action.
     */
    protected void createActions() {
        m_Actions.put(ActionButtonType.FOCUS, new FocusDataAction(this,
                "Zoom and Fit Dataset", Images.FOCUS_DATA));
        m_Actions.put(ActionButtonType.IDENTIFY, new IdentifyModeAction(this,
                "Add Identify Objects",
                Images.ID));
        m_Actions.put(ActionButtonType.ANIMATE, new AnimationModeAction(this,
                "Enable Animation Mode",
                Images.ANIMATION));
        m_Actions.put(ActionButtonType.SYNC_CHANNEL_A, new ViewSyncChannelAction(this,
                SyncChannel.CHANNEL_A, "Sync Channel A", Images.CHANNEL_A));
        m_Actions.put(ActionButtonType.SYNC_CHANNEL_B, new ViewSyncChannelAction(this,
                SyncChannel.CHANNEL_B, "Sync Channel B", Images.CHANNEL_B));
        m_Actions.put(ActionButtonType.DATE_SYNC_CHANNEL_A, new DateSyncChannelAction(this,
                DateSyncChannel.CHANNEL_A, "Enable Date Synchronization",
                Images.DATESYNC));
    }

    /**
     * Stores the parent composite and extracts the globe section ID from the view ID.
     */
    @Override
    public void createPartControl(Composite p_Parent) {
        m_Parent = p_Parent;

        try {
            // Removes every occurrence of getID() from the site ID and parses what remains. For
            // example, with a getID() of "view" and a site ID of "view3", the remainder is "3",
            // giving 3.
            m_SectionID = Integer.parseInt(
                    getViewSite().getId().replace(getID(), ""));
        } catch (NumberFormatException e) {
            // Inside the catch, m_SectionID still holds its earlier value. On a first call it is
            // null, so this throws a NullPointerException carrying the message. If an earlier call
            // had already set an ID, that old ID is silently kept.
            Preconditions.checkNotNull(m_SectionID,
                    "Globe section ID could not be determined.");
        }
    }

    @Override
    public void dispose() {
        // Both floating views are disposed before the inherited disposal, and both must be
        // non-null.
        m_DataComposite.dispose();
        m_BottomFloatingView.dispose();
        super.dispose();
    }

    protected Action getActionButton(ActionButtonType p_Type) {
        // A null type is rejected with a NullPointerException. A type that createActions did not
        // put returns null.
        return m_Actions.get(Preconditions.checkNotNull(p_Type,
                "Type cannot be null."));
    }

    /**
     * Returns the currently selected identify objects.
     *
     * @return
     */
    @Override
    public List<IdentifyObject> getIdentifyObjectsSelected() {
        return m_DataComposite.getIdentifyObjectsSelected();
    }

    /**
     * Gets an image of the control provided.
     *
     * @param p_Control
     * @return
     */
    protected Image getImage(Control p_Control) {
        return ImageUtil.getImage(p_Control);
    }

    /**
     * Returns the globe section ID that was extracted from the globe section's view ID.
     *
     * @return
     */
    @Override
    public int getSectionID() {
        // Auto-unboxing throws a NullPointerException if this is called before createPartControl
        // has set the ID.
        return m_SectionID;
    }

    /**
     * Initializes the view part's menu.
     */
    protected void initializeMenu() {}

    /**
     * Initializes the view part's toolbar.
     */
    protected void initializeToolBar() {
        // Intentionally left blank to make this method optional by subclasses.
    }

    @Override
    public void internalFireWidgetPropertyChange(TypedEvent p_Event) {
        // Forwards to the inherited fireWidgetPropertyChange so that callers holding the interface
        // type can trigger it.
        fireWidgetPropertyChange(p_Event);
    }

    /**
     * Indicates whether or not the identify mode is supported.
     *
     * @return
     */
    @Override
    public boolean isIdentifyModeSupported() {
        // Because this returns false, setIdentifyModeActionEnabled does nothing unless a subclass
        // overrides this method.
        return false;
    }

    @Override
    public void partActivated(IWorkbenchPart p_part) {}

    @Override
    public void partBroughtToTop(IWorkbenchPart p_part) {}

    @Override
    public void partClosed(IWorkbenchPart p_Part) {}

    @Override
    public void partDeactivated(IWorkbenchPart p_part) {}

    @Override
    public void partOpened(IWorkbenchPart p_part) {}

    @Override
    public void removePropertyChangeListener(PropertyChangeListener p_Listener) {
        super.removePropertyChangeListener(p_Listener);
        m_DataComposite.removePropertyChangeListener(p_Listener);
        m_BottomFloatingView.removePropertyChangeListener(p_Listener);
    }

    /**
     * Sets the animation mode action button enabled.
     *
     * @param p_Enabled
     */
    @Override
    public void setAnimationModeActionEnabled(boolean p_Enabled) {
        Action actionButton = getActionButton(ActionButtonType.ANIMATE);
        // The button is enabled only when both the caller and the per-section preference allow it.
        // The key is the preference key's string with the section ID appended, for example the key
        // text followed by "2" for section 2. If the ID is still null, string concatenation
        // appends "null" instead.
        actionButton.setEnabled(p_Enabled && Pref.getStore().getBoolean(
                PrefKey.UI_CHOICE_CHANGE_ANIMATION_MODE.toString() + m_SectionID));
    }

    @Override
    public void setCRSTransformer(CRSTransformer p_CRSTransformer) {}

    /**
     * Sets the date channel change actions enabled or disabled.
     * 
     * @param p_Enabled
     */
    @Override
    public void setDateChannelChangeActionsEnabled(boolean p_Enabled) {
        getActionButton(ActionButtonType.DATE_SYNC_CHANNEL_A).setEnabled(p_Enabled);
    }

    @Override
    public void setDateEnabled(boolean p_Enabled) {
        m_DataComposite.setDateEnabled(p_Enabled);
    }

    /**
     * Sets the list of date strings for feature date navigation.
     *
     * @param p_DateList
     */
    @Override
    public void setDateList(List<String> p_DateList) {
        m_DataComposite.setDateList(p_DateList);
    }

    /**
     * Sets the date channel that we wish to sync with this view.
     *
     * @param p_Channel
     */
    @Override
    public void setDateSyncChannel(DateSyncChannel p_Channel) {
        Action syncChannelA = getActionButton(ActionButtonType.DATE_SYNC_CHANNEL_A);
        // A null channel throws a NullPointerException in the switch. Any constant not listed
        // leaves the checked state unchanged.
        switch (p_Channel) {
        case CHANNEL_A:
            syncChannelA.setChecked(true);
            break;
        case NO_CHANNEL:
            syncChannelA.setChecked(false);
            break;
        }
    }

    /**
     * Sets the message to appear in the message line.
     *
     * @param p_Message
     */
    @Override
    public void setErrorMessage(String p_Message) {
        // The message is fired through MessageEvent.ERROR instead of being written to any control
        // of this part.
        MessageEvent.ERROR.fire(p_Message);
    }

    /*
     * (non-Javadoc)
     * 
     * @see gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart#setFeaturedDataCompositeVisiblity(boolean)
     */
    @Override
    public void setFeaturedDataCompositeVisiblity(boolean p_Visible) {
        m_DataComposite.setShown(p_Visible);
    }

    /**
     * Sets the data set file name that is presented to users in the banner.
     *
     * @param p_FileName
     */
    @Override
    public void setFileName(String p_FileName) {
        m_DataComposite.setFileName(p_FileName);
    }

    /**
     * Sets the data set file name tool tip that is presented to users when the mouse hovers over
     * the file name label.
     *
     * @param p_Text
     */
    @Override
    public void setFileNameToolTip(String p_Text) {
        m_DataComposite.setFileNameToolTip(p_Text);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
     */
    @Override
    public void setFocus() {
        // m_Parent is set only in createPartControl, so calling this earlier throws a
        // NullPointerException.
        m_Parent.setFocus();
    }

    /**
     * Sets the focus data action button enabled.
     *
     * @param p_Enabled
     */
    @Override
    public void setFocusDataActionEnabled(boolean p_Enabled) {
        Action actionButton = getActionButton(ActionButtonType.FOCUS);
        actionButton.setEnabled(p_Enabled);
    }

    /*
     * (non-Javadoc)
     * 
     * @see gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart#setIdentifyFocusEnabled(boolean)
     */
    @Override
    public void setIdentifyFocusEnabled(boolean p_Enabled) {
        m_DataComposite.setIdentifyFocusEnabled(p_Enabled);
    }

    /**
     * Sets the identify mode action button enabled.
     *
     * @param p_Enabled
     */
    @Override
    public void setIdentifyModeActionEnabled(boolean p_Enabled) {
        // Returning here avoids touching the IDENTIFY action at all when identify mode is
        // unsupported.
        if (!isIdentifyModeSupported()) {
            return;
        }

        Action actionButton = getActionButton(ActionButtonType.IDENTIFY);
        // Follows the same rule as the animation button: the caller's flag and the section's
        // identify-mode preference must both be true.
        actionButton.setEnabled(p_Enabled && Pref.getStore().getBoolean(
                PrefKey.UI_CHOICE_CHANGE_IDENTIFY_MODE.toString() + m_SectionID));
    }

    /**
     * Sets the identify objects, replacing the identify collection in it's entirety.
     *
     * @param p_IdentifyObjects
     */
    @Override
    public void setIdentifyObjects(Collection<IdentifyObject> p_IdentifyObjects) {
        m_DataComposite.setIdentifyObjects(p_IdentifyObjects);
    }

    /**
     * Sets the selected identify objects.
     *
     * @param p_IdentifyObjects
     */
    @Override
    public void setIdentifyObjectsSelected(Collection<IdentifyObject> p_IdentifyObjects) {
        m_DataComposite.setIdentifyObjectsSelected(p_IdentifyObjects);
    }

    /*
     * (non-Javadoc)
     * 
     * @see gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart#setIdentifyRemoveEnabled
     * (boolean)
     */
    @Override
    public void setIdentifyRemoveEnabled(boolean p_Enabled) {
        m_DataComposite.setIdentifyRemoveEnabled(p_Enabled);
    }

    /*
     * (non-Javadoc)
     * @see gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart#setIdentifyRenameEnabled(boolean)
     */
    @Override
    public void setIdentifyRenameEnabled(boolean p_Enabled) {
        m_DataComposite.setIdentifyRenameEnabled(p_Enabled);
    }

    /**
     * Sets the message to appear in the message line.
     *
     * @param p_Message
     */
    @Override
    public void setInfoMessage(String p_Message) {
        MessageEvent.INFO.fire(p_Message);
    }

    /*
     * (non-Javadoc)
     * 
     * @see gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart#
     * setLoadSaveIdentifyListEnabled(boolean)
     */
    @Override
    public void setLoadSaveIdentifyListEnabled(boolean p_Enabled) {
        m_DataComposite.setLoadSaveIdentifyListEnabled(p_Enabled);
    }

    /**
     * Sets the mode of the view.
     * 
     * @param p_Mode
     */
    @Override
    public void setMode(FeaturedDataMode p_Mode) {
        // The containsKey guard lets a subclass omit this action without a null lookup. For
        // example, mode IDENTIFY checks this button and unchecks ANIMATE. Any other mode,
        // including null (Objects.equal accepts null), unchecks both.
        if (m_Actions.containsKey(ActionButtonType.IDENTIFY)) {
            boolean isChecked = Objects.equal(p_Mode, FeaturedDataMode.IDENTIFY);

            try {
                getActionButton(ActionButtonType.IDENTIFY).setChecked(isChecked);
            } catch (SWTException e) {
                // Builds text such as "Unable to set identify action button
                // state.{isChecked=true}" for the log. Catching the SWTException here lets the
                // ANIMATE update below still run.
                String debugInfo = MoreObjects.toStringHelper(
                        "Unable to set identify action button state.")
                        .add("isChecked", isChecked)
                        .toString();

                log.error(debugInfo, e);
            }
        }

        if (m_Actions.containsKey(ActionButtonType.ANIMATE)) {
            // Follows the same pattern as the IDENTIFY block. A failure here is logged and does
            // not propagate to the caller.
            boolean isChecked = Objects.equal(p_Mode, FeaturedDataMode.ANIMATE);

            try {
                getActionButton(ActionButtonType.ANIMATE).setChecked(isChecked);
            } catch (SWTException e) {
                String debugInfo = MoreObjects.toStringHelper(
                        "Unable to set animate action button state.")
                        .add("isChecked", isChecked)
                        .toString();

                log.error(debugInfo, e);
            }
        }
    }

    /**
     * Sets the date index of the date list that is selected in the combo box/slider.
     *
     * @param p_SelectedDateIndex
     */
    @Override
    public void setSelectedDateIndex(Integer p_SelectedDateIndex) {
        // The index is passed through as an Integer, so null reaches the composite unchanged.
        m_DataComposite.setSelectedDateIndex(p_SelectedDateIndex);
    }

    /**
     * Sets the data set variable name that is presented to users in the banner.
     *
     * @param p_VariableName
     */
    @Override
    public void setVariableName(String p_VariableName) {
        m_DataComposite.setVariableName(p_VariableName);
    }

    /**
     * Sets the data set variable name tool tip that is presented to users when the mouse hovers
     * over the file name label.
     *
     * @param p_Text
     */
    @Override
    public void setVariableNameToolTip(String p_Text) {
        m_DataComposite.setVariableNameToolTip(p_Text);
    }

    /**
     * Sets the view that we wish to sync with this view part.
     *
     * @param p_Channel
     */
    @Override
    public void setViewSyncChannel(SyncChannel p_Channel) {

        // Both actions are fetched up front so that each case sets both buttons. This keeps at
        // most one of A and B checked.
        Action syncChannelA = getActionButton(ActionButtonType.SYNC_CHANNEL_A);
        Action syncChannelB = getActionButton(ActionButtonType.SYNC_CHANNEL_B);

        // A null channel throws a NullPointerException in the switch. Any constant not listed
        // leaves both buttons as they were.
        switch (p_Channel) {
        case CHANNEL_A:
            syncChannelA.setChecked(true);
            syncChannelB.setChecked(false);
            break;
        case CHANNEL_B:
            syncChannelA.setChecked(false);
            syncChannelB.setChecked(true);
            break;
        case NO_CHANNEL:
            syncChannelA.setChecked(false);
            syncChannelB.setChecked(false);
            break;
        }
    }

    /**
     * Sets the view sync channel change actions enabled or disabled.
     * 
     * @param p_Enabled
     */
    @Override
    public void setViewSyncChannelChangeActionsEnabled(boolean p_Enabled) {
        // Both channel buttons always share one enabled state.
        getActionButton(ActionButtonType.SYNC_CHANNEL_A).setEnabled(p_Enabled);
        getActionButton(ActionButtonType.SYNC_CHANNEL_B).setEnabled(p_Enabled);
    }

    /**
     * Sets the title of the view part once it has loaded the data source.
     *
     * @param p_Title
     */
    @Override
    public void setViewTitle(String p_Title) {
        // The title goes to setPartName, which sets the name shown for the part.
        setPartName(p_Title);
    }

    @Override
    public void setVisible(Boolean p_IsVisible) {}

    /**
     * Prompts a dialog window used to prompt the user a file path.
     *
     * @param p_Title
     * @param p_Style
     * @param p_FilterNames
     * @param p_FilterExtensions
     * @param p_FilterPath
     * @return
     */
    @Override
    public String showFilePrompt(String p_Title, int p_Style,
            ImmutableList<String> p_FilterNames, ImmutableList<String> p_FilterExtensions,
            String p_FilterPath) {
        // Converts both lists to arrays and delegates to the array-taking overload. The filter
        // names and extensions keep their list order.
        return showFilePrompt(p_Title, p_Style,
                p_FilterNames.toArray(new String[0]),
                p_FilterExtensions.toArray(new String[0]),
                p_FilterPath);
    }

    /*
     * (non-Javadoc)
     * @see gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart#showIdentifyObjectTypeDialog(List, String)
     */
    @Override
    public void showIdentifyObjectTypeDialog(List<GeometryType> p_AvailableTypes, String p_DefaultName) {
        // The shell is fetched before the empty check, even though it is only used when the dialog
        // opens.
        final Shell parent = ViewUtil.getShell();

        // An empty type list fires no event at all.
        if (p_AvailableTypes.isEmpty()) {
            return;
        }

        // When the only available type is POINT, no dialog opens and POINT is reported as selected
        // directly.
        if (p_AvailableTypes.size() == 1
                && p_AvailableTypes.get(0).equals(GeometryType.POINT)) {
            firePropertyChange(DataViewEvent.IDENTIFY_OBJECT_TYPE_SELECTED,
                    new IdentifyObjectTypeDialogResult(GeometryType.POINT));
        } else {
            IdentifyObjectTypeDialog dialog =
                    new IdentifyObjectTypeDialog(parent, p_AvailableTypes, p_DefaultName);

            // Both a cancel and an absent result fire IDENTIFY_MODE_ENABLED with false instead of
            // a selection event.
            if (dialog.open() == Window.CANCEL
                    || dialog.getResult().isPresent() == false) {
                firePropertyChange(DataViewEvent.IDENTIFY_MODE_ENABLED, false);
            } else {
                IdentifyObjectTypeDialogResult result = dialog
                        .getResult()
                        .get();
                firePropertyChange(DataViewEvent.IDENTIFY_OBJECT_TYPE_SELECTED, result);
            }
        }
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);

        // The id is added only once it is known. The output looks like "SomeView{id=2}@123456",
        // with the hash code appended.
        if (m_SectionID != null) {
            toStringHelper.add("id", m_SectionID);
        }

        return toStringHelper.toString() + "@" + hashCode();
    }

    /**
     * Does nothing by default; subclasses override it to drop their own registrations.
     */
    @Override
    public void unregisterFromListeners() {
    // Default implementation does nothing.
    }
}
