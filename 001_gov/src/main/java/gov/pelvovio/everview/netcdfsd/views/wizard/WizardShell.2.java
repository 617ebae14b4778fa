package gov.pelvovio.everview.netcdfsd.views.wizard;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import gov.pelvovio.everview.netcdfsd.Message;
import gov.pelvovio.everview.netcdfsd.constraints.DataValueRule;
import gov.pelvovio.everview.netcdfsd.constraints.SeasonalRule;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectData;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectKMLModel;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectXMLModel;
import gov.pelvovio.everview.netcdfsd.preferences.PrefKey;
import gov.pelvovio.everview.netcdfsd.preferences.PrefVal;
import gov.pelvovio.everview.netcdfsd.views.NetCDFModel;
import gov.pelvovio.everview.netcdfsd.views.PointListModel;
import gov.pelvovio.everview.netcdfsd.views.SubsetModel;
import gov.pelvovio.jem.spatial.model.shp.ShapeModel;
import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import ucar.nc2.dt.GridDatatype;

public class WizardShell extends ViewPart{
  private final static Logger logger = Logger.getLogger(WizardShell.class);

  private final NetCDFModel m_NetCDFModel;
  private final SubsetModel m_SubsetModel;
  private final PointListModel m_PointModel;
  private final ShapeModel m_ShapeModel;
  private final IdentifyObjectXMLModel m_IdentifyModel;
  private final IdentifyObjectKMLModel m_IdentifyKMLModel;
  protected List<IdentifyObjectData> m_IdentifyObjectData;

  private WizardFactory m_WizardFactory;

  private String m_TempFileName;

  private ListViewer m_BatchListViewer;

  private Text m_InputFileText;
  private Text m_OutputFileText;

  private Button m_DataValueEnableCustomFilteringCheckButton;

  private Combo m_DateStartCombo;
  private Combo m_DateEndCombo;
  private Button m_EnableCustomDateCheckButton;

  private Composite m_ReviewComposite;
  private Text m_ReviewSpatialConstraintsText;
  private Text m_ReviewDataSeriesText;
  private Text m_ReviewDatavalueFiltersText;
  private Text m_ReviewSeasonalFiltersText;
  private Text m_ReviewDateRangeText;
  private Text m_ReviewBatchFileListTxt;

  private Button m_SpatialNoneButton;
  private Button m_SpatialCoordinatesButton;
  private Button m_SpatialPointListButton;
  private Button m_SpatialShapefileButton;

  private Text m_SpatialLoadPointFile;
  private Text m_SpatialMinXText;
  private Text m_SpatialMinYText;
  private Text m_SpatialMaxXText;
  private Text m_SpatialMaxYText;
  private Text m_InputXMLText;
  private Text m_SpatialShapefileText;
  private ListViewer m_SpatialShapeListViewer;

  private Group m_IdentifyObjectsTableComposite;
  private Composite m_SpatialBottomComposite;

  /**
   * Rebuilds every review text from the current widget and model state. Each section falls back to
   * a fixed "none" message when nothing usable is set.
   */
  protected void actionFillReview() {
    // checked exceptions (e.g. from closing the feature iterator) are rethrown unchecked
    try {
      String tempString = "";

      // / update the batch summary
      org.eclipse.swt.widgets.List batchList = m_BatchListViewer.getList();
      StringBuilder batchFileListBuilder = new StringBuilder(tempString);
      if (batchList.getItemCount() > 0) {
        String batchItems[] = batchList.getItems();
        for (String item : batchItems) {
          batchFileListBuilder.append(item + "\n");
        }
        batchFileListBuilder.trimToSize();
        m_ReviewBatchFileListTxt.setText("Files to be batched: \n" + batchFileListBuilder.toString());
      }
      else {
        m_ReviewBatchFileListTxt.setText("No files selected.");
      }

      // / update the data series summary
      List<GridDatatype> gridList = m_SubsetModel.getGridSelection();
      // Only null counts as no selection. An empty list is shown through List.toString as "[]".
      if (gridList == null) {
        logger.debug("No Data Series Selected");
        m_ReviewDataSeriesText.setText("No Data Series Selected");
      }
      else {
        String gridListString = gridList.toString();
        logger.debug(gridListString);
        m_ReviewDataSeriesText.setText(gridListString);
      }

      // / update date summary
      int startVal = m_DateStartCombo.getText().length();
      int endVal = m_DateEndCombo.getText().length();
      // Only emptiness is checked. Non-empty combo text is shown as typed, without parsing it as a
      // date.
      if (startVal == 0 || endVal == 0) {
        logger.debug("No time interval chosen.");
        m_ReviewDateRangeText.setText("No time interval chosen.");
      }
      else {
        tempString = "Date/Time Start: " + m_DateStartCombo.getText() + "\n";
        tempString += "Date/Time End:   " + m_DateEndCombo.getText();
        logger.debug(tempString);
        m_ReviewDateRangeText.setText(tempString);
      }

      // / update the Seasonal Filtering summary
      if ((m_EnableCustomDateCheckButton.getSelection())
          && (m_SubsetModel.getSeasonalConstraint().getRuleList().isEmpty() == false)) {
        tempString = "";
        for (SeasonalRule rule : m_SubsetModel.getSeasonalConstraint().getRuleList()) {
          tempString += rule.toString() + "\n";
        }
        // trim drops the newline after the last rule. The batch list above keeps its trailing
        // newline.
        tempString = tempString.trim();
        logger.debug(tempString);
        m_ReviewSeasonalFiltersText.setText(tempString);
      }
      else {
        tempString = "No seasonal filters added.";
        logger.debug(tempString);
        m_ReviewSeasonalFiltersText.setText(tempString);
      }

      // / update the DataValue Filtering summary
      if ((m_DataValueEnableCustomFilteringCheckButton.getSelection())
          && (m_SubsetModel.getDataValueConstraint().getRuleList().isEmpty() == false)) {
        tempString = "";
        for (DataValueRule rule : m_SubsetModel.getDataValueConstraint().getRuleList()) {
          tempString += rule.toString() + "\n";
        }
        tempString = tempString.trim();
        logger.debug(tempString);
        m_ReviewDatavalueFiltersText.setText(tempString);
      }
      else {
        tempString = "No data value filters added.";
        logger.debug(tempString);
        m_ReviewDatavalueFiltersText.setText(tempString);
      }

      // / update the spatial constraints summary
      tempString = "";
      if (m_SpatialNoneButton.getSelection()) {
        tempString += "No spatial constraints selected.";
      }
      else if (m_SpatialShapefileButton.getSelection()) {
        FeatureCollection<SimpleFeatureType, SimpleFeature> features = m_ShapeModel.getFilteredFeatureCollection();
        // A null filter id counts as no selection even when the collection has features.
        if (m_ShapeModel.getFilterId() == null || features == null || features.isEmpty()) {
          tempString += "No shapes selected.";        
        }
        else {
          tempString += "Selected shapes:";
          try (FeatureIterator<SimpleFeature> featureIterator = features.features()) {
            while (featureIterator.hasNext()) {
              final SimpleFeature feature = featureIterator.next();
              tempString += "\n  " + feature.getID();
            }
          }
        }
      }
      // The coordinate and point-list branches assign tempString instead of appending to it, so
      // they discard any text the none or shapefile branches wrote. The Identify Object text below
      // is appended to whatever is left.
      if (m_SpatialCoordinatesButton.getSelection()) {
        // / update SpatialConstraints Filtering summary
        if ((m_SpatialMinXText.getText().isEmpty()) || (m_SpatialMaxXText.getText().isEmpty())
            || (m_SpatialMinYText.getText().isEmpty()) || (m_SpatialMaxYText.getText().isEmpty())) {
          tempString = "No proper spatial constraints were specified.";
        }
        else {
          // X is labelled longitude and Y latitude only when the model reports lat/long
          // coordinates.
          if (m_NetCDFModel.isLatLong()) {
            tempString = "Minimum Longitude: " + m_SpatialMinXText.getText() + "\n";
            tempString += "Maximum Longitude:   " + m_SpatialMaxXText.getText() + "\n";
            tempString += "Minimum Latitude: " + m_SpatialMinYText.getText() + "\n";
            tempString += "Maximum Latitude:   " + m_SpatialMaxYText.getText();
          }
          else {
            tempString = "Minimum X: " + m_SpatialMinXText.getText() + "\n";
            tempString += "Maximum X:   " + m_SpatialMaxXText.getText() + "\n";
            tempString += "Minimum Y: " + m_SpatialMinYText.getText() + "\n";
            tempString += "Maximum Y:   " + m_SpatialMaxYText.getText();
          }
        }      
      }
      if (m_SpatialPointListButton.getSelection()) {
        if (m_PointModel != null && m_PointModel.isValid()) {
          tempString = "";
          logger.info("# of points : " + m_PointModel.numPoints());
          for (String pointStr : m_PointModel.getPointsAsText()) {
            tempString += pointStr + "\n";
          }
          tempString = tempString.trim();
        }
        else {
          tempString = "No valid points were loaded, there will be no spatial constraints.";
        }
      }
      if (!Strings.isNullOrEmpty(m_InputXMLText.getText())) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("The chosen Identify Object XML file is " + m_InputXMLText.getText() + "\n");
        stringBuilder.append("Selected Identify Objects: \n");
        // m_IdentifyObjectData must be non-null here. Only selected entries are listed, so a
        // non-empty list with nothing selected shows just the header.
        if (!m_IdentifyObjectData.isEmpty()) {
          for (IdentifyObjectData identifyObjectData : m_IdentifyObjectData) {
            if (identifyObjectData.isSelected()) {
              stringBuilder.append(identifyObjectData.getName() + " " + identifyObjectData.getType() + "\n");
            }
          }
          tempString += stringBuilder.toString();
        }
        else {
          stringBuilder.append(" No Identify Objects Selected.");
          tempString += stringBuilder.toString();
        }
      }
      m_ReviewSpatialConstraintsText.setText(tempString);
      // The layout is redone through all descendants so the texts can resize to their new
      // contents.
      m_ReviewComposite.layout(true, true);
    } catch (Throwable undeclared) {
      throw rethrow$(undeclared);
    }
  }

  /**
   * The suggested name is the output prefix plus the input file name, or plus "file.nc" before any
   * input file is chosen. The dialog starts from the current output text.
   */
  protected synchronized void actionFindDestination() {
    // / choose an output file
    String dir = m_WizardFactory.askForDest(SWT.SAVE,
        new String[] { "*.nc" }, new String[] { "NetCDF File(*.nc)" }, m_OutputFileText
            .getText(), PrefVal.getString(PrefKey.OUTPUT_FILE_PREFIX)
            + ((m_TempFileName != null) ? m_TempFileName : "file.nc"));
    m_OutputFileText.setText(dir);
  }

  protected synchronized void actionFindIOXMLFile() {
    logger.debug("Finding Identify Object XML/KML File");
    String xmlFileName = m_WizardFactory.askForFile(SWT.OPEN, new String[] { "*.xml;*.kml;*.kmz" },
        new String[] { " Supported Types  (*.xml, *.kml, *.kmz)"} );
    // checkNotNull throws NullPointerException on a null name before any widget is touched, so a
    // returned value is always non-null here.
    if (Preconditions.checkNotNull(xmlFileName) != null) {
      m_InputXMLText.setText(xmlFileName);
      // Selection listeners fire before parsing, so they see the new path even if loading fails
      // below.
      m_InputXMLText.notifyListeners(SWT.Selection, new Event());
      String errorMessage = String.format("Error getting the Identify Objects from the specified file: %s", xmlFileName);
      try {
        // The list is cleared before loading. endsWith is case-sensitive, so a name matching
        // neither extension leaves the list empty before createIOTable runs.
        m_IdentifyObjectData.clear();
        if (xmlFileName.endsWith(".xml")) {
          m_IdentifyObjectData = m_IdentifyModel.setIdentifyObjectDataList(xmlFileName);
        }
        else if (xmlFileName.endsWith(".kml") || xmlFileName.endsWith(".kmz")) {
          m_IdentifyObjectData = m_IdentifyKMLModel.setKMLIdentifyObjectDataList(xmlFileName);
        }
        // The result of createIOTable replaces the loaded list, and the review page and the table
        // check below read that list.
        m_IdentifyObjectData = createIOTable();
        if (!m_IdentifyObjectData.isEmpty()) {
          // The table is brought to the top of the stack only when objects were found. Otherwise
          // the bottom composite keeps its previous top control.
          StackLayout sl = (StackLayout) m_SpatialBottomComposite.getLayout();
          sl.topControl = m_IdentifyObjectsTableComposite;
          m_SpatialBottomComposite.layout();
          m_SpatialBottomComposite.setVisible(true);
        }
      } catch (NoSuchAuthorityCodeException e) {
        logger.error(errorMessage, e);
        Message.setError(errorMessage);
      } catch (FactoryException e) {
        logger.error(errorMessage, e);
        Message.setError(errorMessage);
      } catch (Exception e) {
        logger.error(errorMessage, e);
        Message.setError(errorMessage);
      }
    }
  }

  protected synchronized void actionFindNetCDFFile() {
    // / choose a NetCDF File
    String inputFileName = m_WizardFactory.askForFile(SWT.OPEN, new String[] { "*.nc" }, new String[] { "NetCDF File(*.nc)" });
    // A null name throws here, before any field or the cached name changes.
    inputFileName = Preconditions.checkNotNull(inputFileName);
    m_InputFileText.setText(inputFileName);

    File tempFileName = new File(inputFileName);
    m_TempFileName = tempFileName.getName();
    // Pattern.quote keeps the dots in the file name from acting as regex wildcards. For
    // "/data/run.nc" the name is "run.nc" and barry[0] is "/data/", so the output becomes "/data/"
    // + prefix + "run.nc".
    String[] barry = inputFileName.split(Pattern.quote(m_TempFileName));
    m_OutputFileText.setText(barry[0] + PrefVal.getString(PrefKey.OUTPUT_FILE_PREFIX) + m_TempFileName);
    // Listeners are notified only after the output path is set, so they see both fields updated.
    m_InputFileText.notifyListeners(SWT.Selection, new Event());
  }

  protected synchronized void actionFindPointFile() {
    logger.debug("Finding Point File");
    String pointFileName = m_WizardFactory.askForFile(SWT.OPEN, new String[] { "*.csv" }, new String[] { "Comma Separated Values(*.csv)" });
    pointFileName = Preconditions.checkNotNull(pointFileName);
    m_SpatialLoadPointFile.setText(pointFileName);
    m_SpatialLoadPointFile.notifyListeners(SWT.Selection, new Event());
  }

  protected synchronized void actionFindShapeFile() {
    logger.debug("Finding Shape File");
    String shapeFileName = m_WizardFactory.askForFile(SWT.OPEN, new String[] { "*.shp" }, new String[] { "ESRI ShapeFile(*.shp)" });
    shapeFileName = Preconditions.checkNotNull(shapeFileName);
    m_SpatialShapefileText.setText(shapeFileName);
    m_SpatialShapefileText.notifyListeners(SWT.Selection, new Event());
    // The list viewer is refreshed after the listeners have reacted to the new shapefile path.
    m_SpatialShapeListViewer.refresh();
  }

  /**
   * Parse failures are reported by exception message only. The point model keeps whatever state
   * the failed parse left behind.
   */
  protected synchronized void actionGetPointsFromFile() {
    try {
      m_PointModel.getPointsFromFile();
    } catch (Exception e) {
      String error = e.getMessage();
      logger.error("Error parsing point file: " + error);
      Message.setError(error);
    }
  }
}
