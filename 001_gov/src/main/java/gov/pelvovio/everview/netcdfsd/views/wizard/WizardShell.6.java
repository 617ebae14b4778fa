package gov.pelvovio.everview.netcdfsd.views.wizard;
import com.swtdesigner.SWTResourceManager;
import gov.pelvovio.everview.common.listeners.NumberVerifyListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

/**
 * Eclipse view with a tab folder holding the date/time and data value filter tabs. The widget
 * fields are set by the tab builders and stay null until those methods run.
 */
public class WizardShell extends ViewPart {

    private TabFolder m_TabFolder;
    private Combo m_DateStartCombo;
    private Combo m_DateEndCombo;
    private Composite m_CustomDateFilteringComposite;
    private Button m_EnableCustomDateCheckButton;
    private Label m_DateFilterStatusLabel;
    private Button m_DateFilterSaveButton;
    private Button m_DateFilterLoadButton;
    private ScrolledComposite m_DateFilterScrolledComposite;
    private Composite m_DateFilterComposite;
    private Combo m_DateMonthFilterCombo;
    private Combo m_DateEndFilterCombo;
    private Combo m_DateStartFilterCombo;
    private Button m_DateRangeFilterAddButton;
    private Button m_DateMonthFilterAddButton;
    private Composite m_DataValueCustomFilteringComposite;
    private Button m_DataValueEnableCustomFilteringCheckButton;
    private Text m_DatavalueFilterLowerText;
    private Text m_DatavalueFilterUpperText;
    private Button m_DataValueFilterAddButton;
    private Button m_DataValueFilterCalculateButton;
    private Composite m_DatavalueFilterComposite;
    private ScrolledComposite m_DatavalueFilterScrolledComposite;
    private Label m_DatavalueFilterStatusLabel;
    private Button m_DatavalueFilterLoadButton;
    private Button m_DatavalueFilterSaveButton;
    private Label m_DataValueRangesLabel;
    /**
     * Final, so every constructor must assign it. Its output becomes the items of both date-range
     * filter combos.
     */
    private final SimpleDateFormat m_DateRangeFormatter;

    
    /**
     * Create the data value filtering tab
     */
    private void createDataValueFilteringTab() {
        
        // Tab items are appended in creation order, so the order in which the tab builders run is
        // the order the tabs appear. m_TabFolder must exist before this runs.
        TabItem dataValueFilteringTab = new TabItem(m_TabFolder, SWT.NONE);
        dataValueFilteringTab.setText("Data Value Constraints");
        
        Composite dataValueConstraintsMainComposite = new Composite(m_TabFolder, SWT.NONE);
        dataValueFilteringTab.setControl(dataValueConstraintsMainComposite);
        dataValueConstraintsMainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        dataValueConstraintsMainComposite.setLayout(new GridLayout(1, false));
        
        m_DataValueEnableCustomFilteringCheckButton = new Button(dataValueConstraintsMainComposite, SWT.CHECK);
        m_DataValueEnableCustomFilteringCheckButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        m_DataValueEnableCustomFilteringCheckButton.setText("Enable custom data value filtering");
        
        m_DataValueCustomFilteringComposite = new Composite(dataValueConstraintsMainComposite, SWT.NONE);
        // Starts hidden. Hiding alone does not take it out of the GridLayout, because its GridData
        // does not set exclude, so its cell still holds its space in the tab.
        m_DataValueCustomFilteringComposite.setVisible(false);
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        m_DataValueCustomFilteringComposite.setLayout(gridLayout);
        m_DataValueCustomFilteringComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        Label dataValueConstraintsLabel = new Label(m_DataValueCustomFilteringComposite, SWT.NONE);
        dataValueConstraintsLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        dataValueConstraintsLabel.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
        dataValueConstraintsLabel.setText("Data Value Constraints");
        
        Composite dataValueConstraintsComposite = new Composite(m_DataValueCustomFilteringComposite, SWT.NONE);
        dataValueConstraintsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
        // Five columns make one row: lower label, lower field, upper label, upper field and the
        // Add button. A sixth control here would wrap onto a new row unless the column count
        // changes.
        GridLayout dataValueConstraintsLayout = new GridLayout(5, false);
        dataValueConstraintsLayout.marginHeight = 2;
        dataValueConstraintsComposite.setLayout(dataValueConstraintsLayout);
        
        Label lblLowerRange = new Label(dataValueConstraintsComposite, SWT.NONE);
        lblLowerRange.setText("Lower Value");
        lblLowerRange.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        
        m_DatavalueFilterLowerText = new Text(dataValueConstraintsComposite, SWT.BORDER | SWT.RIGHT);
        GridData lowerValueTextData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        lowerValueTextData.widthHint = 75;
        m_DatavalueFilterLowerText.setLayoutData(lowerValueTextData);
        // SWT.Verify fires before the text changes, so NumberVerifyListener can veto a keystroke
        // or paste before it reaches the field.
        m_DatavalueFilterLowerText.addListener(SWT.Verify, new NumberVerifyListener());
        
        Label lblUpperRange = new Label(dataValueConstraintsComposite, SWT.NONE);
        lblUpperRange.setText("Upper Value");
        lblUpperRange.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        
        m_DatavalueFilterUpperText = new Text(dataValueConstraintsComposite, SWT.BORDER | SWT.RIGHT);
        GridData upperValueTextData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        upperValueTextData.widthHint = 75;
        m_DatavalueFilterUpperText.setLayoutData(upperValueTextData);
        // Same pre-change check as the lower field, with its own listener instance.
        m_DatavalueFilterUpperText.addListener(SWT.Verify, new NumberVerifyListener());
        
        m_DataValueFilterAddButton = new Button(dataValueConstraintsComposite, SWT.NONE);
        GridData addButtonData = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
        addButtonData.widthHint = 55;
        m_DataValueFilterAddButton.setLayoutData(addButtonData);
        m_DataValueFilterAddButton.setText("Add");
        
        Composite dataValuesCalculateComposite = new Composite(m_DataValueCustomFilteringComposite, SWT.NONE);
        dataValuesCalculateComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
        // Three columns hold the prompt, the Calculate button and the label for the computed
        // range. Only that label grabs the spare width.
        GridLayout calculateLayout = new GridLayout(3, false);
        calculateLayout.marginHeight = 2;
        dataValuesCalculateComposite.setLayout(calculateLayout);
        
        Label getRangesLabel = new Label(dataValuesCalculateComposite, SWT.NONE);
        getRangesLabel.setText("Get data value range from file:");
        
        m_DataValueFilterCalculateButton = new Button(dataValuesCalculateComposite, SWT.PUSH);
        m_DataValueFilterCalculateButton.setText("Calculate");
        
        m_DataValueRangesLabel = new Label(dataValuesCalculateComposite, SWT.NONE);
        GridData rangesLabelData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        rangesLabelData.horizontalIndent = 30;
        m_DataValueRangesLabel.setLayoutData(rangesLabelData);
        
        // Only a vertical bar is requested. Horizontal expansion makes the content follow the
        // viewport width instead of scrolling sideways.
        m_DatavalueFilterScrolledComposite = new ScrolledComposite(m_DataValueCustomFilteringComposite, SWT.BORDER | SWT.V_SCROLL);
        m_DatavalueFilterScrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        m_DatavalueFilterScrolledComposite.setExpandHorizontal(true);
        m_DatavalueFilterScrolledComposite.setExpandVertical(true);
        m_DatavalueFilterScrolledComposite.setAlwaysShowScrollBars(true);
        
        m_DatavalueFilterComposite = new Composite(m_DatavalueFilterScrolledComposite, SWT.NONE);
        m_DatavalueFilterComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        
        m_DatavalueFilterScrolledComposite.setContent(m_DatavalueFilterComposite);
        // The minimum size is measured while the content composite is still empty and has no
        // layout. It must be measured again whenever rows are added, or the scroll range will not
        // reach them.
        m_DatavalueFilterScrolledComposite.setMinSize(m_DatavalueFilterComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        m_DatavalueFilterComposite.setLayout(new GridLayout(2, false));
        
        // The status label and the load/save buttons share the last row of the two-column grid.
        // Status fills the left cell and the buttons sit right-aligned in the right cell.
        m_DatavalueFilterStatusLabel = new Label(m_DataValueCustomFilteringComposite, SWT.NONE);
        m_DatavalueFilterStatusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        m_DatavalueFilterStatusLabel.setText("");
        
        Composite loadAndSaveDataValueFiltersComposite = new Composite(m_DataValueCustomFilteringComposite, SWT.NONE);
        loadAndSaveDataValueFiltersComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        loadAndSaveDataValueFiltersComposite.setLayout(new GridLayout(2, false));
        
        m_DatavalueFilterLoadButton = new Button(loadAndSaveDataValueFiltersComposite, SWT.NONE);
        m_DatavalueFilterLoadButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        m_DatavalueFilterLoadButton.setText("Load...");
        
        m_DatavalueFilterSaveButton = new Button(loadAndSaveDataValueFiltersComposite, SWT.NONE);
        m_DatavalueFilterSaveButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        m_DatavalueFilterSaveButton.setText("Save...");
    }
    
    
    /**
     * Create the date range and seasonal filtering tab
     */
    private void createDateRangeAndSeasonalFilteringTab() {
        
        // Needs m_TabFolder and m_DateRangeFormatter. The formatter is final, so a constructor has
        // always assigned it before any instance method runs.
        TabItem dateRangeAndSeasonalFilteringTab = new TabItem(m_TabFolder, SWT.NONE);
        dateRangeAndSeasonalFilteringTab.setText("Date/Time Constraints");
        
        Composite dateTimeComposite = new Composite(m_TabFolder, SWT.NONE);
        dateRangeAndSeasonalFilteringTab.setControl(dateTimeComposite);
        GridLayout gridLayout = new GridLayout(2, false);
        dateTimeComposite.setLayout(gridLayout);
        
        Label lblTimeRange = new Label(dateTimeComposite, SWT.NONE);
        lblTimeRange.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        lblTimeRange.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
        lblTimeRange.setText("Time Range");
        
        Composite startTimeComposite = new Composite(dateTimeComposite, SWT.NONE);
        GridLayout startTimeLayout = new GridLayout(2, false);
        startTimeLayout.marginHeight = 2;
        startTimeComposite.setLayout(startTimeLayout);
        GridData startTimeData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        startTimeData.widthHint = 300;
        startTimeComposite.setLayoutData(startTimeData);
        
        Label lblStartTime = new Label(startTimeComposite, SWT.NONE);
        GridData startLabelData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        startLabelData.widthHint = 70;
        lblStartTime.setLayoutData(startLabelData);
        lblStartTime.setText("Start Time:");
        
        // Read-only, so only listed items can be chosen. This method adds no items to the start
        // and end time combos.
        m_DateStartCombo = new Combo(startTimeComposite, SWT.READ_ONLY);
        GridData startTimeComboData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
        startTimeComboData.widthHint = 110;
        m_DateStartCombo.setLayoutData(startTimeComboData);
        
        Composite endTimeComposite = new Composite(dateTimeComposite, SWT.NONE);
        GridLayout endTimeLayout = new GridLayout(2, false);
        endTimeLayout.marginHeight = 2;
        endTimeComposite.setLayout(endTimeLayout);
        GridData endTimeData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        endTimeData.widthHint = 300;
        endTimeComposite.setLayoutData(endTimeData);
        
        Label lblEndTime = new Label(endTimeComposite, SWT.NONE);
        GridData endLabelData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        endLabelData.widthHint = 70;
        lblEndTime.setLayoutData(endLabelData);
        lblEndTime.setText("End Time:");
        
        m_DateEndCombo = new Combo(endTimeComposite, SWT.READ_ONLY);
        GridData endTimeComboData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
        endTimeComboData.widthHint = 110;
        m_DateEndCombo.setLayoutData(endTimeComboData);
        
        Label separatorLabel = new Label(dateTimeComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
        separatorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        
        m_EnableCustomDateCheckButton = new Button(dateTimeComposite, SWT.CHECK);
        m_EnableCustomDateCheckButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        m_EnableCustomDateCheckButton.setText("Enable custom date filtering");
        
        m_CustomDateFilteringComposite = new Composite(dateTimeComposite, SWT.NONE);
        // Starts hidden but still takes part in the parent's GridLayout, because exclude is not
        // set on its GridData.
        m_CustomDateFilteringComposite.setVisible(false);
        m_CustomDateFilteringComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        GridLayout customDateFilterLayout = new GridLayout(2, false);
        m_CustomDateFilteringComposite.setLayout(customDateFilterLayout);
        
        Label lblFiltering = new Label(m_CustomDateFilteringComposite, SWT.NONE);
        lblFiltering.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        lblFiltering.setText("Filtering");
        lblFiltering.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
        
        // The two-column grid is filled in creation order. These two headings share a row, then
        // the start-range composite sits beside the month composite, then the end-range composite
        // sits beside the padding label below. Moving any of these creations shifts every later
        // cell.
        Label lblFilterByDate = new Label(m_CustomDateFilteringComposite, SWT.NONE);
        lblFilterByDate.setFont(SWTResourceManager.getFont("Tahoma", 8, SWT.BOLD));
        lblFilterByDate.setText("Filter by Date Range");

        Label lblFilterByMonth = new Label(m_CustomDateFilteringComposite, SWT.NONE);
        lblFilterByMonth.setFont(SWTResourceManager.getFont("Tahoma", 8, SWT.BOLD));
        lblFilterByMonth.setText("Filter by Month");
        
        Composite filterStartDateRangeComposite = new Composite(m_CustomDateFilteringComposite, SWT.NONE);
        GridLayout startRangeLayout = new GridLayout(2, false);
        startRangeLayout.marginHeight = 2;
        filterStartDateRangeComposite.setLayout(startRangeLayout);
        filterStartDateRangeComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        Label lblStartDate = new Label(filterStartDateRangeComposite, SWT.NONE);
        lblStartDate.setText("Start Date:");
        GridData startDateLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        startDateLabelData.widthHint = 70;
        lblStartDate.setLayoutData(startDateLabelData);
        
        // Starts disabled, as do the end combo, the month combo, both Add buttons and the filter
        // list below. The data value tab disables none of its controls at creation.
        m_DateStartFilterCombo = new Combo(filterStartDateRangeComposite, SWT.READ_ONLY);
        m_DateStartFilterCombo.setEnabled(false);
        GridData startDateComboData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        startDateComboData.widthHint = 110;
        m_DateStartFilterCombo.setLayoutData(startDateComboData);
        
        Composite filterMonthComposite = new Composite(m_CustomDateFilteringComposite, SWT.NONE);
        filterMonthComposite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        GridLayout monthLayout = new GridLayout(3, false);
        monthLayout.marginHeight = 2;
        filterMonthComposite.setLayout(monthLayout);
        
        Label lblMonth = new Label(filterMonthComposite, SWT.NONE);
        lblMonth.setText("Month:");
        
        m_DateMonthFilterCombo = new Combo(filterMonthComposite, SWT.READ_ONLY);
        GridData monthComboData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        monthComboData.widthHint = 110;
        m_DateMonthFilterCombo.setLayoutData(monthComboData);
        m_DateMonthFilterCombo.setEnabled(false);
        
        m_DateMonthFilterAddButton = new Button(filterMonthComposite, SWT.NONE);
        GridData monthAddData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        monthAddData.widthHint = 55;
        m_DateMonthFilterAddButton.setLayoutData(monthAddData);
        m_DateMonthFilterAddButton.setText("Add");
        m_DateMonthFilterAddButton.setEnabled(false);
        
        Composite filterEndDateRangeComposite = new Composite(m_CustomDateFilteringComposite, SWT.NONE);
        GridLayout endRangeLayout = new GridLayout(3, false);
        endRangeLayout.marginHeight = 2;
        filterEndDateRangeComposite.setLayout(endRangeLayout);
        filterEndDateRangeComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        Label lblEndDate = new Label(filterEndDateRangeComposite, SWT.NONE);
        lblEndDate.setText("End Date:");
        GridData endDateLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        endDateLabelData.widthHint = 70;
        lblEndDate.setLayoutData(endDateLabelData);
        
        m_DateEndFilterCombo = new Combo(filterEndDateRangeComposite, SWT.READ_ONLY);
        m_DateEndFilterCombo.setEnabled(false);
        GridData endDateComboData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        endDateComboData.widthHint = 110;
        m_DateEndFilterCombo.setLayoutData(endDateComboData);
        
        m_DateRangeFilterAddButton = new Button(filterEndDateRangeComposite, SWT.NONE);
        GridData endDateAddData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        endDateAddData.widthHint = 55;
        m_DateRangeFilterAddButton.setLayoutData(endDateAddData);
        m_DateRangeFilterAddButton.setText("Add");
        m_DateRangeFilterAddButton.setEnabled(false);
        
        // Fills both date-range combos with the same 366 consecutive days in the same order, so
        // index i means the same day in either list. Entry i is the base instant plus i whole days
        // of 86,400,000 ms; for i = 2 that is 63093600000 + 172800000 = 63266400000. The steps are
        // fixed 24-hour spans, and m_DateRangeFormatter's own pattern and time zone decide which
        // label each instant gets.
        for (int i = 0; i < 366; ++i) {
            String date = m_DateRangeFormatter.format(new Date(63093600000l + 86400000l * i));
            m_DateStartFilterCombo.add(date);
            m_DateEndFilterCombo.add(date);
        }
        
        // Items go in from January to December, so selection index 0 is January and 11 is
        // December. Reordering or inserting items shifts that mapping for any code that reads the
        // index.
        m_DateMonthFilterCombo.add("January");
        m_DateMonthFilterCombo.add("February");
        m_DateMonthFilterCombo.add("March");
        m_DateMonthFilterCombo.add("April");
        m_DateMonthFilterCombo.add("May");
        m_DateMonthFilterCombo.add("June");
        m_DateMonthFilterCombo.add("July");
        m_DateMonthFilterCombo.add("August");
        m_DateMonthFilterCombo.add("September");
        m_DateMonthFilterCombo.add("October");
        m_DateMonthFilterCombo.add("November");
        m_DateMonthFilterCombo.add("December");
        
        // padding
        new Label(m_CustomDateFilteringComposite, SWT.NONE);
        
        Label filterSeparatorLabel = new Label(m_CustomDateFilteringComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
        filterSeparatorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        
        // Created disabled, and only a vertical bar is requested. The content is stretched to the
        // viewport width.
        m_DateFilterScrolledComposite = new ScrolledComposite(m_CustomDateFilteringComposite, SWT.BORDER | SWT.V_SCROLL);
        m_DateFilterScrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        m_DateFilterScrolledComposite.setExpandHorizontal(true);
        m_DateFilterScrolledComposite.setExpandVertical(true);
        m_DateFilterScrolledComposite.setAlwaysShowScrollBars(true);
        m_DateFilterScrolledComposite.setEnabled(false);
        
        m_DateFilterComposite = new Composite(m_DateFilterScrolledComposite, SWT.NONE);
        m_DateFilterComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        
        m_DateFilterScrolledComposite.setContent(m_DateFilterComposite);
        // The minimum size is measured while the filter list is still empty. It has to be measured
        // again after rows are added so the scroll range covers them.
        m_DateFilterScrolledComposite.setMinSize(m_DateFilterComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        m_DateFilterComposite.setLayout(new GridLayout(2, false));
        
        // The status label sits in the left cell of the last row, beside the right-aligned
        // load/save buttons.
        m_DateFilterStatusLabel = new Label(m_CustomDateFilteringComposite, SWT.NONE);
        m_DateFilterStatusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        m_DateFilterStatusLabel.setText("");
        
        Composite loadAndSaveDateFiltersComposite = new Composite(m_CustomDateFilteringComposite, SWT.NONE);
        loadAndSaveDateFiltersComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        loadAndSaveDateFiltersComposite.setLayout(new GridLayout(2, false));
        
        m_DateFilterLoadButton = new Button(loadAndSaveDateFiltersComposite, SWT.NONE);
        m_DateFilterLoadButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        m_DateFilterLoadButton.setText("Load...");
        
        m_DateFilterSaveButton = new Button(loadAndSaveDateFiltersComposite, SWT.NONE);
        m_DateFilterSaveButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        m_DateFilterSaveButton.setText("Save...");
    }
}
