/*
 * Builds a one-row SWT editor for defining a colored value range (a color swatch, a name, a
 * minimum with a > or ≥ toggle, a maximum with a < or ≤ toggle, and an add button) and turns the
 * entries into a ColorItem. The constructor builds the controls once through createView, and the
 * listeners wired at the end of createPartControl hold all the behavior. The two Boolean fields
 * carry the bound modes between the toggle buttons, setFrom and the add handler, and the private
 * setters keep each flag and its button image in step. Pressing add checks both bounds, builds the
 * item, clears the text fields and fires COLOR_RANGE_ADDED.
 */
package gov.pelvovio.everview.dataviewer.views.controls;

import gov.pelvovio.everview.dataviewer.eventproperty.DataLoaderViewEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.MessageEvent;
import gov.pelvovio.everview.dataviewer.util.Images;
import gov.pelvovio.everview.dataviewer.views.classes.AbstractEverVIEWView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IEverVIEWView;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;
import gov.pelvovio.jem.internal.view.interfaces.IView;
import gov.pelvovio.jem.internal.view.util.classes.NumberVerifyListener;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.jfree.swt.SWTUtils;

public class ColorItemEditor extends AbstractEverVIEWView implements IEverVIEWView
{
    /**
     * Class-level icons, created once when the class loads and shared by every editor instance.
     */
    private static final Image ADD_IMAGE = Images.ADD.createImage();
    private static final Image GT_IMAGE = Images.GT.createImage();
    private static final Image GTE_IMAGE = Images.GTE.createImage();
    private static final Image LT_IMAGE = Images.LT.createImage();
    private static final Image LTE_IMAGE = Images.LTE.createImage();

    private final Composite m_Parent;
    private final int m_Style;

    private Composite m_MainComposite;
    private Canvas m_CurrentColor;
    private Text m_NameText;
    private Button m_MinButton;
    private Text m_MinText;
    private Button m_MaxButton;
    private Text m_MaxText;
    private Button m_AddButton;
    private Color m_SwatchColor;
    /**
     * True means the minimum is inclusive (≥), false means strict (>). It starts false, and only
     * setIsGreaterThanOrEqual changes it after that, so the button image always matches it.
     */
    private Boolean m_IsGreaterThanEqual;
    private Boolean m_IsLessThanEqual;


    /**
     * All controls exist once this constructor returns, so the other public methods may be called
     * right away.
     */
    public ColorItemEditor(Composite p_Parent, int p_Style)
    {
        m_Parent = p_Parent;
        m_Style = p_Style;

        this.createView();
    }


    private void createPartControl(Composite p_Parent,
                                   int p_Style)
    {
        // The value 8 is used as the grid's column count. It matches the eight header labels and
        // the eight controls in the second row.
        Integer rows = 8;

        m_MainComposite = new Composite(p_Parent, p_Style);
        GridLayout gridLayout = new GridLayout(rows, false);
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 0;
        m_MainComposite.setLayout(gridLayout);
        m_MainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                false));

        // The first eight children form a header row aligned to the controls below. For example,
        // Color sits over the swatch, Name over the name field, Minimum over the min field and
        // Maximum over the max field, and the invisible labels hold the columns for the toggles,
        // AND and add.
        Label colorLabel = new Label(m_MainComposite, SWT.NONE);
        colorLabel.setText("Color");
        colorLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
                false));

        Label blank2Label = new Label(m_MainComposite, SWT.NONE);
        blank2Label.setText("Name");
        blank2Label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
                false));

        Label blank3Label = new Label(m_MainComposite, SWT.NONE);
        blank3Label.setVisible(false);
        blank3Label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
                false));

        Label minValueLabel = new Label(m_MainComposite, SWT.NONE);
        minValueLabel.setText("Minimum");
        minValueLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
                false));

        Label blank4aLabel = new Label(m_MainComposite, SWT.NONE);
        blank4aLabel.setVisible(false);
        blank4aLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
                false));

        Label blank4bLabel = new Label(m_MainComposite, SWT.NONE);
        blank4bLabel.setVisible(false);
        blank4bLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
                false));

        Label maxValueLabel = new Label(m_MainComposite, SWT.NONE);
        maxValueLabel.setText("Maximum");
        maxValueLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
                false));

        Label blank7Label = new Label(m_MainComposite, SWT.NONE);
        blank7Label.setVisible(false);
        blank7Label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
                false));

        // The swatch sits in its own three-column composite, so the whole composite fills the
        // first grid cell.
        Composite colorPickerComposite = new Composite(m_MainComposite,
                SWT.NONE);
        gridLayout = new GridLayout(3, false);
        colorPickerComposite.setLayout(gridLayout);
        colorPickerComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
                false, false));

        // The canvas background holds the chosen color, and the add handler reads it back from
        // there.
        m_CurrentColor = new Canvas(colorPickerComposite, SWT.BORDER);
        GridData canvasGridData = new GridData(SWT.CENTER, SWT.CENTER, false,
                false);
        canvasGridData.heightHint = 15;
        canvasGridData.widthHint = 15;
        m_CurrentColor.setLayoutData(canvasGridData);
        m_CurrentColor.setBackground(PlatformUI.getWorkbench().getDisplay()
                .getSystemColor(SWT.COLOR_BLUE));
        m_CurrentColor.addDisposeListener(new DisposeListener()
        {
            @Override
            public void widgetDisposed(DisposeEvent p_Event)
            {
                if (m_SwatchColor != null)
                {
                    m_SwatchColor.dispose();
                }
            }
        });

        // The name, minimum and maximum fields start disabled and stay so until setEnabled(true).
        // The buttons and swatch start enabled.
        m_NameText = new Text(m_MainComposite, SWT.BORDER);
        m_NameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                false, 1, 1));
        m_NameText.setEnabled(false);

        m_MinButton = new Button(m_MainComposite, SWT.PUSH);
        m_MinButton.setImage(GT_IMAGE);
        GridData minButtonGridData = new GridData(SWT.FILL, SWT.CENTER, true,
                false);
        m_MinButton.setLayoutData(minButtonGridData);
        ViewUtil.setButtonLayoutData(m_MinButton);
        // The image was set directly just above, so the flag is set here without the setter. Both
        // must stay in step if either changes.
        m_IsGreaterThanEqual = false;

        m_MinText = new Text(m_MainComposite, SWT.BORDER);
        m_MinText.setEnabled(false);
        m_MinText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                false, 1, 1));
        m_MinText.addListener(SWT.Verify, new NumberVerifyListener());

        Label andLabel = new Label(m_MainComposite, SWT.NONE);
        andLabel.setText("AND");
        andLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
                false));

        m_MaxButton = new Button(m_MainComposite, SWT.PUSH);
        m_MaxButton.setImage(LT_IMAGE);
        GridData maxButtonGridData = new GridData(SWT.FILL, SWT.CENTER, true,
                false);
        m_MaxButton.setLayoutData(maxButtonGridData);
        ViewUtil.setButtonLayoutData(m_MaxButton);
        m_IsLessThanEqual = false;

        m_MaxText = new Text(m_MainComposite, SWT.BORDER);
        m_MaxText.setEnabled(false);
        m_MaxText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                false, 1, 1));
        m_MaxText.addListener(SWT.Verify, new NumberVerifyListener());

        m_AddButton = new Button(m_MainComposite, SWT.PUSH);
        m_AddButton.setImage(ADD_IMAGE);
        ViewUtil.setButtonLayoutData(m_AddButton);

        m_CurrentColor.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseDown(MouseEvent p_Event)
            {
                // The dialog opens preset to the current swatch color. A null result means it was
                // cancelled, and the swatch then stays as it was.
                ColorDialog colorDialog = new ColorDialog(
                        gov.pelvovio.jem.everview.dataviewer.util.classes.ViewUtil
                                .getShell());

                colorDialog
                        .setRGB(m_CurrentColor.getBackground().getRGB());
                colorDialog.setText("Choose a Color");

                RGB rgb = colorDialog.open();
                if (rgb != null)
                {
                    setSwatchColor(new Color(PlatformUI.getWorkbench()
                                    .getDisplay(), rgb));
                }
            }

        });

        m_MinButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent p_Event)
            {
                // Each click flips the mode. Starting from false, one click gives true and the ≥
                // image, and a second click goes back to >.
                setIsGreaterThanOrEqual(!m_IsGreaterThanEqual);
            }
        });

        m_MaxButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent p_Event)
            {
                setIsLessThanOrEqual(!m_IsLessThanEqual);
            }
        });

        m_AddButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent p_Event)
            {
                // Only empty fields are rejected here. An error message is fired and nothing is
                // cleared, so the user can finish typing.
                if (m_MinText.getText().length() == 0
                        || m_MaxText.getText().length() == 0)
                {
                    final String ERROR_MESSAGE = "Both values must be specified.";
                    MessageEvent.ERROR.fire(ERROR_MESSAGE);
                    return;
                }

                String name = m_NameText.getText();
                // The arguments run name, min, min-inclusive, max, max-inclusive, color. For
                // example, 5 and 10 with only the max toggle set give the range 5 < v ≤ 10. The
                // AWT color comes from the swatch background.
                ColorItem colorItem =
                        new ColorItem(name, new Double(m_MinText.getText()),
                                m_IsGreaterThanEqual, new Double(m_MaxText
                                        .getText()), m_IsLessThanEqual,
                                SWTUtils.toAwtColor(m_CurrentColor
                                        .getBackground()));

                // The fields are cleared before the event fires, but the toggle modes and the
                // swatch color are kept for the next entry.
                m_NameText.setText("");
                m_MinText.setText("");
                m_MaxText.setText("");

                firePropertyChange(DataLoaderViewEvent.COLOR_RANGE_ADDED,
                        colorItem);
            }
        });
    }


    /**
     * The null check means the controls are built only on the first call. Later calls just return
     * this same view.
     */
    @Override
    public IView createView()
    {
        if (m_MainComposite == null)
        {
            this.createPartControl(m_Parent, m_Style);
        }

        return this;
    }


    public Composite getComposite()
    {
        return m_MainComposite;
    }


    /**
     * Passing null throws when it is unboxed at the first setEnabled call. The add button is
     * disabled along with the rest, so nothing can be added while disabled.
     */
    public void setEnabled(Boolean p_Enabled)
    {
        m_CurrentColor.setEnabled(p_Enabled);
        m_NameText.setEnabled(p_Enabled);
        m_MinButton.setEnabled(p_Enabled);
        m_MaxButton.setEnabled(p_Enabled);
        m_MinText.setEnabled(p_Enabled);
        m_MaxText.setEnabled(p_Enabled);
        m_AddButton.setEnabled(p_Enabled);
    }

    /**
     * The name field takes focus, since it is the first text entry in the row. The result is SWT's
     * report of whether focus moved.
     */
    public boolean setFocus()
    {
        return m_NameText.setFocus();
    }

    /**
     * Loads an existing item into the editor for editing. The color is converted from AWT to SWT
     * on the default display, and the modes go through the setters so the button images update as
     * well.
     */
    public void setFrom(ColorItem p_ColorItem)
    {
        setSwatchColor(SWTUtils.toSwtColor(Display.getDefault(),
                p_ColorItem.getColor()));
        m_NameText.setText(p_ColorItem.getName());
        this.setIsLessThanOrEqual(p_ColorItem.getMaxValueIsLE());
        this.setIsGreaterThanOrEqual(p_ColorItem.getMinValueIsGE());
        // The bounds are turned into text with String.valueOf, so the add handler can parse them
        // back into Double values.
        String min = String.valueOf(p_ColorItem.getMinValue());
        String max = String.valueOf(p_ColorItem.getMaxValue());

        m_MinText.setText("");
        m_MaxText.setText("");
        m_MinText.setText(min);
        m_MaxText.setText(max);
    }

    /**
     * This is the only place that should change the minimum mode, because it sets the flag and the
     * matching image together.
     */
    private void setIsGreaterThanOrEqual(Boolean p_IsGreaterThanEqual)
    {
        m_IsGreaterThanEqual = p_IsGreaterThanEqual;
        if (m_IsGreaterThanEqual)
        {
            m_MinButton.setImage(GTE_IMAGE);
        } else
        {
            m_MinButton.setImage(GT_IMAGE);
        }
    }

    /**
     * This is the maximum-side twin of setIsGreaterThanOrEqual, swapping between the < and ≤
     * images.
     */
    private void setIsLessThanOrEqual(Boolean p_IsLessThanEqual)
    {
        m_IsLessThanEqual = p_IsLessThanEqual;
        if (m_IsLessThanEqual)
        {
            m_MaxButton.setImage(LTE_IMAGE);
        } else
        {
            m_MaxButton.setImage(LT_IMAGE);
        }
    }

    private void setSwatchColor(Color p_Color)
    {
        Color oldColor = m_SwatchColor;
        m_SwatchColor = p_Color;
        m_CurrentColor.setBackground(p_Color);
        if (oldColor != null)
        {
            oldColor.dispose();
        }
    }
}
