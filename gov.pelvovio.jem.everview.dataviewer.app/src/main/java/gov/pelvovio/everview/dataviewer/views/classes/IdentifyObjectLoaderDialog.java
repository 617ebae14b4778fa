/*
 * Shows a modal SWT dialog that lists identify objects in a checkbox table, lets the user choose
 * which to load, rename them, and set their calculation method and area units, then returns the
 * chosen objects. The caller passes the objects through setIdentifyObjects, which wraps each in an
 * IdentifyObjectData row, and then calls open. open builds the widgets through createView and
 * spins the event loop until the shell is disposed. The table columns are built by
 * createTableViewerData. Edits from the cells and from the Edit Selected sub-dialog go through the
 * shared updateUse, updateCalculationType and updateAreaUnits helpers, and these keep the
 * selections counter in step. On OK the edited name and calculation method are copied onto each
 * used, editable object to form the result; Cancel leaves the result as the empty list set in the
 * constructor.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import gov.pelvovio.everview.dataviewer.util.IdentifyObjectData;
import gov.pelvovio.everview.dataviewer.util.Images;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.AbstractIdentifyObjectLabelProvider;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.IdentifyObjectAreaLabelProvider;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.IdentifyObjectLabelProviderFactory;
import gov.pelvovio.everview.dataviewer.views.controls.SelectionsCounter;
import gov.pelvovio.everview.dataviewer.views.interfaces.IIdentifyObjectLoaderDialog;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AbstractLabelProvider;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AreaUnit;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObjectLabelProviderType;
import gov.pelvovio.jem.internal.collect.StructuredSelectionIterable;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerColumnData;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerData;
import gov.pelvovio.jem.internal.view.classes.tables.TableViewerUtil;
import gov.pelvovio.jem.internal.view.interfaces.IView;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;
import gov.pelvovio.jem.spatial.model.GeometryType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * The dialog's result type is the list of identify objects chosen for loading, and it is read back
 * by open once the event loop ends.
 */
public class IdentifyObjectLoaderDialog extends AbstractDialog<List<IdentifyObject>> implements IIdentifyObjectLoaderDialog {

    private static final String AREA_COLUMN_NAME = "Show Area";
    /**
     * The four fixed column widths below are subtracted from the table width by the name-column
     * relayout, so changing one shifts the Name column's computed width.
     */
    private static final int AREA_COLUMN_WIDTH = 120;
    private static final String CALCULATION_TYPE_COLUMN_NAME = "Calculation Method";
    private static final int CALCULATION_TYPE_COLUMN_WIDTH = 120;
    private static final String CHECK_COLUMN_NAME = "Use";
    private static final int CHECK_COLUMN_WIDTH = 35;
    private static final int DIALOG_HEIGHT = 500;
    private static final int DIALOG_WIDTH = 800;
    private static final String NAME_COLUMN_NAME = "Name";
    private static final String TYPE_COLUMN_NAME = "Type";
    private static final int TYPE_COLUMN_WIDTH = 120;
    /**
     * Must equal the first entry of m_UseChoices, because the apply listener compares the Use
     * combo text against it to decide true or false.
     */
    private static final String USE_TRUE = "Yes";

    /**
     * A row's area units can be changed only when the row is editable and its own geometry type
     * reports itself as an area type; the Show Area column and the apply listener both use this
     * check.
     */
    private static boolean canEditAreaUnits(IdentifyObjectData p_Element) {
        if (canEditUse(p_Element)) {
            if (p_Element.getType().isAreaType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calculation method is editable only on editable rows where neither the wrapped object's
     * geometry type nor the row's own type is POINT, so a row is refused if either side is a
     * point.
     */
    private static boolean canEditCalculationType(IdentifyObjectData p_Element) {
        if (canEditUse(p_Element)) {
            if (!p_Element.getIdentifyObject().getType().equals(GeometryType.POINT)) {
                if (!p_Element.getType().equals(GeometryType.POINT)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every other edit check starts from this, so a non-editable row can change nothing, and the
     * OK handler leaves it out of the result.
     */
    private static boolean canEditUse(IdentifyObjectData p_Element) {
        return p_Element.isEditable();
    }

    private Composite m_ApplyComposite;
    /**
     * Created at the end of addListeners and attached to the three Apply to Selected buttons each
     * time the Edit Selected sub-dialog builds its area, so it is always assigned before those
     * buttons exist.
     */
    private SelectionListener m_ApplyToSelectedListener;
    /**
     * Combo labels for Show Area, taken in the same order as the keys of
     * m_AreaUnitPluralToAreaUnit, so a combo index looks up the matching Optional; index 0 is
     * always "No".
     */
    private final List<String> m_AreaUnitChoices;
    /**
     * Maps each area-unit plural to its unit, with "No" mapped to an empty Optional; the empty
     * entry makes updateAreaUnits fall back to the standard label provider.
     */
    private final Map<String, Optional<AreaUnit>> m_AreaUnitPluralToAreaUnit;
    private Button m_AreaUnitsSelectedButton;
    private Combo m_AreaUnitsSelectedCombo;
    private Label m_AreaUnitsSelectedLabel;
    private Composite m_ButtonAndLabelComposite;
    private Composite m_ButtonComposite;
    /**
     * Keyed by method description in valuesSorted order, because the map is linked; combo indices
     * are turned back into methods by position in this key order. Two methods with the same
     * description would collapse into one entry.
     */
    private final Map<String, ValueAggregationMethod> m_CalculationMethodChoices;
    private Button m_CalculationMethodSelectedButton;
    private Combo m_CalculationMethodSelectedCombo;
    private Label m_CalculationMethodSelectedLabel;

    private Button m_CancelButton;
    private Label m_ChoiceLabel;
    private Button m_EditSelectedButton;
    /**
     * Row models behind the table, filled by setIdentifyObjects; the viewer gets an array copy of
     * this list in createView, so later changes to the list do not reach the table.
     */
    private final List<IdentifyObjectData> m_IdentifyObjectData;
    private Table m_IdentifyObjectsTable;
    private Composite m_IdentifyObjectsTableComposite;
    private TableViewer m_IdentifyObjectsTableViewer;
    private Button m_OkButton;

    private Button m_SelectAllButton;
    private Button m_SelectInverseButton;
    /**
     * Tracks how many rows have their Use flag set; updateUse keeps it in step one change at a
     * time, and refresh pushes the count to the label bound in createView.
     */
    private final SelectionsCounter m_SelectionsCounter;
    private Label m_SelectionsCountLabel;
    private Button m_SelectNoneButton;
    /**
     * Set by addListeners and run by open after the first layout, when the table has its real
     * size.
     */
    private Runnable m_TableRelayout;
    /**
     * Built in the constructor, before any widget exists, because createView hands it to
     * TableViewerUtil to make the columns.
     */
    private final ITableViewerData<IdentifyObjectData> m_TableViewerData;
    private final String m_Title;
    private final List<String> m_UseChoices;
    private Button m_UseSelectedButton;
    private Combo m_UseSelectedCombo;
    private Label m_UseSelectedLabel;

    /**
     * Sets up only non-widget state; the shell and controls are made later in createView, called
     * from open.
     */
    public IdentifyObjectLoaderDialog(Shell p_Parent, String p_Title) {
        super(p_Parent, SWT.APPLICATION_MODAL | SWT.SHELL_TRIM);

        m_Title = p_Title;
        // The initial empty result is what open returns when the dialog is closed by Cancel or the
        // window frame rather than OK.
        setResult(new ArrayList<IdentifyObject>());

        m_SelectionsCounter = new SelectionsCounter();
        m_TableViewerData = createTableViewerData();
        m_IdentifyObjectData = Lists.newArrayList();
        // "Yes" comes first so the Use combo's default selection at index 0 means load the rows.
        m_UseChoices = Lists.newArrayList("Yes", "No");
        m_CalculationMethodChoices = Maps.newLinkedHashMap();
        for (ValueAggregationMethod method : ValueAggregationMethod.valuesSorted()) {
            m_CalculationMethodChoices.put(method.getDescription(), method);
        }

        // Insertion order matters here: "No" is put first so it gets index 0 in m_AreaUnitChoices,
        // and the units follow in valuesSorted order. For example, with two units the choices
        // would be "No", then the two plurals, at indices 0, 1 and 2.
        m_AreaUnitPluralToAreaUnit = Maps.newLinkedHashMap();
        String _absent_ = "No";
        Optional<AreaUnit> absent = Optional.empty();
        m_AreaUnitPluralToAreaUnit.put(_absent_, absent);
        for (AreaUnit type : AreaUnit.valuesSorted()) {
            m_AreaUnitPluralToAreaUnit.put(type.getPlural(), Optional.of(type));
        }

        // Copies the map keys into a list so indices from the combo and cell editor can be
        // resolved with get and indexOf.
        m_AreaUnitChoices = Lists.newArrayList();
        for (String choice : m_AreaUnitPluralToAreaUnit.keySet()) {
            m_AreaUnitChoices.add(choice);
        }
    }

    /**
     * Adds one row of three cells (label, checkbox, help icon) to a three-column grid, so each
     * call fills exactly one row of m_ApplyComposite.
     */
    private void addBooleanPrefControls(Pref p_Pref, Composite p_Parent, String p_LabelText) {
        Label addLabel = new Label(p_Parent, SWT.NONE);
        addLabel.setText(p_LabelText);
        addLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
        Button checkButton = new Button(p_Parent, SWT.CHECK);
        checkButton.setToolTipText(p_Pref.getDescription());
        checkButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        checkButton.setSelection(p_Pref.getBoolean());
        Label helpLabel = new Label(p_Parent, SWT.NONE);
        helpLabel.setToolTipText(p_Pref.getDescription());
        Image helpImage = Images.HELP.createImage();
        helpLabel.setImage(helpImage);
        helpLabel.addDisposeListener(e -> helpImage.dispose());
        helpLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        // The preference is written on every toggle, so it takes effect even if the dialog is
        // later cancelled.
        checkButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent p_Event) {
                p_Pref.setBoolean(checkButton.getSelection());
            }
        });

        // Clicking the help icon shows the same description that the checkbox and icon give as a
        // tooltip.
        helpLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent p_Event) {
                showInfoDialog(p_Pref.getDescription());
            }
        });
    }

    /**
     * Must run after createView has made every button, since it attaches listeners straight to
     * those fields.
     */
    private void addListeners() {
        /** Auto-resize name column */
        m_TableRelayout = new Runnable() {
            @Override
            public void run() {
                int nameColumnShift = CHECK_COLUMN_WIDTH + TYPE_COLUMN_WIDTH + CALCULATION_TYPE_COLUMN_WIDTH
                        + AREA_COLUMN_WIDTH;
                int nameColumnPadding = 5;
                Integer nameColumnWidth = m_IdentifyObjectsTable.getSize().x - nameColumnShift - nameColumnPadding;
                // Finds the column by its header text rather than by position, so renaming
                // NAME_COLUMN_NAME keeps this working but any other column titled the same would
                // also be resized.
                for (TableColumn column : m_IdentifyObjectsTable.getColumns()) {
                    if (column.getText().equals(NAME_COLUMN_NAME)) {
                        column.setWidth(nameColumnWidth);
                    }
                }
            }
        };

        // These three buttons change only the table's row highlight, which the Apply to Selected
        // actions act on, not each row's Use flag.
        SelectionAdapter selectButtonListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent p_Event) {
                Object s = p_Event.getSource();
                if (Objects.equal(s, m_SelectAllButton)) {
                    m_IdentifyObjectsTableViewer.setSelection(
                            new StructuredSelection(m_IdentifyObjectData.toArray()));
                } else if (Objects.equal(s, m_SelectNoneButton)) {
                    m_IdentifyObjectsTableViewer.setSelection(new StructuredSelection());
                } else if (Objects.equal(s, m_SelectInverseButton)) {
                    // Invert keeps every row that is not highlighted now. For example, with rows
                    // A, B and C and only B highlighted, A and C become the selection.
                    List<IdentifyObjectData> selections = Lists.newArrayList(m_IdentifyObjectData);
                    selections.removeAll(Lists.newArrayList(StructuredSelectionIterable.of(
                            m_IdentifyObjectsTableViewer.getSelection())));
                    m_IdentifyObjectsTableViewer.setSelection(new StructuredSelection(
                            selections.toArray()));
                }
            }
        };
        m_SelectAllButton.addSelectionListener(selectButtonListener);
        m_SelectNoneButton.addSelectionListener(selectButtonListener);
        m_SelectInverseButton.addSelectionListener(selectButtonListener);

        SelectionAdapter okCancelListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent p_Event) {
                Object s = p_Event.getSource();
                // Only rows that are editable and have Use set go into the result; each one's
                // edited name and calculation method are written back onto the wrapped
                // IdentifyObject here.
                if (Objects.equal(s, m_OkButton)) {
                    List<IdentifyObject> resultList = new ArrayList<>();
                    for (IdentifyObjectData idObjData : m_IdentifyObjectData) {
                        if (canEditUse(idObjData)) {
                            if (idObjData.isSelected()) {
                                IdentifyObject identifyObject = idObjData.getIdentifyObject();
                                identifyObject.setName(idObjData.getName());
                                identifyObject.setValueAggregationMethod(
                                        idObjData.getCalculationMethod());
                                resultList.add(identifyObject);
                            }
                        }
                    }
                    // Area-unit edits do not need copying at this point, because updateAreaUnits
                    // already set the label provider on the wrapped object at the moment of the
                    // edit.
                    setResult(resultList);
                    IdentifyObjectLoaderDialog.this.close();
                } else if (Objects.equal(s, m_CancelButton)) {
                    // Closing the shell ends the event loop in open, which then returns the result
                    // unchanged from the constructor's empty list.
                    getShell().close();
                }
            }
        };
        m_OkButton.addSelectionListener(okCancelListener);
        m_CancelButton.addSelectionListener(okCancelListener);

        // Each click opens a fresh informational MessageDialog whose custom area holds one label,
        // combo and Apply button per editable property; the combo and button fields are replaced
        // each time.
        SelectionListener editSelectedListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent p_Event) {
                new MessageDialog(getParent(), "Edit Selected", null,
                        "Edit selected identify objects:", MessageDialog.INFORMATION, new String[] {
                        IDialogConstants.OK_LABEL }, 0) {
                    @Override
                    protected Control createDialogArea(Composite p_Parent) {
                        Composite container = new Composite((Composite) super.createDialogArea(
                                p_Parent), SWT.NONE);
                        // Three columns hold each label, combo and button triple on one row.
                        GridLayout gl = new GridLayout(3, false);
                        gl.marginHeight = 0;
                        gl.marginWidth = 0;
                        container.setLayout(gl);
                        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
                        gd.horizontalIndent = 0;
                        gd.verticalIndent = 0;
                        container.setLayoutData(gd);

                        m_UseSelectedLabel = new Label(container, SWT.NONE);
                        m_UseSelectedLabel.setText("Use:");
                        m_UseSelectedLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
                        m_UseSelectedCombo = new Combo(container, SWT.READ_ONLY);
                        m_UseSelectedCombo.setItems(m_UseChoices.toArray(new String[0]));
                        // Each combo starts at its first entry, so by default Use is "Yes", the
                        // calculation method is the first sorted one, and Show Area is "No".
                        m_UseSelectedCombo.select(0);
                        m_UseSelectedCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
                        m_UseSelectedButton = new Button(container, SWT.READ_ONLY);
                        m_UseSelectedButton.setText("Apply to Selected");

                        m_CalculationMethodSelectedLabel = new Label(container, SWT.NONE);
                        m_CalculationMethodSelectedLabel.setText("Calculation Method:");
                        m_CalculationMethodSelectedLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
                        m_CalculationMethodSelectedCombo = new Combo(container, SWT.READ_ONLY);
                        m_CalculationMethodSelectedCombo.setItems(m_CalculationMethodChoices.keySet().toArray(new String[0]));
                        m_CalculationMethodSelectedCombo.select(0);
                        m_CalculationMethodSelectedCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
                        m_CalculationMethodSelectedButton = new Button(container, SWT.READ_ONLY);
                        m_CalculationMethodSelectedButton.setText("Apply to Selected");

                        m_AreaUnitsSelectedLabel = new Label(container, SWT.NONE);
                        m_AreaUnitsSelectedLabel.setText("Show Area:");
                        m_AreaUnitsSelectedLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
                        m_AreaUnitsSelectedCombo = new Combo(container, SWT.READ_ONLY);
                        m_AreaUnitsSelectedCombo.setItems(m_AreaUnitChoices.toArray(new String[0]));
                        m_AreaUnitsSelectedCombo.select(0);
                        m_AreaUnitsSelectedCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
                        m_AreaUnitsSelectedButton = new Button(container, SWT.READ_ONLY);
                        m_AreaUnitsSelectedButton.setText("Apply to Selected");

                        ViewUtil.setButtonLayoutData(new Button[] {
                                m_UseSelectedButton, m_AreaUnitsSelectedButton,
                                m_CalculationMethodSelectedButton });
                        // The listener field is read when the sub-dialog builds its area, after
                        // addListeners has assigned it, so it is not null here.
                        m_UseSelectedButton.addSelectionListener(m_ApplyToSelectedListener);
                        m_CalculationMethodSelectedButton
                                .addSelectionListener(m_ApplyToSelectedListener);
                        m_AreaUnitsSelectedButton.addSelectionListener(m_ApplyToSelectedListener);

                        return container;
                    }
                }.open();
            }
        };
        m_EditSelectedButton.addSelectionListener(editSelectedListener);

        // Applies the chosen combo value from the sub-dialog to every highlighted row that allows
        // that edit, and skips rows the canEdit checks refuse. The source button decides which
        // property is changed.
        m_ApplyToSelectedListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent p_Event) {
                Object s = p_Event.getSource();
                StructuredSelectionIterable<IdentifyObjectData> selection = StructuredSelectionIterable.of(
                        m_IdentifyObjectsTableViewer.getSelection());
                for (IdentifyObjectData idObjData : selection) {
                    if (Objects.equal(s, m_UseSelectedButton)) {
                        if (canEditUse(idObjData)) {
                            // The Use combo text is compared with USE_TRUE, so "Yes" sets Use and
                            // "No" clears it; updateUse ignores rows already in that state, which
                            // keeps the counter correct.
                            updateUse(idObjData, Objects.equal(m_UseSelectedCombo.getText(), USE_TRUE));
                        }
                    } else if (Objects.equal(s, m_CalculationMethodSelectedButton)) {
                        if (canEditCalculationType(idObjData)) {
                            updateCalculationType(idObjData, m_CalculationMethodSelectedCombo.getSelectionIndex());
                        }
                    } else if (Objects.equal(s, m_AreaUnitsSelectedButton)) {
                        if (canEditAreaUnits(idObjData)) {
                            updateAreaUnits(idObjData, m_AreaUnitsSelectedCombo.getSelectionIndex());
                        }
                    }
                    // Each changed row is refreshed with label updates so the table shows the new
                    // values at once.
                    m_IdentifyObjectsTableViewer.refresh(idObjData, true);
                }
                // The counter label is refreshed once after the loop instead of once per row.
                m_SelectionsCounter.refresh();
            }
        };
    }

    /**
     * Columns are listed in display order: Use, Name, Type, Calculation Method, Show Area.
     */
    private ITableViewerData<IdentifyObjectData> createTableViewerData() {
        return new AbstractTableViewerData<IdentifyObjectData>() {
            @Override
            public ImmutableList<ITableViewerColumnData<IdentifyObjectData>> getColumnData() {
                ImmutableList.Builder<ITableViewerColumnData<IdentifyObjectData>> builder = ImmutableList.builder();
                builder.add(createUseColumn());
                builder.add(createNameColumn());
                builder.add(createTypeColumn());
                builder.add(createCalculationTypeColumn());
                builder.add(createAreaUnitsColumn());
                return builder.build();
            }

            private ITableViewerColumnData<IdentifyObjectData> createAreaUnitsColumn() {
                return new AbstractTableViewerColumnData<IdentifyObjectData>() {

                    @Override
                    public boolean canEdit(IdentifyObjectData p_Element) {
                        return canEditAreaUnits(p_Element);
                    }

                    @Override
                    public CellEditor getCellEditor(Composite p_Parent, IdentifyObjectData p_Element) {
                        return new ComboBoxCellEditor(p_Parent, m_AreaUnitChoices.toArray(new String[0]));
                    }

                    @Override
                    public String getText() {
                        return AREA_COLUMN_NAME;
                    }

                    // Editable rows show the plural of the area unit their label provider outputs;
                    // an area-type row without an area provider shows "No"; everything else shows
                    // "N/A".
                    @Override
                    public String getText(IdentifyObjectData p_Element) {
                        if (canEditUse(p_Element)) {
                            AbstractLabelProvider labelProvider = p_Element.getIdentifyObject().getLabelProvider();
                            try {
                                if (labelProvider instanceof IdentifyObjectAreaLabelProvider) {
                                    return ((IdentifyObjectAreaLabelProvider) labelProvider).getOutputAreaUnit().getPlural();
                                }
                            } catch (Exception e) {
                                log.warn("Couldn't get area unit type.", e);
                            }
                            if (p_Element.getType().isAreaType()) {
                                return m_AreaUnitChoices.get(0);
                            }
                        }
                        return "N/A";
                    }

                    @Override
                    public String getToolTipText(IdentifyObjectData p_Element) {
                        return "Area units to display.";
                    }

                    // Returns the combo index for the cell editor: the position of the provider's
                    // unit plural, or otherwise the position of the shown text; text not among the
                    // choices gives -1 from indexOf, and 0 is returned only when reading the unit
                    // fails.
                    @Override
                    public Object getValue(IdentifyObjectData p_Element) {
                        AbstractLabelProvider labelProvider = p_Element.getIdentifyObject().getLabelProvider();
                        if (labelProvider instanceof IdentifyObjectAreaLabelProvider) {
                            try {
                                AreaUnit areaUnit = ((IdentifyObjectAreaLabelProvider) labelProvider).getOutputAreaUnit();
                                return m_AreaUnitChoices.indexOf(areaUnit.getPlural());
                            } catch (Throwable e) {
                                log.warn("Couldn't get area unit type.", e);
                            }
                        } else {
                            try {
                                return m_AreaUnitChoices.indexOf(getText(p_Element));
                            } catch (Throwable e) {
                                log.warn("Couldn't get area unit type.", e);
                            }

                        }
                        return 0;
                    }

                    @Override
                    public int getWidth() {
                        return AREA_COLUMN_WIDTH;
                    }

                    @Override
                    public boolean hasEditingSupport() {
                        return true;
                    }

                    @Override
                    public void setValue(IdentifyObjectData p_Element, Object p_Value) {
                        // The combo cell editor hands back the selected index as an Integer;
                        // parsing its string form turns it into an int for updateAreaUnits.
                        int selectionIndex = Integer.parseInt(p_Value.toString());
                        updateAreaUnits(p_Element, selectionIndex);
                    }
                };
            }

            private ITableViewerColumnData<IdentifyObjectData> createCalculationTypeColumn() {
                return new AbstractTableViewerColumnData<IdentifyObjectData>() {

                    @Override
                    public boolean canEdit(IdentifyObjectData p_Element) {
                        return canEditCalculationType(p_Element);
                    }

                    @Override
                    public CellEditor getCellEditor(Composite p_Parent, IdentifyObjectData p_Element) {
                        return new ComboBoxCellEditor(p_Parent,
                                m_CalculationMethodChoices.keySet().toArray(new String[0]));
                    }

                    @Override
                    public String getText() {
                        return CALCULATION_TYPE_COLUMN_NAME;
                    }

                    // Shows the row's working calculation method, which is copied onto the
                    // identify object only when OK is pressed.
                    @Override
                    public String getText(IdentifyObjectData p_Element) {
                        return p_Element.getCalculationMethod().getDescription();
                    }

                    @Override
                    public String getToolTipText(IdentifyObjectData p_Element) {
                        return "Value calculation method to use.";
                    }

                    // The index is found by the method's description in the key order of
                    // m_CalculationMethodChoices, the same order the cell editor lists.
                    @Override
                    public Object getValue(IdentifyObjectData p_Element) {
                        List<String> choices = Lists.newArrayList(
                                m_CalculationMethodChoices.keySet());
                        return choices.indexOf(p_Element.getCalculationMethod().getDescription());
                    }

                    @Override
                    public int getWidth() {
                        return CALCULATION_TYPE_COLUMN_WIDTH;
                    }

                    @Override
                    public boolean hasEditingSupport() {
                        return true;
                    }

                    @Override
                    public void setValue(IdentifyObjectData p_Element, Object p_Value) {
                        int selectionIndex = Integer.parseInt(String.valueOf(p_Value));
                        if (selectionIndex >= 0) {
                            updateCalculationType(p_Element, selectionIndex);
                        }
                    }
                };
            }

            private ITableViewerColumnData<IdentifyObjectData> createNameColumn() {
                return new AbstractTableViewerColumnData<IdentifyObjectData>() {

                    @Override
                    public boolean canEdit(IdentifyObjectData p_Element) {
                        return canEditUse(p_Element);
                    }

                    @Override
                    public CellEditor getCellEditor(Composite p_Parent, IdentifyObjectData p_Element) {
                        // The editor is filled with the current name when created, and setValue
                        // stores whatever string it returns.
                        TextCellEditor textCellEditor = new TextCellEditor(p_Parent);
                        textCellEditor.setValue(p_Element.getName());
                        return textCellEditor;
                    }

                    @Override
                    public String getText() {
                        return NAME_COLUMN_NAME;
                    }

                    @Override
                    public String getText(IdentifyObjectData p_Element) {
                        return p_Element.getName();
                    }

                    @Override
                    public String getToolTipText(IdentifyObjectData p_Element) {
                        return "Name to display for Identify Object.";
                    }

                    @Override
                    public Object getValue(IdentifyObjectData p_Element) {
                        return p_Element.getName();
                    }

                    @Override
                    public boolean hasEditingSupport() {
                        return true;
                    }

                    @Override
                    public void setValue(IdentifyObjectData p_Element, Object p_Value) {
                        // Only the row's name changes here; the identify object gets it only on
                        // OK.
                        p_Element.setName(String.valueOf(p_Value));
                    }
                };
            }

            private ITableViewerColumnData<IdentifyObjectData> createTypeColumn() {
                // Indexes here line up with the combo editor items, and setValue maps an index
                // back with GeometryType.valueOf on the same list.
                String[] choices = new String[] {
                        GeometryType.POINT.toString(), GeometryType.MULTIPOINT.toString(),
                        GeometryType.MULTILINE.toString(), GeometryType.POLYGON.toString(),
                        GeometryType.MULTIPOLYGON.toString() };
                List<String> choicesList = Arrays.asList(choices);
                return new AbstractTableViewerColumnData<IdentifyObjectData>() {

                    @Override
                    public boolean canEdit(IdentifyObjectData p_Element) {
                        // Both canEdit and hasEditingSupport return false here, so the type is
                        // shown but cannot be changed from the table.
                        return false;
                    }

                    @Override
                    public CellEditor getCellEditor(Composite p_Parent, IdentifyObjectData p_Element) {
                        return new ComboBoxCellEditor(p_Parent,
                                choices);
                    }

                    @Override
                    public String getText() {
                        return TYPE_COLUMN_NAME;
                    }

                    @Override
                    public String getText(IdentifyObjectData p_Element) {
                        return p_Element.getType().toString();
                    }

                    @Override
                    public String getToolTipText(IdentifyObjectData p_Element) {
                        return "Identify Object type.";
                    }

                    @Override
                    public Object getValue(IdentifyObjectData p_Element) {
                        return choicesList.indexOf(p_Element.getType().toString());
                    }

                    @Override
                    public int getWidth() {
                        return TYPE_COLUMN_WIDTH;
                    }

                    @Override
                    public boolean hasEditingSupport() {
                        return false;
                    }

                    @Override
                    public void setValue(IdentifyObjectData p_Element, Object p_Value) {
                        p_Element.setType(GeometryType.valueOf(choicesList.get(
                                Integer.parseInt(String.valueOf(p_Value)))));
                    }
                };
            }

            private ITableViewerColumnData<IdentifyObjectData> createUseColumn() {
                return new AbstractTableViewerColumnData<IdentifyObjectData>() {

                    @Override
                    public boolean canEdit(IdentifyObjectData p_Element) {
                        return canEditUse(p_Element);
                    }

                    // Sorting by this column orders rows by their Use flag; natural Boolean order
                    // puts unused rows (false) before used rows (true), and the reverse order puts
                    // used rows first.
                    @Override
                    public int compare(
                            boolean p_IsNatural, IdentifyObjectData p_Item1,
                            IdentifyObjectData p_Item2) {
                        Ordering<Comparable<?>> ordering = Ordering.natural();
                        if (!p_IsNatural) {
                            ordering = ordering.reverse();
                        }
                        return ordering.compare(p_Item1.isSelected(), p_Item2.isSelected());
                    }

                    @Override
                    public CellEditor getCellEditor(Composite p_Parent, IdentifyObjectData p_Element) {
                        return new CheckboxCellEditor(p_Parent);
                    }

                    @Override
                    public String getText() {
                        return CHECK_COLUMN_NAME;
                    }

                    @Override
                    public String getText(IdentifyObjectData p_Element) {
                        // The cell text is empty because the checkbox shows the state.
                        return "";
                    }

                    @Override
                    public String getToolTipText(IdentifyObjectData p_Element) {
                        return "Should this Identify Object be loaded?";
                    }

                    @Override
                    public Object getValue(IdentifyObjectData p_Element) {
                        return p_Element.isSelected();
                    }

                    @Override
                    public int getWidth() {
                        return CHECK_COLUMN_WIDTH;
                    }

                    @Override
                    public boolean hasEditingSupport() {
                        return true;
                    }

                    @Override
                    public void setValue(IdentifyObjectData p_Element, Object p_Value) {
                        // CheckboxCellEditor returns a Boolean, so the cast and unboxing succeed;
                        // updateUse changes the counter only if the flag actually changes.
                        boolean selected = Boolean.class.cast(p_Value);
                        updateUse(p_Element, selected);
                        m_SelectionsCounter.refresh();
                    }
                };
            }
        };
    }

    @Override
    public IView createView() {
        // The shell is centred on the parent. For example, a parent at x = 100 that is 1200 wide
        // and this 800-wide shell give x = 100 + 600 - 400 = 300.
        setShell(new Shell(getParent(), getShellStyle()));
        getShell().setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
        getShell().setText(m_Title);
        getShell().setLocation(getParent().getLocation().x
                + (getParent().getSize().x / 2) - (getShell().getSize().x / 2),
                getParent().getLocation().y + (getParent().getSize().y / 2)
                        - (getShell().getSize().y / 2));
        getShell().setLayout(new GridLayout(1, false));

        m_ChoiceLabel = new Label(getShell(), SWT.NONE);
        m_ChoiceLabel.setText("Select identify objects to load:");
        m_ChoiceLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        m_IdentifyObjectsTableComposite = new Composite(getShell(), SWT.NONE);
        m_IdentifyObjectsTableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
                1, 1));
        GridLayout gl = new GridLayout(1, false);
        gl.marginWidth = 0;
        gl.horizontalSpacing = 0;
        m_IdentifyObjectsTableComposite.setLayout(gl);
        // The cast throws ClassCastException unless the viewer returned for these styles is a
        // CheckboxTableViewer.
        m_IdentifyObjectsTableViewer = CheckboxTableViewer.class.cast(
                TableViewerUtil.createTableViewer(m_IdentifyObjectsTableComposite,
                        SWT.CHECK | SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER,
                        new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1),
                        m_TableViewerData));
        m_IdentifyObjectsTable = m_IdentifyObjectsTableViewer.getTable();
        m_IdentifyObjectsTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        m_ApplyComposite = new Composite(getShell(), SWT.NONE);
        gl = new GridLayout(3, false);
        gl.marginHeight = 0;
        gl.marginWidth = 5;
        m_ApplyComposite.setLayout(gl);
        GridData gd = new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1);
        gd.horizontalIndent = 0;
        gd.verticalIndent = 0;
        m_ApplyComposite.setLayoutData(gd);
        // Two blank labels fill the first two cells of the three-column grid so Edit Selected
        // lines up in the right-hand column above the preference checkboxes.
        new Label(m_ApplyComposite, SWT.NONE);
        new Label(m_ApplyComposite, SWT.NONE);
        m_EditSelectedButton = new Button(m_ApplyComposite, SWT.READ_ONLY);
        m_EditSelectedButton.setText("Edit Selected");

        addBooleanPrefControls(Pref.IDENTIFY_APPEND_LOADED_LIST, m_ApplyComposite,
                "Add to existing:");
        addBooleanPrefControls(Pref.IDENTIFY_OBJECT_FOCUS_AFTER_LOAD, m_ApplyComposite,
                "Focus after loading:");

        m_ButtonAndLabelComposite = new Composite(getShell(), SWT.NONE);
        gl = new GridLayout(2, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        m_ButtonAndLabelComposite.setLayout(gl);
        gd = new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1);
        gd.horizontalIndent = 0;
        gd.verticalIndent = 0;
        m_ButtonAndLabelComposite.setLayoutData(gd);
        m_SelectionsCountLabel = new Label(m_ButtonAndLabelComposite, SWT.NONE);
        m_SelectionsCountLabel.setLayoutData(gd);
        // Binding the label here lets the later refresh calls write the current count into it.
        m_SelectionsCounter.setLabel(m_SelectionsCountLabel);

        m_ButtonComposite = new Composite(m_ButtonAndLabelComposite, SWT.NONE);
        m_ButtonComposite.setLayout(new GridLayout(3, true));
        m_ButtonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false, 1, 1));
        // The three-column button grid puts the selection buttons on the first row, and a blank
        // label, Cancel and OK on the second.
        m_SelectInverseButton = new Button(m_ButtonComposite, SWT.NONE);
        m_SelectInverseButton.setText("&Invert Selection");
        m_SelectAllButton = new Button(m_ButtonComposite, SWT.NONE);
        m_SelectAllButton.setText("Select &All");
        m_SelectNoneButton = new Button(m_ButtonComposite, SWT.NONE);
        m_SelectNoneButton.setText("Select &None");
        new Label(m_ButtonComposite, SWT.NONE);
        m_CancelButton = new Button(m_ButtonComposite, SWT.NONE);
        m_CancelButton.setText("&Cancel");
        m_OkButton = new Button(m_ButtonComposite, SWT.NONE);
        m_OkButton.setText("&OK");

        ViewUtil.setButtonLayoutData(new Button[] { m_OkButton, m_CancelButton,
                m_SelectInverseButton, m_SelectAllButton, m_SelectNoneButton,
                m_EditSelectedButton });

        // Listeners are attached only after every button above exists.
        addListeners();
        getShell().setDefaultButton(m_OkButton);

        // The counter already holds the count set up by setIdentifyObjects; this shows it on the
        // new label.
        m_SelectionsCounter.refresh();
        // Setting the input needs the rows to be loaded already through setIdentifyObjects; all
        // rows start highlighted so Edit Selected applies to everything by default.
        m_IdentifyObjectsTableViewer.setInput(m_IdentifyObjectData.toArray());
        m_IdentifyObjectsTableViewer.setSelection(
                new StructuredSelection(m_IdentifyObjectData.toArray()));

        return this;
    }

    @Override
    public void dispose() {
        super.dispose();
        // Clears the row list after the widgets are disposed, so a reused instance needs
        // setIdentifyObjects again before it is opened.
        m_IdentifyObjectData.clear();
    }

    @Override
    public List<IdentifyObject> open() {
        createView();
        getShell().open();
        // Layout runs before the name-column relayout because that calculation reads the table's
        // laid-out size.
        getShell().layout(true, true);

        if (m_TableRelayout != null) {
            m_TableRelayout.run();
        }

        Display display = getParent().getDisplay();
        while (!getShell().isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        return getResult();
    }

    @Override
    public IIdentifyObjectLoaderDialog setIdentifyObjects(List<IdentifyObject> p_IdentifyObjects) {
        // Replaces all rows and recounts from zero, counting only objects whose new row starts
        // with Use set; it has to be called before open, because createView copies the list into
        // the viewer.
        m_IdentifyObjectData.clear();
        m_SelectionsCounter.setCount(0);
        for (IdentifyObject idObj : p_IdentifyObjects) {
            boolean enabled = true;
            IdentifyObjectData idObjData = new IdentifyObjectData(idObj, enabled);
            m_IdentifyObjectData.add(idObjData);
            if (idObjData.isSelected()) {
                m_SelectionsCounter.increment();
            }
        }
        return this;
    }

    /**
     * Index 0 ("No") sets a standard label provider and any other index sets an area provider with
     * the matching unit. For example, index 2 with choices "No", unit A, unit B sets an area
     * provider for unit B. The provider is set on the wrapped object straight away, not on OK.
     */
    private void updateAreaUnits(IdentifyObjectData p_Element, int p_SelectionIndex) {
        try {
            Optional<AreaUnit> optAreaUnit = m_AreaUnitPluralToAreaUnit.get(
                    m_AreaUnitChoices.get(p_SelectionIndex));
            AbstractIdentifyObjectLabelProvider labelProvider = null;
            if (optAreaUnit.isPresent()) {
                labelProvider = IdentifyObjectLabelProviderFactory.factory(
                        IdentifyObjectLabelProviderType.AREA, optAreaUnit.get());
            } else {
                labelProvider = IdentifyObjectLabelProviderFactory.factory(
                        IdentifyObjectLabelProviderType.STANDARD);
            }
            p_Element.getIdentifyObject().setLabelProvider(labelProvider);
        } catch (Throwable e) {
            log.warn("Couldn't set new label.", e);
        }
    }

    private void updateCalculationType(IdentifyObjectData p_Element, int p_SelectionIndex) {
        // The index picks a key by its position in the linked map's key order, the same order
        // shown by both combos; an index outside that range throws IndexOutOfBoundsException.
        List<String> keys = Lists.newArrayList(m_CalculationMethodChoices.keySet());
        p_Element.setCalculationMethod(m_CalculationMethodChoices.get(keys.get(p_SelectionIndex)));
    }

    private void updateUse(IdentifyObjectData p_Element, boolean p_IsSelected) {
        // Skipping unchanged rows keeps the counter exact. For example, applying "Yes" to three
        // highlighted rows of which two are already used adds one to the count.
        if (p_Element.isSelected().equals(p_IsSelected)) {
            return;
        }

        p_Element.setSelected(p_IsSelected);
        if (p_IsSelected) {
            m_SelectionsCounter.increment();
        } else {
            m_SelectionsCounter.decrement();
        }
    }
}
