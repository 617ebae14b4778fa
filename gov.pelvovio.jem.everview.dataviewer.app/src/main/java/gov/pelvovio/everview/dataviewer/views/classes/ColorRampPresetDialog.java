/*
 * Builds a modal SWT dialog that embeds a color ramp palette editor, adds an integer field for the
 * number of color classes with two preset buttons, and places OK and Cancel buttons below. open()
 * calls createView(), which builds the widgets, fits and centers the shell over its parent, and
 * then wires the listeners. Most getters and setters pass straight through to the embedded editor.
 * Every widget and the verify listener are created inside createView(), so the setters and getters
 * work only after open() or createView() has run.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import gov.pelvovio.everview.dataviewer.eventproperty.DataLoaderViewEvent;
import gov.pelvovio.everview.dataviewer.views.controls.ColorRampPaletteEditor;
import gov.pelvovio.everview.dataviewer.views.interfaces.IColorRampPaletteEditor;
import gov.pelvovio.everview.dataviewer.views.interfaces.IColorRampPresetDialog;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.colorramp.Palette;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ViewUtil;
import gov.pelvovio.jem.internal.view.interfaces.IView;
import gov.pelvovio.jem.internal.view.util.classes.NumberVerifyListener;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * <p>
 * Subclass of AbstractDialog that implements
 * {@link gov.pelvovio.everview.dataviewer.views.interfaces.IColorRampPresetDialog}.
 * View for the Preset Color Ramp dialog form.
 * </p>
 *
 *
 */
public class ColorRampPresetDialog extends AbstractDialog<Object>
        implements IColorRampPresetDialog {

    /**
     * Preset buttons that only write a fixed class count into the text field; they keep no state
     * of their own.
     */
    private Button m_10pcIntervalsButton;
    private Button m_25pcIntervalsButton;
    private Composite m_ButtonsComposite;
    private Button m_CancelButton;
    /**
     * Created in createView(); every range and palette accessor below passes through to it.
     */
    private IColorRampPaletteEditor m_ColorRampPaletteEditor;
    private Label m_NumberOfColorClassesLabel;
    /**
     * Kept as a field so setNumberOfColorClassesRange can change its bounds after the dialog is
     * built.
     */
    private NumberVerifyListener m_NumberOfColorClassesListener;
    private Composite m_NumberOfColorClassesPresetComposite;
    private Text m_NumberOfColorClassesText;
    private Button m_OkButton;

    /**
     * Constructor.
     */
    public ColorRampPresetDialog() {
        // Application-modal with the standard title bar and border, parented on the shell returned
        // by ViewUtil.getShell().
        super(
            ViewUtil.getShell(),
            SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
    }

    /**
     * Workflow method for adding listeners to various display elements.
     */
    private void addListeners() {
        // Starts with bounds of 1 to Integer.MAX_VALUE in integer style; SWT sends each proposed
        // edit of the field to this listener before it is applied, and the listener can refuse it.
        m_NumberOfColorClassesListener = new NumberVerifyListener(
            Integer.valueOf(1),
            Integer.valueOf(Integer.MAX_VALUE),
            NumberVerifyListener.NumberStyle.INTEGER);
        m_NumberOfColorClassesText.addListener(
            SWT.Verify,
            m_NumberOfColorClassesListener);

        // One listener serves both preset buttons and tells them apart by the event source. The
        // 25% button yields 4 classes (100 / 25) and the 10% button yields 10 (100 / 10).
        SelectionListener presetIntertvalsListener = new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent p_Event) {
                Object s = p_Event.getSource();
                if (s.equals(m_25pcIntervalsButton)) {
                    m_NumberOfColorClassesText.setText("4");
                } else if (s.equals(m_10pcIntervalsButton)) {
                    m_NumberOfColorClassesText.setText("10");
                }
            }
        };
        m_25pcIntervalsButton.addSelectionListener(presetIntertvalsListener);
        m_10pcIntervalsButton.addSelectionListener(presetIntertvalsListener);
        m_CancelButton.addSelectionListener(getSelectionListener());
        // Both buttons share the base class selection listener, so this data entry is what
        // distinguishes an OK click from a Cancel click.
        m_CancelButton.setData(
            "PROPERTY_NAME",
            DataLoaderViewEvent.CANCEL_CLICKED);
        m_OkButton.addSelectionListener(getSelectionListener());
        m_OkButton.setData(
            "PROPERTY_NAME",
            DataLoaderViewEvent.OK_CLICKED);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public IView createView() {
        // A new shell is made on each call, and every widget field is reassigned, so calling this
        // twice replaces the previous widgets.
        setShell(new Shell(getParent(), getShellStyle()));
        // The pack() call before centering later sets the shell to its preferred size, which
        // replaces this size.
        getShell().setSize(1024, 768);
        getShell().setLayout(new GridLayout(2, false));
        getShell().setText("Preset Color Ramp");

        // The editor composite spans both shell columns; the label and the preset row below are
        // added into it, so they follow that composite's layout.
        m_ColorRampPaletteEditor = new ColorRampPaletteEditor(getShell(), 0);
        Composite colorRampPaletteEditorComposite = m_ColorRampPaletteEditor
            .getColorRampEditorComposite();
        colorRampPaletteEditorComposite.setLayoutData(
            new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));

        m_NumberOfColorClassesLabel = new Label(
            colorRampPaletteEditorComposite,
            0);
        m_NumberOfColorClassesLabel
            .setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        m_NumberOfColorClassesLabel.setText("# Intervals");

        m_NumberOfColorClassesPresetComposite = new Composite(
            colorRampPaletteEditorComposite,
            0);
        // Three columns hold the text field and the two preset buttons in one row; zero margins
        // keep that row aligned with the editor's other rows.
        GridLayout gl_m_NumberOfColorClassesPresetComposite = new GridLayout(
            3,
            false);
        gl_m_NumberOfColorClassesPresetComposite.marginHeight = 0;
        gl_m_NumberOfColorClassesPresetComposite.marginWidth = 0;
        m_NumberOfColorClassesPresetComposite
            .setLayout(gl_m_NumberOfColorClassesPresetComposite);

        m_NumberOfColorClassesText = new Text(
            m_NumberOfColorClassesPresetComposite,
            SWT.BORDER | SWT.CENTER);
        m_NumberOfColorClassesText
            .setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));

        m_25pcIntervalsButton = new Button(m_NumberOfColorClassesPresetComposite, 0);
        m_25pcIntervalsButton.setText("25%");
        gov.pelvovio.jem.internal.view.util.classes.ViewUtil.setButtonLayoutData(m_25pcIntervalsButton);

        m_10pcIntervalsButton = new Button(m_NumberOfColorClassesPresetComposite, 0);
        m_10pcIntervalsButton.setText("10%");
        gov.pelvovio.jem.internal.view.util.classes.ViewUtil.setButtonLayoutData(m_10pcIntervalsButton);

        // The button row spans both columns and is right-aligned.
        m_ButtonsComposite = new Composite(getShell(), 0);
        GridLayout gl_m_ButtonsComposite = new GridLayout(2, false);
        gl_m_ButtonsComposite.marginWidth = 0;
        gl_m_ButtonsComposite.marginHeight = 0;
        m_ButtonsComposite.setLayout(gl_m_ButtonsComposite);
        m_ButtonsComposite
            .setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1));

        m_CancelButton = new Button(m_ButtonsComposite, 0);
        m_CancelButton.setText("&Cancel");

        m_OkButton = new Button(m_ButtonsComposite, 0);
        m_OkButton.setText("&OK");
        gov.pelvovio.jem.internal.view.util.classes.ViewUtil.setButtonLayoutData(m_CancelButton);
        gov.pelvovio.jem.internal.view.util.classes.ViewUtil.setButtonLayoutData(m_OkButton);

        // Center over the parent shell
        getShell().pack();
        // Must follow pack() because it uses the packed size. Example: a parent at x=100 with
        // width 800 and a packed width of 400 gives x = 100 + 400 - 200 = 300.
        getShell().setLocation(
            getParent().getLocation().x + getParent().getSize().x / 2
                - getShell().getSize().x / 2,
            getParent().getLocation().y + getParent().getSize().y / 2
                - getShell().getSize().y / 2);

        // Runs last because addListeners dereferences the text field and buttons created above.
        addListeners();
        // Pressing Enter in the dialog selects OK.
        getShell().setDefaultButton(m_OkButton);
        return this;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public Composite getColorRampEditorComposite() {
        // Returns the composite that also holds the class count label and the preset row.
        return m_ColorRampPaletteEditor.getColorRampEditorComposite();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public Optional<Double> getColorRampRangeMax() {
        return m_ColorRampPaletteEditor.getColorRampRangeMax();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public Optional<Double> getColorRampRangeMin() {
        return m_ColorRampPaletteEditor.getColorRampRangeMin();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public Range<Double> getColorRampRangeMinMax() {
        // Min and max are both held by the editor; this dialog keeps no copy.
        return m_ColorRampPaletteEditor.getColorRampRangeMinMax();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public Integer getNumberOfColorClasses() {
        try {
            // Text the verify listener lets through can still fail here, for example an empty
            // field. Any NumberFormatException falls back to the COLOR_RAMP_PRESET_COLORS
            // preference and logs the rejected text.
            return Integer.parseInt(m_NumberOfColorClassesText.getText());
        } catch (NumberFormatException e) {
            Integer alt = Pref.COLOR_RAMP_PRESET_COLORS.getInteger();
            log.warn(
                MoreObjects.toStringHelper(
                    "Unable to parse input string to integer. Using default. ")
                    .add("inputString", m_NumberOfColorClassesText.getText())
                    .add("default", alt)
                    .toString());
            return alt;
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public Palette getPalette() {
        // The current palette comes from the embedded editor; this dialog stores none itself.
        return m_ColorRampPaletteEditor.getPalette();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public Object open() {
        // Does not run an event loop, so it returns as soon as the shell is shown; results reach
        // callers through the OK and Cancel selection events.
        createView();
        getShell().open();
        // Lays out the shell again once it is visible.
        getShell().layout();
        return null;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setColorRampRangeMax(Optional<Double> p_MaxValue) {
        // The optional is passed on as given; an empty value is left for the editor to handle.
        m_ColorRampPaletteEditor.setColorRampRangeMax(p_MaxValue);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setColorRampRangeMin(Optional<Double> p_MinValue) {
        m_ColorRampPaletteEditor.setColorRampRangeMin(p_MinValue);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setNumberOfColorClasses(Integer p_NumberOfClasses) {
        // Requires a non-null value because toString() is called on it, and requires that
        // createView() has already made the text field.
        m_NumberOfColorClassesText.setText(p_NumberOfClasses.toString());
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void
        setNumberOfColorClassesRange(Integer p_Min, Integer p_Max) {
        // Changes the bounds the verify listener uses for later edits of the class count field.
        m_NumberOfColorClassesListener.setMinValue(p_Min);
        m_NumberOfColorClassesListener.setMaxValue(p_Max);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setPalette(Palette p_Palette) {
        // Sets the editor's palette directly.
        m_ColorRampPaletteEditor.setPalette(p_Palette);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setPalettes(ImmutableSet<Palette> p_Palettes, Palette p_InitialSelection) {
        // Passes both the palette set and the initial selection to the editor.
        m_ColorRampPaletteEditor.setPalettes(p_Palettes, p_InitialSelection);
    }
}
