package gov.pelvovio.everview.netcdfsd.views.wizard;
import com.google.common.base.Preconditions;
import gov.pelvovio.everview.netcdfsd.Message;
import gov.pelvovio.everview.netcdfsd.Messages;
import gov.pelvovio.everview.netcdfsd.common.ActionRemoveFilter;
import gov.pelvovio.everview.netcdfsd.common.AttributeContextFeatureObjectArrayFactory;
import gov.pelvovio.everview.netcdfsd.constraints.DateRangeConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.RectangularConstraint;
import gov.pelvovio.everview.netcdfsd.views.SubsetModel;
import gov.pelvovio.jem.spatial.model.shp.ShapeModel;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;
import org.geotools.data.FeatureSource;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.util.factory.GeoTools;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.FilterFactory;
import org.opengis.filter.Id;
import org.opengis.filter.identity.FeatureId;

public class WizardShell extends ViewPart {

    private static final Logger logger = Logger.getLogger(WizardShell.class);

    /**
     * This stays -1 until an attribute is chosen in actionSelectAttribute.
     */
    int m_AttribSelIndex = -1;

    private ListViewer m_BatchListViewer;

    private Combo m_DateEndCombo;

    private Combo m_DateEndFilterCombo;

    private Button m_DateFilterLoadButton;

    private Button m_DateFilterSaveButton;

    private ScrolledComposite m_DateFilterScrolledComposite;

    private final SimpleDateFormat m_DateFormat;

    private Button m_DateMonthFilterAddButton;

    private Combo m_DateMonthFilterCombo;

    private Button m_DateRangeFilterAddButton;

    private Combo m_DateStartCombo;

    private Combo m_DateStartFilterCombo;

    private Boolean m_FileExporting;

    private Boolean m_FileGridded;

    private Boolean m_FileLoaded;

    private Text m_InputFileText;

    /**
     * Maps a combo selection index to an attribute index, so its order must match the items in
     * m_SpatialAttributeCombo.
     */
    private final List<Integer> m_MapAttributeIDToUI = new ArrayList<>();

    private Shell m_MyShell;

    private Button m_NavigationBackButton;

    private Button m_NavigationNextButton;

    private Text m_OutputFileText;

    private UniqueAttributeFilter m_PersonalFilter;

    private Text m_ReviewInputFileText;

    private Text m_ReviewOutputFileText;

    private final ShapeModel m_ShapeModel;

    private final AttributeContextFeatureObjectArrayFactory m_ShapeViewerFactory;

    private Combo m_SpatialAttributeCombo;

    private Button m_SpatialCoordinatesButton;

    private Text m_SpatialMaxXText;

    private Text m_SpatialMaxYText;

    private Text m_SpatialMinXText;

    private Text m_SpatialMinYText;

    private Label m_SpatialShapefileStatusLabel;

    private Text m_SpatialShapefileText;

    private ListViewer m_SpatialShapeListViewer;

    private final SubsetModel m_SubsetModel;

    private TabFolder m_TabFolder;

    private int m_TempTabIndex;

    private WizardFactory m_WizardFactory;

    protected synchronized void actionSaveDataValueFilters() {
        String path = m_WizardFactory.askForFile(SWT.SAVE, new String[]{"*.xml"}, new String[]{"XML Data Value Filters File(*.xml)"});
        // A null path throws NullPointerException before the try block, so it is neither logged
        // nor shown through Message.
        path = Preconditions.checkNotNull(path);

        try {
            Boolean saveFile = true;

            // A file that already holds data value constraints always triggers the overwrite
            // prompt. Any other file prompts only if it exists, so a new path is written without
            // asking.
            if (m_SubsetModel.getDataValueConstraint().checkType(path)) {
                if (!m_WizardFactory.askYesNo("Overwrite?", "File contains existing data value constraints. \nDo you want to continue and overwrite the existing file?")) {
                    saveFile = false;
                }
            } else {
                File f = new File(path);
                if (f.exists()) {
                    if (!m_WizardFactory.askYesNo("Overwrite?", "File contains data other than data value constraints. \nDo you want to continue and overwrite the existing file?")) {
                        saveFile = false;
                    }
                }
            }

            if (saveFile) {
                m_SubsetModel.getDataValueConstraint().save(path);
            }

        } catch (Exception e) {
            String message = new StringBuilder("Couldn't save file: ").append(path).toString();
            logger.error(message,e);
            Message.setError(message);
        }
    }

    protected synchronized void actionSaveDateFilters() {

        String path = m_WizardFactory.askForFile(SWT.SAVE, new String[]{"*.xml"}, new String[]{"XML Date Filters File(*.xml)"});
        path = Preconditions.checkNotNull(path);

        try {
            Boolean saveFile = true;

            // This follows the same rules as the data value save: prompt for an existing seasonal
            // file or for any other existing file, and write a new path without asking.
            if (m_SubsetModel.getSeasonalConstraint().checkType(path)) {
                if (!m_WizardFactory.askYesNo("Overwrite?", "This file contains existing seasonal constraints. \nDo you want to continue and overwrite the existing file?")) {
                    saveFile = false;
                }
            } else {
                File f = new File(path);
                if (f.exists()) {
                    if (!m_WizardFactory.askYesNo("Overwrite?", "This file contains data other than seasonal constraints. \nDo you want to continue and overwrite the existing file?")) {
                        saveFile = false;
                    }
                }
            }

            if (saveFile) {
                m_SubsetModel.getSeasonalConstraint().save(path);
            }

        } catch (Exception e) {
            String message = new StringBuilder("An error occurred while saving the file: ").append(path).toString();
            logger.error(message,e);
            Message.setError(message);
        }
    }

    protected synchronized void actionSelectAttribute() {
        logger.debug("actionSelectAttribute");

        ListViewer shapeList = m_SpatialShapeListViewer;
        Combo attribSel = m_SpatialAttributeCombo;

        // SWT returns -1 here when nothing is selected in the combo.
        int uiSelIndex = attribSel.getSelectionIndex();

        // The list input is reset below on both branches, even when the list is disabled.
        if (uiSelIndex < 0) {
            // List is now invalid.
            shapeList.getList().setEnabled(false);
        } else {
            // Update selected attribute index.
            m_AttribSelIndex = m_MapAttributeIDToUI.get(uiSelIndex);

            // Update shape feature object factory.
            m_ShapeViewerFactory.setSelectedAttribute(m_AttribSelIndex);

            // Update personal filter.
            m_PersonalFilter.setAttribute(m_AttribSelIndex, m_ShapeModel);

            // Enable proper components.
            shapeList.getList().setEnabled(true);

            // Reset filter and status.
            m_ShapeModel.setFilterId(null);
            m_SpatialShapefileStatusLabel.setText("Select one or more shapes to use as a constraint.");
        }

        // Should always reset list.
        shapeList.setInput(m_ShapeModel);
    }

    protected synchronized void actionSelectShape() {
        ListViewer shapeListViewer = m_SpatialShapeListViewer;
        IStructuredSelection selection = (IStructuredSelection) shapeListViewer.getSelection();

        if (!selection.isEmpty()) {
            List<Object> selectedShapes = getAllSelectedFeatures(selection.toList());
            FilterFactory ff = CommonFactoryFinder.getFilterFactory(GeoTools.getDefaultHints());
            // A set is used so that a feature selected through both its decorated and plain form
            // adds only one id.
            Set<FeatureId> selectionIds = new HashSet<FeatureId>();

            // Items that are neither DecoratedFeature nor SimpleFeature are skipped without
            // notice.
            for (Object o : selectedShapes) {
                logger.error("Shape type: " + o.getClass().getName());

                if (o instanceof AttributeContextFeatureObjectArrayFactory.DecoratedFeature) {

                    AttributeContextFeatureObjectArrayFactory.DecoratedFeature feature = (AttributeContextFeatureObjectArrayFactory.DecoratedFeature) o;
                    SimpleFeature shape = feature.getFeature();
                    FeatureId featureId = ff.featureId(shape.getID());

                    selectionIds.add(featureId);

                } else if (o instanceof SimpleFeature) {
                    SimpleFeature shape = (SimpleFeature) o;
                    FeatureId featureId = ff.featureId(shape.getID());

                    selectionIds.add(featureId);
                }
            }

            // If no selected item is of either handled type, this builds an id filter with an
            // empty set rather than clearing it with null.
            Id idFilter = ff.id(selectionIds);
            m_ShapeModel.setFilterId(idFilter);
            logger.debug("Set filter");
        } else {
            // An empty selection clears the filter with null instead of installing an empty id
            // filter.
            m_ShapeModel.setFilterId(null);
        }

        logger.debug("actionSelectShape");
    }

    protected synchronized void actionSetAreaConstraints() {
        Double minX = parseDouble(m_SpatialMinXText),
                maxX = parseDouble(m_SpatialMaxXText),
                minY = parseDouble(m_SpatialMinYText),
                maxY = parseDouble(m_SpatialMaxYText);

        // If any field fails to parse, the existing rectangle is left unchanged and only a status
        // message is shown.
        if (minX == null || maxX == null || minY == null || maxY == null) {
            logger.info("Area constraints are invalid.");
            Message.setStatus("Area constraints are invalid.");
        } else {
            logger.debug(new StringBuilder("actionSetAreaConstraints: ")
                    .append(Double.toString(minX))
                    .append(",")
                    .append(Double.toString(maxX))
                    .append(",")
                    .append(Double.toString(minY))
                    .append(",")
                    .append(Double.toString(maxY))
                    .toString()
            );

            RectangularConstraint areaC = m_SubsetModel.getRectangularConstraint();

            areaC.setArea(minX, maxX, minY, maxY);
            logger.debug(areaC);
            logger.info("Area constraints updated.");
            Message.setStatus("Area constraints updated.");
        }
    }

    private synchronized boolean actionSetTimeConstraints() {

        logger.debug("actionSetTimeConstraints");

        Combo minC = m_DateStartCombo;
        Combo maxC = m_DateEndCombo;

        DateRangeConstraint dateRange = m_SubsetModel.getDateRangeConstraint();

        try {
            Date start = null;
            Date end = null;
            Boolean enableFiltering = false;

            // With no selection the previous start date in the constraint is left as it was, not
            // cleared. The same holds for the end date below.
            if (minC.getSelectionIndex() != -1) {
                // If the start text fails to parse, the end and the enable step are skipped, so
                // the filter widgets keep their previous enabled state.
                start = m_DateFormat.parse(minC.getText());
                dateRange.setStart(start);
            }

            if (maxC.getSelectionIndex() != -1) {
                end = m_DateFormat.parse(maxC.getText());
                dateRange.setEnd(end);
            }

            // The filter widgets are enabled only when both ends were chosen in this call, even if
            // the constraint already held older dates.
            if (start != null && end != null) {
                enableFiltering = true;
            }

            m_DateFilterScrolledComposite.setEnabled(enableFiltering);
            m_DateMonthFilterAddButton.setEnabled(enableFiltering);
            m_DateRangeFilterAddButton.setEnabled(enableFiltering);
            m_DateStartFilterCombo.setEnabled(enableFiltering);
            m_DateEndFilterCombo.setEnabled(enableFiltering);
            m_DateMonthFilterCombo.setEnabled(enableFiltering);
            m_DateFilterLoadButton.setEnabled(enableFiltering);
            m_DateFilterSaveButton.setEnabled(enableFiltering);
        } catch (ParseException e) {
            logger.error("Unable to parse time constraints.", e);
        }

        // This returns true on every path, including a parse failure.
        return true;
    }

    protected synchronized void actionShapefileOpen() {
        String fileURI = m_SpatialShapefileText.getText();

        // An empty path only shows a message; the shape model and feature list are left untouched.
        if (fileURI.equals("")) {
            Message.setInfo(Messages.getString("NetCDFView.78"));
        } else {
            try {
                // Open shape file
                m_ShapeModel.open(fileURI);

                // Set feature list
                FeatureSource<SimpleFeatureType, SimpleFeature> f = m_ShapeModel.getFeatureSource();
                setSimpleFeatureList(f);

            } catch (Exception e) {
                String message = new StringBuilder("Error opening shapefile ")
                        .append(fileURI)
                        .append(": ")
                        .append(e.getMessage())
                        .toString();

                logger.error(message,e);
                Message.setError(message);
            }
        }
    }

    /**
     * The guards run in wizard order and the first failing one wins, pulling the user back to the
     * earliest tab whose prerequisite is unmet. Moving a guard changes which message appears when
     * several prerequisites are missing.
     */
    private void actionSwitchTab() {
        Message.setStatus("");

        m_TempTabIndex = m_TabFolder.getSelectionIndex();

        if (m_TempTabIndex > 1 && !m_FileLoaded) {
            // The assignment inside setSelection keeps m_TempTabIndex equal to the tab actually
            // shown, so the switch below sets the buttons for the corrected tab, not the requested
            // one.
            m_TabFolder.setSelection(m_TempTabIndex = 1);
            logger.warn("File not loaded. Please open a file to start.");
            Message.setError("File not loaded. Please open a file to start.");
        } else if (m_TempTabIndex > 1 && m_InputFileText.getText().equals("")) {
            m_TabFolder.setSelection(m_TempTabIndex = 1);
            logger.warn("Source file not selected. Please open a file to start.");
            Message.setError("Source file not selected. Please open a file to start.");
        } else if (m_TempTabIndex > 1 && m_OutputFileText.getText().equals("")) {
            m_TabFolder.setSelection(m_TempTabIndex = 1);
            logger.warn("Destination file not selected. Please select a destination file.");
            Message.setError("Destination file not selected. Please select a destination file.");
        } else if (m_TempTabIndex > 2 && !m_FileGridded) {
            m_TabFolder.setSelection(m_TempTabIndex = 2);
            logger.warn("Data series not selected. At least one data series must be selected to start constraining.");
            Message.setError("Data series not selected. At least one data series must be selected to start constraining.");
        } else if (m_TempTabIndex > 3
                && (m_DateStartCombo.getSelectionIndex() == -1 || m_DateEndCombo.getSelectionIndex() == -1)
                && m_DateStartCombo.getItemCount() > 0) {
            m_TabFolder.setSelection(m_TempTabIndex = 3);
            Message.setInfo(Messages.getString("NetCDFView.50"));
        } else if (m_TempTabIndex > 5
                && m_SpatialCoordinatesButton.getSelection()
                && (m_SpatialMinXText.getText().length() <= 0
                || m_SpatialMinYText.getText().length() <= 0
                || m_SpatialMaxXText.getText().length() <= 0
                || m_SpatialMaxYText.getText().length() <= 0)) {
            m_TabFolder.setSelection(m_TempTabIndex = 5);
            Message.setInfo(Messages.getString("NetCDFView.80"));
        } else if (m_FileExporting) {
            m_TabFolder.setSelection(6);
            return;
        }

        // These defaults are restored on every switch; the cases below then override them for the
        // first tab, the file tab and the review tab.
        m_NavigationBackButton.setEnabled(true);
        m_NavigationNextButton.setText("Next");
        m_NavigationNextButton.setEnabled(true);

        switch (m_TempTabIndex) {
            case 0:
                m_NavigationBackButton.setEnabled(false);
                break;
            case 1:
                if (!m_FileLoaded) {
                    m_NavigationNextButton.setEnabled(false);
                }
                break;
            case 6:
                m_ReviewInputFileText.setText(m_InputFileText.getText());
                m_ReviewOutputFileText.setText(m_OutputFileText.getText());
                m_NavigationNextButton.setText("Export");

                // Fill review information here.
                actionFillReview();

                break;
        }
    }

    private synchronized void addFilteredRuleToComposite(Composite p_Composite, Integer p_Key, String p_DisplayText, final ActionRemoveFilter actionCallback) {
        Button removeButton = addListItemToComposite(p_Composite, p_Key, p_DisplayText);

        removeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent p_Event) {
                Button selectedButton = (Button) p_Event.widget;
                // The removal key is read from the button's data, so addListItemToComposite must
                // store p_Key there.
                actionCallback.removeFilter(m_SubsetModel, (Integer) selectedButton.getData());
            }
        });

        // Calling this causes the vertical scrollbar to appear if it is necessary to view the new item.
        p_Composite.getParent().layout(true, true);
    }

    protected void addInputFileToBatchList() {

        FileDialog fd = new FileDialog(m_MyShell, SWT.MULTI);
        fd.setFilterNames(new String[]{"NetCDF File(*.nc)"});
        fd.setFilterExtensions(new String[]{"*.nc"});
        fd.setText("Please choose the file(s) to include.");

        String path = fd.open();
        // SWT's FileDialog.open returns null on cancel, which makes this throw
        // NullPointerException with the given message.
        path = Preconditions.checkNotNull(path, "No files selected!");

        StringBuffer buf = null;
        String[] fileNames = fd.getFileNames();
        // Each entry of filePaths lines up with fileNames by index, and all entries share the
        // single filter path of the dialog.
        String[] filePaths = new String[fileNames.length];
        for (int i = 0; i < fileNames.length; i++) {
            buf = new StringBuffer();

            buf.append(fd.getFilterPath());
            // The separator is added only when the filter path lacks one. For example, "/data"
            // with "a.nc" gives "/data/a.nc", while "C:\" with "a.nc" gives "C:\a.nc".
            if (buf.charAt(buf.length() - 1) != File.separatorChar) {
                buf.append(File.separatorChar);
            }
            buf.append(fileNames[i]);
            filePaths[i] = buf.toString();
        }

        m_BatchListViewer.add(filePaths);
    }

    protected void checkSubclass() {
    }
}
