/*
 * Runs a modal dialog that collects an identify object's name, geometry type, value aggregation
 * method and area units, and packages them into an IdentifyObjectTypeDialogResult. createDialog
 * builds an anonymous JFace Dialog whose createDialogArea lays out the widgets, then calls
 * addListeners and init, which fill the combos and set which widgets are enabled. Each combo maps
 * its displayed text back to an enum through setData keyed by that text, so every lookup depends
 * on the descriptions being unique. okPressed stores the result in a field that getResult reads
 * afterwards; it stays null unless OK is pressed.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AreaUnit;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.internal.view.util.classes.FontBuilder;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;
import gov.pelvovio.jem.spatial.model.GeometryType;

import java.util.List;
import java.util.Optional;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;

class IdentifyObjectTypeDialog extends AbstractJFaceDialog {
  /**
   * Copied at construction, so later changes to the caller's list cannot reach the dialog. Its
   * order sets the type combo's order, and the first entry is the initial selection.
   */
  private final ImmutableList<GeometryType> m_AvailableTypes;
  private final String m_DefaultName;
  /**
   * Set only in okPressed; cancelling or a failed init leaves it null.
   */
  private IdentifyObjectTypeDialogResult m_Result = null;

  private Composite m_MainComposite;
  private Composite m_ContentComposite;
  private Label m_TitleLabel;
  private Label m_NameLabel;
  private Text m_NameText;
  private Label m_NameHelpLabel;
  private Label m_TypeLabel;
  private Combo m_TypeCombo;
  private Label m_TypeHelpLabel;
  private Label m_ValueLabel;
  private Combo m_ValueCombo;
  private Label m_ValueHelpLabel;
  private Button m_ShowAreaCheckButton;
  private Label m_ShowAreaHelpLabel;
  private Label m_AreaUnitsLabel;
  private Combo m_AreaUnitsCombo;
  private Label m_AreaUnitsHelpLabel;

  /**
   * Creates the identify object type dialog.
   *
   * @param p_Shell shell
   * @param p_AvailableTypes available types
   * @param p_DefaultName default name
   */
  IdentifyObjectTypeDialog(Shell p_Shell,
      List<GeometryType> p_AvailableTypes,
      String p_DefaultName) {
    super(p_Shell);
    m_AvailableTypes = ImmutableList.copyOf(p_AvailableTypes);
    // A null name from the caller falls back to the stored preference. Guava's firstNonNull throws
    // if both values are null.
    m_DefaultName = MoreObjects.firstNonNull(p_DefaultName, Pref.IDENTIFY_OBJECT_DEFAULT_NAME.getString());
    this.setBlockOnOpen(true);
  }

  /**
   * Adds widget listeners.
   */
  private void addListeners() {
    m_AreaUnitsHelpLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDown(MouseEvent e) {
        ViewUtil.showInfoDialog(
            "Identify Object Area Units Help",
            "If area is displayed, then use these units when displaying the coverage area."
        );
      }
    });
    m_ShowAreaHelpLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDown(MouseEvent e) {
        ViewUtil.showInfoDialog(
            "Identify Object Area Display Help",
            "Enabling this option will display the area covered by the identify object alongside its name or value."
        );
      }
    });
    m_ValueHelpLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDown(MouseEvent e) {
        ViewUtil.showInfoDialog(
            "Identify Object Value Help",
            "For non-point identify objects, this is the method used to calculate the value for covered cells that do not have missing data."
        );
      }
    });
    m_NameHelpLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDown(MouseEvent e) {
        ViewUtil.showInfoDialog(
            "Identify Object Name Help",
            "The name is displayed in the globe callout bubble and in the information widget."
          + "\n%V or = is replaced by calculated value."
          + "\n%CX is replaced by the center x coordinate."
          + "\n%CY is replaced by the center y coordinate."
        );
      }
    });
    m_TypeHelpLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDown(MouseEvent e) {
        ViewUtil.showInfoDialog(
            "Identify Object Type Help",
            "Point: click on globe or table view to add multiple points, 'i' button turns off mode."
          + "\nPoint Group, Lines, and Polygon: click on globe to add vertices for a single identify object, 'i' button finishes shape."
        );
      }
    });
    m_TypeCombo.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent p_Event) {
        // The combo text is the key that init registered with setData, so this returns the
        // GeometryType behind the visible description.
        GeometryType type = GeometryType.class.cast(
            m_TypeCombo.getData(m_TypeCombo.getText()));
        // As the value help text states, aggregation applies only to non-point objects, so POINT
        // disables the value combo.
        boolean valueEnabled = !type.equals(GeometryType.POINT);
        // This is the same rule init applies at startup. Change both places together, or the
        // enabled state will differ between opening the dialog and changing the type.
        boolean areaEnabled = GeometryType.getAreaTypes().contains(type);

        m_ValueCombo.setEnabled(valueEnabled);
        m_ShowAreaCheckButton.setEnabled(areaEnabled);
        m_AreaUnitsCombo.setEnabled(areaEnabled);
      }
    });
  }

  @Override
  protected Dialog createDialog(Shell p_Parent) {
    // Callbacks of this anonymous Dialog write the outer class's widget and result fields, which
    // is how createDialogArea and okPressed share state with init and getResult.
    return new Dialog (p_Parent) {

      @Override
      protected void configureShell(Shell newShell) {
        newShell.setText("Add Identify Object(s)");
        super.configureShell(newShell);
      }

      @Override
      protected Control createDialogArea(Composite p_ParentComposite) {
        // JFace's Dialog.createDialogArea returns a Composite, so the cast holds.
        m_MainComposite = Composite.class.cast(super.createDialogArea(p_ParentComposite));
        m_MainComposite.setLayout(new GridLayout(1, false));

        m_ContentComposite = new Composite(m_MainComposite, SWT.NONE);
        // There are three columns: label, input and help icon. Each row must fill exactly three
        // cells, or every later widget shifts into the wrong column.
        m_ContentComposite.setLayout(new GridLayout(3, false));
        m_ContentComposite.setLayoutData(
            new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1 ));

        m_TitleLabel = new Label(m_ContentComposite, SWT.NONE);
        m_TitleLabel.setAlignment(SWT.LEFT);
        m_TitleLabel.setText("Create a new Identify Object");
        m_TitleLabel.setFont(
            FontBuilder.builderFromDialogFont().style(SWT.BOLD).relativeSize(2).build());
        // Spans all three columns so the title takes a row of its own.
        m_TitleLabel.setLayoutData(
            new GridData(SWT.FILL, SWT.CENTER, false, true, 3, 1));

        m_NameLabel = new Label(m_ContentComposite, SWT.NONE);
        m_NameLabel.setAlignment(SWT.RIGHT);
        m_NameLabel.setText("Name: ");
        m_NameLabel.setLayoutData(
            new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
        m_NameText = new Text(m_ContentComposite, SWT.BORDER);
        m_NameText.setLayoutData(
            new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        m_NameText.setEnabled(true);
        m_NameHelpLabel = new Label(m_ContentComposite, SWT.NONE);
        m_NameHelpLabel.setLayoutData(
            new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        m_NameHelpLabel.setImage(ResourceManager.getPluginImage("gov.pelvovio.jem.everview.dataviewer.app", "icons/16-help.png"));

        m_TypeLabel = new Label(m_ContentComposite, SWT.NONE);
        m_TypeLabel.setAlignment(SWT.RIGHT);
        m_TypeLabel.setText("Type: ");
        m_TypeLabel.setLayoutData(
            new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
        m_TypeCombo = new Combo(m_ContentComposite, SWT.READ_ONLY);
        m_TypeCombo.setLayoutData(
            new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        m_TypeCombo.setEnabled(true);
        m_TypeHelpLabel = new Label(m_ContentComposite, SWT.NONE);
        m_TypeHelpLabel.setLayoutData(
            new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        m_TypeHelpLabel.setImage(ResourceManager.getPluginImage("gov.pelvovio.jem.everview.dataviewer.app", "icons/16-help.png"));

        m_ValueLabel = new Label(m_ContentComposite, SWT.NONE);
        m_ValueLabel.setAlignment(SWT.RIGHT);
        m_ValueLabel.setText("Value calculation: ");
        m_ValueLabel.setLayoutData(
            new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
        m_ValueCombo = new Combo(m_ContentComposite, SWT.READ_ONLY);
        m_ValueCombo.setLayoutData(
            new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        m_ValueCombo.setEnabled(true);
        // The combo is still empty here, so SWT ignores this selection; init selects again after
        // filling it.
        m_ValueCombo.select(0);
        m_ValueHelpLabel = new Label(m_ContentComposite, SWT.NONE);
        m_ValueHelpLabel.setLayoutData(
            new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        m_ValueHelpLabel.setImage(ResourceManager.getPluginImage("gov.pelvovio.jem.everview.dataviewer.app", "icons/16-help.png"));

        // An empty placeholder fills the label column so the checkbox lines up under the inputs.
        new Label(m_ContentComposite, SWT.NONE);

        m_ShowAreaCheckButton = new Button(m_ContentComposite, SWT.CHECK);
        // Checked by default. okPressed only reads it while the current type leaves it enabled.
        m_ShowAreaCheckButton.setSelection(true);
        m_ShowAreaCheckButton.setText("Show area on globe");
        m_ShowAreaHelpLabel = new Label(m_ContentComposite, SWT.NONE);
        m_ShowAreaHelpLabel.setLayoutData(
            new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        m_ShowAreaHelpLabel.setImage(ResourceManager.getPluginImage("gov.pelvovio.jem.everview.dataviewer.app", "icons/16-help.png"));

        m_AreaUnitsLabel = new Label(m_ContentComposite, SWT.NONE);
        m_AreaUnitsLabel.setLayoutData(
            new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        m_AreaUnitsLabel.setAlignment(SWT.RIGHT);
        m_AreaUnitsLabel.setText("Area units: ");
        m_AreaUnitsCombo = new Combo(m_ContentComposite, SWT.READ_ONLY);
        m_AreaUnitsCombo.setLayoutData(
            new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        m_AreaUnitsHelpLabel = new Label(m_ContentComposite, SWT.NONE);
        m_AreaUnitsHelpLabel.setLayoutData(
            new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        m_AreaUnitsHelpLabel.setImage(ResourceManager.getPluginImage("gov.pelvovio.jem.everview.dataviewer.app", "icons/16-help.png"));

        // Both calls run after every widget exists because they dereference the widget fields.
        addListeners();
        try {
          init();
        } catch (Exception e) {
          // A failure while filling the selections closes the dialog without a result, so
          // getResult returns empty.
          log.error("Unable to populate selections.", e);
          p_ParentComposite.getDisplay().asyncExec(() -> close());
        }
        return m_MainComposite;
      }

      @Override
      protected void okPressed() {
        GeometryType idObjType = GeometryType.class.cast(
            m_TypeCombo.getData(m_TypeCombo.getText()));
        ValueAggregationMethod idObjValMeth = ValueAggregationMethod.class.cast(
            m_ValueCombo.getData(m_ValueCombo.getText()));
        // Units are kept only when the type supports area (checkbox enabled) and the box is
        // ticked; otherwise null means no area display. A ticked box on a disabled checkbox is
        // ignored.
        AreaUnit areaUnitType = m_ShowAreaCheckButton.isEnabled() && m_ShowAreaCheckButton.getSelection()
            ? AreaUnit.class.cast(
                m_AreaUnitsCombo.getData(m_AreaUnitsCombo.getText()))
            : null;
        // The name is passed exactly as typed, including an empty string.
        m_Result = new IdentifyObjectTypeDialogResult(
          idObjType,
          m_NameText.getText(),
          idObjValMeth,
          areaUnitType
        );
        // Called after m_Result is stored, so the result already exists when the dialog closes
        // with OK.
        super.okPressed();
      }

    };
  }

  /**
   * Gets the result optional. If empty, then the selections should be ignored.
   * @return the result optional
   */
  public Optional<IdentifyObjectTypeDialogResult> getResult() {
    // Empty when the dialog was cancelled or closed because init failed; present only after OK.
    return Optional.ofNullable(m_Result);
  }


  /**
   * Initializes the selections.
   *
   * @throws Exception exception
   */
  private void init() throws Exception {
    // The name field is filled before the combos, starting from the caller's name or the
    // preference fallback.
    ViewUtil.setText(m_NameText, m_DefaultName);

    for (GeometryType choice : m_AvailableTypes) {
      String choiceString = choice.getDescription();
      m_TypeCombo.add(choiceString);
      m_TypeCombo.setData(choiceString, choice);
    }
    m_TypeCombo.select(0);


    // Methods are listed in valuesSorted order, and the first one becomes the default.
    for (ValueAggregationMethod choice : ValueAggregationMethod.valuesSorted()) {
      String choiceString = choice.getDescription();
      m_ValueCombo.add(choiceString);
      m_ValueCombo.setData(choiceString, choice);
    }
    m_ValueCombo.select(0);

    // Applies the listener's POINT rule to the initial selection; otherwise the value combo keeps
    // the enabled state it was created with.
    if (m_TypeCombo.getData(m_TypeCombo.getText()).equals(GeometryType.POINT)) {
      m_ValueCombo.setEnabled(false);
    }

    // Finds the position of the unit whose toString matches the preference, ignoring case. For
    // example, a match on the third unit counts the first two, leaving selectIndex at 2. After a
    // match the count stops growing, so the first match wins.
    boolean found = false;
    int selectIndex = 0;
    for (AreaUnit choice : AreaUnit.values()) {
       String choiceString = choice.getPlural();
       m_AreaUnitsCombo.add(choiceString);
       m_AreaUnitsCombo.setData(choiceString, choice);
       if (choice.toString().equalsIgnoreCase(Pref.IDENTIFY_OBJECT_LABEL_AREA_TYPE.getString())) {
         found = true;
       }
       if (!found) {
         ++selectIndex;
       }
     }
    // With no match selectIndex equals the unit count, so the first unit is chosen instead.
    m_AreaUnitsCombo.select(found ? selectIndex : 0);

    // Enables the area widgets for the initial type, using the same rule as the type combo
    // listener.
    GeometryType type = GeometryType.class.cast(
        m_TypeCombo.getData(m_TypeCombo.getText()));
    boolean areaEnabled = GeometryType.getAreaTypes().contains(type);
    m_ShowAreaCheckButton.setEnabled(areaEnabled);
    m_AreaUnitsCombo.setEnabled(areaEnabled);
  }
}
