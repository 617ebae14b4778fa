/*
 * Runs a modal dialog where the user sets, for each of eight globe sections, a spatial sync
 * channel (A, B or none), date sync on or off, and animation on or off. Callers store each
 * section's starting values through the setters, and createDialogArea builds two tab pages of four
 * sections each. initSelections then copies those values into checkboxes and disables any control
 * whose value is empty. When OK is pressed, the checkbox states are read back into the same
 * SectionControls fields, which the getters return. All of this state lives in m_SectionControls,
 * indexed by section ID.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import gov.pelvovio.everview.dataviewer.util.Images;
import gov.pelvovio.everview.dataviewer.views.interfaces.ISynchronizationTypesView;
import gov.pelvovio.everview.internal.constants.HelpTopic;
import gov.pelvovio.everview.internal.preferences.PrefPage;
import gov.pelvovio.jem.everview.dataviewer.util.classes.DateSyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FeaturedDataMode;
import gov.pelvovio.jem.everview.dataviewer.util.classes.SyncChannel;

import java.util.List;
import java.util.Optional;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class SynchronizationTypesDialog extends AbstractJFaceDialog implements
        ISynchronizationTypesView {
    /**
     * Holds one section's stored values and its widgets; an empty Optional means the setting does
     * not apply, so its controls are shown disabled. The widget fields stay null until
     * createDialogArea builds them.
     */
    private static class SectionControls {

        Optional<FeaturedDataMode> animationMode;
        Button animationSyncButton;
        Label  animationSyncIconLabel;
        Label  animationSyncLabel;
        Composite composite;
        Button dateSyncButton;
        Optional<DateSyncChannel> dateSyncChannel;
        Label  dateSyncIconLabel;
        Label  dateSyncLabel;
        /**
         * Always equals this entry's index in m_SectionControls, because the constructor adds
         * sections in order 0..7; the _get helpers, okPressed and the getters rely on that match.
         */
        int sectionID;
        Optional<SyncChannel> viewSyncChannel;
        Button viewSyncChannelAButton;
        Button viewSyncChannelBButton;
        Label  viewSyncIconLabel;
        Label  viewSyncLabel;

        /**
         * All three values start empty, so a section that no setter touches has every control
         * disabled and returns empty from every getter.
         */
        private SectionControls(int p_SectionID) {
            sectionID = p_SectionID;
            animationMode = Optional.empty();
            dateSyncChannel = Optional.empty();
            viewSyncChannel = Optional.empty();
        }
    }

    /**
     * Asks the workbench help system to show the resource at the topic's path; it is static and
     * needs no dialog instance.
     */
    static void displayHelp(final HelpTopic p_HelpTopic) {
        PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(p_HelpTopic.getPath());
    }

    /**
     * These images are created once, when the class loads, and every instance of the dialog shares
     * them.
     */
    private static final Image    ANIMATIONSYNC_IMAGE = Images.ANIMATION.createImage();
    private static final Image    DATESYNC_IMAGE      = Images.DATESYNC.createImage();
    private static final Image    HELP_IMAGE          = Images.HELP.createImage();
    private static final Image    PREFERENCES_IMAGE   = Images.PREFERENCES.createImage();

    private static final Image    VIEWSYNC_IMAGE      = Images.LOCKED.createImage();

    /**
     * This label and the other m_*HelpLabel fields are set in createDialogArea; the shared mouse
     * listener tells which one was clicked by comparing the event source with them.
     */
    private Label                 m_AnimationSyncHelpLabel;

    private Composite             m_Container;

    private Label                 m_DateSyncHelpLabel;

    private Label                 m_DateSyncPreferencesLabel;

    /**
     * Holds exactly eight entries, one per globe section, in section ID order.
     */
    private final List<SectionControls> m_SectionControls;

    private final String          m_Title;
    private Label                 m_ViewSyncHelpLabel;

    public SynchronizationTypesDialog(final Shell p_Parent) {
        super(p_Parent);
        m_Title = "Manage Synchronization";
        this.setBlockOnOpen(true);
        m_SectionControls = Lists.newArrayList();
        SectionControls controls;
        // Eight sections split across tab pages of four (see createDialogArea), which gives two
        // pages.
        for (int i = 0; i < 8; i++) {
            /* Initialize section controls with section IDs. */
            controls = new SectionControls(i);
            m_SectionControls.add(controls);
        }
    }

    /**
     * A disabled checkbox means the section came in with no mode, so the result stays empty. A
     * checked box gives ANIMATE and an unchecked one gives NAVIGATE. So a section shown as
     * IDENTIFY (unchecked) comes back as NAVIGATE after OK.
     */
    private Optional<FeaturedDataMode> _getAnimationMode(final int p_SectionID) {
        final Button m_AnimationSyncButton =
                m_SectionControls.get(p_SectionID).animationSyncButton;
        if (!m_AnimationSyncButton.isEnabled()) {
            return Optional.empty();
        }
        if (m_AnimationSyncButton.getSelection()) {
            return Optional.of(FeaturedDataMode.ANIMATE);
        }
        return Optional.of(FeaturedDataMode.NAVIGATE);
    }

    /**
     * Only two outcomes are possible when enabled: checked gives CHANNEL_A, unchecked gives
     * NO_CHANNEL.
     */
    private Optional<DateSyncChannel> _getDateSyncChannel(final int p_SectionID) {
        final Button m_DateSyncButton =
                m_SectionControls.get(p_SectionID).dateSyncButton;
        if (!m_DateSyncButton.isEnabled()) {
            return Optional.empty();
        }
        if (m_DateSyncButton.getSelection()) {
            return Optional.of(DateSyncChannel.CHANNEL_A);
        }
        return Optional.of(DateSyncChannel.NO_CHANNEL);
    }

    /**
     * initSelections enables or disables A and B together, so both disabled means the section had
     * no value and the result stays empty. A is tested first; the selection listener keeps A and B
     * from both being checked, so the order only matters if that rule were broken.
     */
    private Optional<SyncChannel> _getViewSyncChannel(final int p_SectionID) {
        final Button m_ViewSyncChannelAButton =
                m_SectionControls.get(p_SectionID).viewSyncChannelAButton;
        final Button m_ViewSyncChannelBButton =
                m_SectionControls.get(p_SectionID).viewSyncChannelBButton;
        if (!m_ViewSyncChannelAButton.isEnabled() && !m_ViewSyncChannelBButton.isEnabled()) {
            return Optional.empty();
        }
        if (m_ViewSyncChannelAButton.getSelection()) {
            return Optional.of(SyncChannel.CHANNEL_A);
        }
        else if (m_ViewSyncChannelBButton.getSelection()) {
            return Optional.of(SyncChannel.CHANNEL_B);
        }
        return Optional.of(SyncChannel.NO_CHANNEL);
    }

    /**
     * Needs every label and checkbox to exist already, so it must run after the widgets are built
     * in createDialogArea; called earlier, the fields would still be null.
     */
    private void addListeners() {
        // One listener serves all four clickable icons and picks its action by comparing the event
        // source with each label.
        final MouseListener helpMouseListener = new MouseAdapter() {
            @Override
            public void mouseDown(final MouseEvent p_Event) {
                final Object s = p_Event.getSource();
                if (Objects.equal(s, m_ViewSyncHelpLabel)) {
                    displayHelp(HelpTopic.VIEW_SYNCHRONIZATION);
                }
                else if (Objects.equal(s, m_DateSyncHelpLabel)) {
                    displayHelp(HelpTopic.DATE_SYNCHRONIZATION);
                }
                else if (Objects.equal(s, m_AnimationSyncHelpLabel)) {
                    displayHelp(HelpTopic.ANIMATION_CONTROLS);
                }
                else if (Objects.equal(s, m_DateSyncPreferencesLabel)) {
                    // Opens the preference dialog on the PrefPage.MAIN page with no parent shell,
                    // reached from the preferences icon next to Date Sync.
                    final PreferenceDialog dialog =
                            PreferencesUtil.createPreferenceDialogOn(null,
                                    PrefPage.MAIN.getID(), null, null);
                    dialog.open();
                }
            }
        };
        m_ViewSyncHelpLabel.addMouseListener(helpMouseListener);
        m_DateSyncHelpLabel.addMouseListener(helpMouseListener);
        m_AnimationSyncHelpLabel.addMouseListener(helpMouseListener);
        m_DateSyncPreferencesLabel.addMouseListener(helpMouseListener);
        // Makes the A and B checkboxes exclusive like radio buttons while still allowing both to
        // be unchecked. A box is cleared only when the other one becomes checked. Example: with A
        // checked, checking B clears A; unchecking B afterwards changes nothing, leaving both
        // clear, which reads back as NO_CHANNEL.
        final SelectionListener viewSyncChannelButtonListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent p_Event) {
                final Object s = p_Event.getSource();
                Button m_ViewSyncChannelAButton;
                Button m_ViewSyncChannelBButton;
                // Scans every section to find the one that owns the clicked button, so a click
                // never affects another section's boxes.
                for (final SectionControls c : m_SectionControls) {
                    m_ViewSyncChannelAButton = c.viewSyncChannelAButton;
                    m_ViewSyncChannelBButton = c.viewSyncChannelBButton;
                    if (Objects.equal(s, m_ViewSyncChannelAButton)) {
                        if (m_ViewSyncChannelAButton.getSelection()) {
                            m_ViewSyncChannelBButton.setSelection(false);
                        }
                    }
                    else if (Objects.equal(s, m_ViewSyncChannelBButton)) {
                        if (m_ViewSyncChannelBButton.getSelection()) {
                            m_ViewSyncChannelAButton.setSelection(false);
                        }
                    }
                }
            }
        };
        // Every A and B checkbox across all eight sections shares the same listener instance.
        for (final SectionControls c : m_SectionControls) {
            final Button m_ViewSyncChannelAButton = c.viewSyncChannelAButton;
            final Button m_ViewSyncChannelBButton = c.viewSyncChannelBButton;
            m_ViewSyncChannelAButton.addSelectionListener(viewSyncChannelButtonListener);
            m_ViewSyncChannelBButton.addSelectionListener(viewSyncChannelButtonListener);
        }
    }

    @Override
    protected Dialog createDialog(final Shell p_Parent) {
        // An anonymous subclass whose overrides read and write the outer dialog's fields, so the
        // widgets and stored values are shared between the two objects.
        return new TitleAreaDialog(p_Parent) {
            private Composite m_HelpComposite;

            @Override
            protected void configureShell(final Shell p_NewShell) {
                super.configureShell(p_NewShell);
                p_NewShell.setText(m_Title);
            }

            /**
             * <p>
             * Contributes only an OK button to the button bar.
             * </p>
             */
            @Override
            protected void createButtonsForButtonBar(final Composite p_ParentComposite) {
                this.createButton(p_ParentComposite, IDialogConstants.OK_ID,
                        IDialogConstants.OK_LABEL, true);
            }

            // Packs the shell to its preferred size after the contents exist, then centres it on
            // the parent. Example: a parent at x=100 that is 1000 wide and a shell 400 wide give x
            // = 100 + 500 - 200 = 400.
            @Override
            protected Control createContents(final Composite p_ParentComposite) {
                final Control createContentsControl =
                        super.createContents(p_ParentComposite);
                final Shell shell = super.getShell();
                shell.pack();
                shell.setLocation(
                        getParent().getLocation().x +
                                getParent().getSize().x / 2 - shell.getSize().x / 2,
                        getParent().getLocation().y +
                                getParent().getSize().y / 2 - shell.getSize().y / 2);
                return createContentsControl;
            }

            // The order matters: all widgets are built first, then addListeners attaches handlers
            // to them, then initSelections loads the stored values. The method returns m_Container
            // as the dialog area.
            @Override
            protected Control createDialogArea(final Composite p_ParentComposite) {
                setTitle(m_Title);
                setMessage(String.format("Manage synchronization options for open globe sections."));
                final Composite composite = (Composite) super.createDialogArea(p_ParentComposite);

                m_Container = new Composite(composite, SWT.NONE);
                GridLayout layout = new GridLayout(1, false);
                m_Container.setLayout(layout);

                final CTabFolder tabFolder = new CTabFolder(m_Container, SWT.TOP | SWT.BORDER);
                tabFolder.setSimple(false);
                tabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

                CTabItem pageTabItem = null;
                Composite pageComposite = null;

                // Sections fill pages in ID order; pageComposite is never null here because
                // section 0 comes first and always opens a page.
                for (final SectionControls c : m_SectionControls) {
                    // A new tab starts every fourth section. IDs 0..3 go on "Page #1" and 4..7 on
                    // "Page #2" (4 / 4 + 1 = 2), and the two-column grid lays each page out as 2
                    // by 2.
                    if (c.sectionID % 4 == 0) {
                        pageTabItem = new CTabItem(tabFolder, SWT.NONE);
                        pageTabItem.setText(String.format("Page #%s", (c.sectionID / 4) + 1));
                        pageComposite = new Composite(tabFolder, SWT.NONE);
                        pageTabItem.setControl(pageComposite);
                        pageComposite.setLayout(new GridLayout(2, true));
                        pageComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
                    }

                    final Group sectionGroup = new Group(pageComposite, SWT.NONE);
                    sectionGroup.setText(String.format("Section #%s", c.sectionID + 1));
                    layout = new GridLayout(2, false);
                    layout.marginWidth = 0;
                    layout.marginHeight = 0;
                    layout.horizontalSpacing = 0;
                    layout.verticalSpacing = 0;
                    sectionGroup.setLayout(layout);
                    sectionGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

                    c.composite = new Composite(sectionGroup, SWT.NONE);
                    // Four columns give each row a label, one or two checkboxes and an icon. The
                    // spatial row uses A and B, while the date and animation rows put a spacer
                    // label in B's column to keep the icons aligned.
                    final GridLayout labelsLayout = new GridLayout(4, false);
                    // Moves the default horizontal margin to the left side only, so the right edge
                    // sits flush against the group.
                    labelsLayout.marginLeft = labelsLayout.marginWidth;
                    labelsLayout.marginWidth = 0;
                    c.composite.setLayout(labelsLayout);
                    c.composite.setLayoutData(new GridData(SWT.RIGHT, GridData.FILL, false, true, 1, 1));

                    c.viewSyncLabel = new Label(c.composite, SWT.NONE);
                    c.viewSyncLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true, 1, 1));
                    c.viewSyncLabel.setText("Spatial Sync:");

                    c.viewSyncChannelAButton = new Button(c.composite, SWT.CHECK);
                    c.viewSyncChannelAButton
                            .setToolTipText("Checked: enable spatial synchronization on channel A for this globe section. Unchecked: do not synchronize to channel A.");
                    c.viewSyncChannelAButton.setLayoutData(new GridData(
                            GridData.FILL, SWT.CENTER, false, true, 1, 1));
                    c.viewSyncChannelAButton.setText("A");

                    c.viewSyncChannelBButton = new Button(c.composite, SWT.CHECK);
                    c.viewSyncChannelBButton
                            .setToolTipText("Checked: enable spatial synchronization on channel B for this globe section. Unchecked: do not synchronize to channel B.");
                    c.viewSyncChannelBButton.setLayoutData(new GridData(
                            GridData.FILL, SWT.CENTER, false, true, 1, 1));
                    c.viewSyncChannelBButton.setText("B");

                    c.viewSyncIconLabel = new Label(c.composite, SWT.NONE);
                    c.viewSyncIconLabel.setImage(VIEWSYNC_IMAGE);

                    c.dateSyncLabel = new Label(c.composite, SWT.NONE);
                    c.dateSyncLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true, 1, 1));
                    c.dateSyncLabel.setText("Date Sync:");

                    c.dateSyncButton = new Button(c.composite, SWT.CHECK);
                    c.dateSyncButton
                            .setToolTipText("Checked: enable date synchronization for this globe section. Unchecked: do not date synchronize this globe section.");
                    c.dateSyncButton.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, true, 1, 1));
                    c.dateSyncButton.setText("Enable");

                    /* Spacer */
                    new Label(c.composite, SWT.NONE);

                    c.dateSyncIconLabel = new Label(c.composite, SWT.NONE);
                    c.dateSyncIconLabel.setImage(DATESYNC_IMAGE);

                    c.animationSyncLabel = new Label(c.composite, SWT.NONE);
                    c.animationSyncLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true, 1, 1));
                    c.animationSyncLabel.setText("Animation Sync:");

                    c.animationSyncButton = new Button(c.composite, SWT.CHECK);
                    c.animationSyncButton
                            .setToolTipText("Checked: enable animation synchronization for this globe section. Unchecked: do not animate this globe section.");
                    c.animationSyncButton.setLayoutData(new GridData(
                            GridData.FILL, SWT.CENTER, false, true, 1, 1));
                    c.animationSyncButton.setText("Enable");

                    /* Spacer */
                    new Label(c.composite, SWT.NONE);

                    c.animationSyncIconLabel = new Label(c.composite, SWT.NONE);
                    c.animationSyncIconLabel.setImage(ANIMATIONSYNC_IMAGE);
                }

                // A single row of help links sits below the tab folder, inside the same container.
                m_HelpComposite = new Composite(m_Container, SWT.NONE);
                // Ten columns match the ten labels added below, which sit on one row: the caption,
                // three link texts with their icons, two separators and the preferences icon.
                layout = new GridLayout(10, false);
                layout.marginHeight = 0;
                layout.verticalSpacing = 0;
                m_HelpComposite.setLayout(layout);
                m_HelpComposite.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
                final Label helpLabel = new Label(m_HelpComposite, SWT.NONE);
                helpLabel.setText("Help: ");
                final Label viewSyncHelpLink = new Label(m_HelpComposite, SWT.NONE);
                viewSyncHelpLink
                        .setText("Spatial Sync");
                m_ViewSyncHelpLabel = new Label(m_HelpComposite, SWT.NONE);
                m_ViewSyncHelpLabel.setImage(HELP_IMAGE);
                m_ViewSyncHelpLabel.setToolTipText("Show help for spatial synchronization.");
                final Label sep1 = new Label(m_HelpComposite, SWT.NONE);
                sep1.setText("|");
                final Label dateSyncHelpLink = new Label(m_HelpComposite, SWT.NONE);
                dateSyncHelpLink
                        .setText("Date Sync");
                // This preferences icon sits before the Date Sync help icon; the shared mouse
                // listener opens the preference dialog when it is clicked.
                m_DateSyncPreferencesLabel = new Label(m_HelpComposite, SWT.NONE);
                m_DateSyncPreferencesLabel.setImage(PREFERENCES_IMAGE);
                m_DateSyncHelpLabel = new Label(m_HelpComposite, SWT.NONE);
                m_DateSyncHelpLabel.setImage(HELP_IMAGE);
                m_DateSyncHelpLabel.setToolTipText("Show help for date synchronization.");
                final Label sep2 = new Label(m_HelpComposite, SWT.NONE);
                sep2.setText("|");
                final Label animationSyncHelpLink = new Label(m_HelpComposite, SWT.NONE);
                animationSyncHelpLink
                        .setText("Animation Sync");
                m_AnimationSyncHelpLabel = new Label(m_HelpComposite, SWT.NONE);
                m_AnimationSyncHelpLabel.setImage(HELP_IMAGE);
                m_AnimationSyncHelpLabel
                        .setToolTipText("Show help for animation mode synchronization.");

                // initSelections runs only here, once, so setter calls made after the contents are
                // created never reach the checkboxes.
                addListeners();
                initSelections();

                return m_Container;
            }

            // Calls the base class to create its help control, then disables and hides it, so the
            // dialog shows no built-in help button.
            @Override
            protected Control createHelpControl(final Composite p_ParentComposite) {
                final Control helpControl = super.createHelpControl(p_ParentComposite);
                helpControl.setEnabled(false);
                helpControl.setVisible(false);
                helpControl.setToolTipText("Launch help");
                helpControl.addMouseListener(getMouseDownListener());
                return helpControl;
            }

            // Requests an 800 by 600 starting size from JFace.
            @Override
            protected Point getInitialSize() {
                return new Point(800, 600);
            }

            // The widget states are copied into the section fields before super.okPressed closes
            // the dialog, because the checkboxes cannot be read once the dialog is closed. If the
            // dialog closes any other way, the values stay as the setters left them.
            @Override
            protected void okPressed() {
                for (final SectionControls c : m_SectionControls) {
                    c.viewSyncChannel = _getViewSyncChannel(c.sectionID);
                    c.dateSyncChannel = _getDateSyncChannel(c.sectionID);
                    c.animationMode = _getAnimationMode(c.sectionID);
                }
                super.okPressed();
            }
        };
    }

    /**
     * Before OK this returns the value last given to setAnimationMode (or empty); after OK it
     * returns what okPressed read from the checkbox. An ID outside 0..7 throws
     * IndexOutOfBoundsException.
     */
    @Override
    public Optional<FeaturedDataMode> getAnimationMode(final int p_SectionID) {
        return m_SectionControls.get(p_SectionID).animationMode;
    }

    @Override
    public Optional<DateSyncChannel> getDateSyncChannel(final int p_SectionID) {
        return m_SectionControls.get(p_SectionID).dateSyncChannel;
    }

    @Override
    public Optional<SyncChannel> getViewSyncChannel(final int p_SectionID) {
        return m_SectionControls.get(p_SectionID).viewSyncChannel;
    }

    /**
     * Fresh checkboxes start unchecked, so only values that need a check mark are set here.
     * NO_CHANNEL and the default cases leave the box as it is, and an empty value disables the
     * control so that reading it back gives empty.
     */
    private void initSelections() {
        for (final SectionControls c : m_SectionControls) {

            if (c.viewSyncChannel.isPresent()) {
                // For the spatial row, CHANNEL_A checks A and CHANNEL_B checks B; any other
                // channel leaves both unchecked but still enabled.
                switch (c.viewSyncChannel.get()) {
                case CHANNEL_A:
                    c.viewSyncChannelAButton.setSelection(true);
                    break;
                case CHANNEL_B:
                    c.viewSyncChannelBButton.setSelection(true);
                    break;
                default:
                    break;
                }
            }
            else {
                c.viewSyncChannelAButton.setEnabled(false);
                c.viewSyncChannelBButton.setEnabled(false);
            }

            if (c.dateSyncChannel.isPresent()) {
                // Only CHANNEL_A checks the date box; every other channel leaves it unchecked but
                // enabled.
                switch (c.dateSyncChannel.get()) {
                case CHANNEL_A:
                    c.dateSyncButton.setSelection(true);
                    break;
                default:
                    break;
                }
            }
            else {
                c.dateSyncButton.setEnabled(false);
            }

            if (c.animationMode.isPresent()) {
                // Only ANIMATE checks the box; IDENTIFY and NAVIGATE both show it unchecked and
                // enabled.
                switch (c.animationMode.get()) {
                case ANIMATE:
                    c.animationSyncButton.setSelection(true);
                    break;
                case IDENTIFY:
                    c.animationSyncButton.setSelection(false);
                    break;
                case NAVIGATE:
                    c.animationSyncButton.setSelection(false);
                    break;
                default:
                    break;
                }
            }
            else {
                c.animationSyncButton.setEnabled(false);
            }
        }
    }

    /**
     * A null Optional is rejected with NullPointerException, but Optional.empty() is accepted and
     * later disables the control. Returns this so calls can be chained, and it only affects the
     * checkboxes if called before the dialog contents are created.
     */
    @Override
    public ISynchronizationTypesView setAnimationMode(
            final int p_SectionID,
            final Optional<FeaturedDataMode> p_Mode) {
        m_SectionControls.get(p_SectionID).animationMode = Preconditions.checkNotNull(p_Mode,
                "argument cannot be null.");
        return this;
    }

    /**
     * A null Optional is rejected, and an ID outside 0..7 fails with IndexOutOfBoundsException
     * from the list. Returns this so calls can be chained.
     */
    @Override
    public ISynchronizationTypesView setDateSyncChannel(
            final int p_SectionID,
            final Optional<DateSyncChannel> p_Channel) {
        m_SectionControls.get(p_SectionID).dateSyncChannel = Preconditions.checkNotNull(p_Channel,
                "argument cannot be null.");
        return this;
    }

    /**
     * Works like the other setters: call it before the contents are built so the A and B
     * checkboxes reflect the value; empty disables both of them.
     */
    @Override
    public ISynchronizationTypesView setViewSyncChannel(
            final int p_SectionID,
            final Optional<SyncChannel> p_Channel) {
        m_SectionControls.get(p_SectionID).viewSyncChannel = Preconditions.checkNotNull(p_Channel,
                "argument cannot be null.");
        return this;
    }
}
