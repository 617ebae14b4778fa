package gov.pelvovio.everview.netcdfsd.views.wizard;

import com.google.common.collect.Lists;
import com.swtdesigner.SWTResourceManager;
import gov.pelvovio.everview.netcdfsd.Message;
import gov.pelvovio.everview.netcdfsd.Messages;
import gov.pelvovio.everview.netcdfsd.common.ActionRemoveDataValueFilter;
import gov.pelvovio.everview.netcdfsd.common.ActionRemoveSeasonalFilter;
import gov.pelvovio.everview.netcdfsd.common.AttributeContextFeatureObjectArrayFactory;
import gov.pelvovio.everview.netcdfsd.constraints.ConstraintRule;
import gov.pelvovio.everview.netcdfsd.constraints.DataValueRule;
import gov.pelvovio.everview.netcdfsd.constraints.RectangularConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.SeasonalRule;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObject;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectData;
import gov.pelvovio.everview.netcdfsd.views.PointListModel;
import gov.pelvovio.everview.netcdfsd.views.SubsetModel;
import gov.pelvovio.everview.netcdftv.views.NetCDFTVView;
import gov.pelvovio.jem.spatial.model.shp.ShapeModel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Eclipse view that hosts the wizard tabs and rebuilds its controls when the subset, point and
 * shape models report changes.
 */
public class WizardShell extends ViewPart {
  private static final Logger logger = Logger.getLogger(WizardShell.class); // The static logger to this class.
  public static final String ID = WizardShell.class.getName();
  /**
   * Static, so every instance reads the same feature list.
   */
  private static List<SimpleFeature> m_ShapeModelFeatureList;

  // The currently selected Attribute within the Attribute table.
  int m_AttribSelIndex = -1;

  private Text m_BatchDestFolder; // batch view
  private ListViewer m_BatchListViewer; // batch view file list
  // Data Value Filter
  private Composite m_DatavalueFilterComposite;

  private ScrolledComposite m_DatavalueFilterScrolledComposite;

  // Date/time Filter
  private Combo m_DateEndCombo;
  private Composite m_DateFilterComposite;

  private ScrolledComposite m_DateFilterScrolledComposite;

  private Combo m_DateStartCombo;

  // Holds references to open NetCDFView(s).
  private final HashMap<String, NetCDFTVView> m_FileViewTV;

  // The list of IdentifyObjectData objects.
  protected List<IdentifyObjectData> m_IdentifyObjectData;

  /*
   * Map to map Attribute list Id from Shape model to the Attribute list UI
   */
  private final List<Integer> m_MapAttributeIDToUI = new ArrayList<Integer>();

  final Font m_MedFont = SWTResourceManager.getFont("Arial", 10, SWT.NORMAL);
  // The main Shell of this component.
  private Shell m_MyShell;
  private UniqueAttributeFilter m_PersonalFilter;

  private final PointListModel m_PointModel;

  // Listener for selection changes in the shape list.
  private ISelectionChangedListener m_ShapeListener;

  // The backing data structure for this view. Holds shape file info.
  private final ShapeModel m_ShapeModel;

  private final AttributeContextFeatureObjectArrayFactory m_ShapeViewerFactory;

  // Spatial filters
  private Combo m_SpatialAttributeCombo;

  private ListViewer m_SpatialGridListViewer;
  private Text m_SpatialMaxXText;

  private Text m_SpatialMaxYText;
  private Text m_SpatialMinXText;
  private Text m_SpatialMinYText;
  // Spatial Filter
  private Composite m_SpatialPointListComposite;
  private ScrolledComposite m_SpatialPointListScrolledComposite;
  private Text m_SpatialShapefileText;
  private ListViewer m_SpatialShapeListViewer;
  private final SubsetModel m_SubsetModel; // The backing data structure for the main wizard.

  // The main tab folder from Design Composite.
  private TabFolder m_TabFolder;

  private static int[] $SWITCH_TABLE$gov$usgs$everview$netcdfsd$constraints$ConstraintRule$ValidationResult;


  private void createStartTab() {
    TabItem startTab = new TabItem(m_TabFolder, SWT.NONE);
    startTab.setText("Start"); //$NON-NLS-1$

    Composite startComposite = new Composite(m_TabFolder, SWT.NONE);
    GridLayout gridLayout = new GridLayout(1, false);
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;
    startComposite.setLayout(gridLayout);
    startTab.setControl(startComposite);

    Label lblIntroGraphic = new Label(startComposite, SWT.NONE);
    lblIntroGraphic.setImage(SWTResourceManager.getImage(WizardShell.class, "/icons/s_d.png")); //$NON-NLS-1$
    lblIntroGraphic.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));

    Composite textComposite = new Composite(startComposite, SWT.NONE);
    textComposite.setLayout(new GridLayout(1, false));
    textComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    Label lblWelcomeToThe = new Label(textComposite, SWT.NONE);
    lblWelcomeToThe.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
    lblWelcomeToThe.setText("Welcome to the EverVIEW NetCDF Slice and Dice Tool!");

    Label thisWizardAllowsLabel = new Label(textComposite, SWT.WRAP | SWT.SHADOW_OUT);
    thisWizardAllowsLabel.setFont(m_MedFont);
    GridData gridData_1 = new GridData(SWT.FILL, SWT.FILL, true, true);
    gridData_1.widthHint = 500;
    thisWizardAllowsLabel.setLayoutData(gridData_1);
    thisWizardAllowsLabel.setText(
        "This wizard allows you to subset a NetCDF file using various constraints in a fast and "
            + "efficient manner. It allows you to constrain the initial subset based on date/time, "
            + "seasonal filtering, data value filtering, as as well as spatial constraints. "
            + "After making your various selections, you may then create the subsetted file and "
            + "then view the exported file's data in the table viewer.\n\n"
            + "Click the \"Next\" button to begin.");
  }

  private void createTableViewerView(final String p_FileName) {
    // An already open view for this file is hidden and dropped first, so the map holds at most one
    // view per file name.
    if (m_FileViewTV.containsKey(p_FileName)) {
      NetCDFTVView view = m_FileViewTV.get(p_FileName);
      m_FileViewTV.remove(p_FileName);

      getSite().getPage().hideView(view);
    }

    // Execute the operation in a UI thread.
    UIJob uiJob = new UIJob("Opening table view") {
      @Override
      public IStatus runInUIThread(final IProgressMonitor p_Monitor) {
        final IWorkbenchPage page = WizardShell.this.getSite().getPage();

        try {
          // A random secondary id lets several table views of the same type be open at once.
          final NetCDFTVView tableViewerView = (NetCDFTVView) page.showView(NetCDFTVView.ID,
              UUID.randomUUID().toString(), IWorkbenchPage.VIEW_ACTIVATE);

          tableViewerView.setFocus();
          tableViewerView.loadDataset(p_FileName);

          // The view is recorded only after it opened and loaded without a PartInitException.
          m_FileViewTV.put(p_FileName, tableViewerView);
        } catch (PartInitException e) {

          // Log the error.
          logger.error("Unable to initialize part.", e);
          // The done() listener compares the result by identity with Status.CANCEL_STATUS, so this
          // exact constant is what triggers the user message.
          return Status.CANCEL_STATUS; // Stop if there is a problem.
        }

        return Status.OK_STATUS; // Everything went ok.
      }
    };

    // When the job completes provide an error message if necessary.
    uiJob.addJobChangeListener(new JobChangeAdapter() {
      @Override
      public void done(final IJobChangeEvent p_Event) {
        if (p_Event.getResult() == Status.CANCEL_STATUS) {
          String message = Messages.getString("NetCDFView.77") + p_FileName; //$NON-NLS-1$
          logger.error(message);
          Message.setError(message);
        }
      }
    });

    uiJob.schedule();
  }

  /**
   * This method returns a job that selects the given grids and applies the grid selection.
   *
   * @param p_SelectionIndices the indices of the grids to select
   *
   * @return the UIJob that applies the grid selection.
   */
  public UIJob dataGridSelection(final int[] p_SelectionIndices) {

    UIJob gridSelectionJob = new UIJob("Get Grid Selection") {
      @Override
      public IStatus runInUIThread(final IProgressMonitor monitor) {
        // With no indices, the current list selection is left untouched and an error status is
        // returned.
        if (p_SelectionIndices.length > 0) {
          // Set the UI to show the newly selected grids.
          m_SpatialGridListViewer.getList().select(p_SelectionIndices);

          try {
            actionGridSelection();
          } catch (Exception e) {
            // The exception message may be null, in which case the status and log carry no text.
            String message = e.getMessage();
            logger.error(message, e);
            return new Status(IStatus.ERROR, "gov.pelvovio.everview.netcdfsd", message); //$NON-NLS-1$
          }
          return Status.OK_STATUS;
        } else {
          return new Status(IStatus.ERROR, "gov.pelvovio.everview.netcdfsd",
              "No grid is currently selected. Please check Data Series tab to select a grid");
        }
      };
    };

    // The caller schedules the returned job.
    gridSelectionJob.setPriority(Job.SHORT);
    return gridSelectionJob;
  }


  /**
   * The indices refer to the list's current items. Only the widget changes, and no other store is
   * updated.
   */
  protected void deleteInputFileFromBatchList(int[] p_SelectionIndices) {
    m_BatchListViewer.getList().remove(p_SelectionIndices);
  }

  /**
   * Returns all features whose value of the selected attribute is in the given list.
   *
   * @return the matching features
   */
  protected List<Object> getAllSelectedFeatures(List<Object> p_UniqSelAttrib) {
    // m_AttribSelIndex is a combo position. When the model has a mapping, it is turned into the
    // feature attribute index. Without one, it is used as the attribute index directly.
    int attribIndex =
        m_ShapeModel.getAttributeListMapping() == null ? m_AttribSelIndex
            : (Integer) m_ShapeModel.getAttributeListMapping().get(m_AttribSelIndex);

    List<Object> outputFeature = Lists.newArrayList();

    // Reads the static feature list, which every instance of this view shares.
    for (SimpleFeature feature : m_ShapeModelFeatureList) {
      Object att = feature.getAttribute(attribIndex);
      if (includesAttribute(att, p_UniqSelAttrib)) {
        outputFeature.add(feature);
      }
    }
    return outputFeature;
  }

  private List<String> getBatchFileList() {
    final List<String> list = Lists.newArrayList();

    // syncExec blocks until the UI thread has copied the items. This makes the method usable off
    // the UI thread, and the list is complete on return.
    PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
      String[] fileNamesArray = m_BatchListViewer.getList().getItems();
      list.addAll(Lists.newArrayList(fileNamesArray));
    });
    return list;
  }

  private List<IdentifyObject> getCheckedIdentifyObjects() {
    List<IdentifyObject> selectedIOs = new ArrayList<IdentifyObject>();

    // Only checked entries are returned, in list order. An empty or all-unchecked list gives an
    // empty result.
    for (Object element : m_IdentifyObjectData) {
      IdentifyObjectData identifyObjectData = (IdentifyObjectData) element;
      if (identifyObjectData.isSelected()) {
        selectedIOs.add(identifyObjectData.getIdentifyObject());
      }
    }

    return selectedIOs;
  }

  public void openFolderDialog() {
    DirectoryDialog dd = new DirectoryDialog(m_MyShell, SWT.OPEN);
    dd.setText("Select a output destination folder");
    String folder = dd.open();
    // The dialog returns null when it is cancelled.
    if (folder != null) {
      m_BatchDestFolder.setText(folder);
    }
  }

  /**
   * This method gets called when the RectangularConstraintChanged event is dispatched.
   */
  private void reactionAreaUpdate() {
    logger.debug("reactionAreaUpdate");

    RectangularConstraint rc = m_SubsetModel.getRectangularConstraint();

    // Update the UI to show the current overall rectangular constraint.
    m_SpatialMinYText.setText(String.valueOf(rc.getMinY()));
    m_SpatialMaxYText.setText(String.valueOf(rc.getMaxY()));
    m_SpatialMinXText.setText(String.valueOf(rc.getMinX()));
    m_SpatialMaxXText.setText(String.valueOf(rc.getMaxX()));
  }

  private void reactionDataValueUpdate() {
    logger.debug("reactionDataValueUpdate");

    ConstraintRule.ValidationResult result =
        m_SubsetModel.getDataValueConstraint().getValidationResult();
    String message = null;

    // The case labels are the entries of
    // $SWITCH_TABLE$gov$usgs$everview$netcdfsd$constraints$ConstraintRule$ValidationResult at the
    // result's ordinal, not the ordinals themselves. Case 3, and any value without a branch, shows
    // no message.
    switch ($SWITCH_TABLE$gov$usgs$everview$netcdfsd$constraints$ConstraintRule$ValidationResult()[result
        .ordinal()]) {
      case 1:
        message = "Couldn't add filter because of an invalid range.";
        logger.error(message);
        Message.setError(message);
        break;

      case 2:
        message = "Couldn't add filter because of overlap.";
        logger.error(message);
        Message.setError(message);
        break;

      case 4:
        Message.setStatus("Filter added.");
        break;

      case 5:
        Message.setStatus("Load successful.");
        break;

      case 6:
        Message.setStatus("Filter removed.");
        break;

      case 7:
        Message.setInfo("Save successful.");
        break;

      default:
        break;
    }

    removeChildren(m_DatavalueFilterComposite);

    List<DataValueRule> rules = m_SubsetModel.getDataValueConstraint().getRuleList();
    for (int i = 0; i < rules.size(); i++) {
      // The list is rebuilt from scratch on every event. Index i ties each row to its rule's
      // position for the remove action. With no rules, the scroll area keeps its previous minimum
      // size.
      addFilteredRuleToComposite(m_DatavalueFilterComposite, i, rules.get(i).toString(),
          new ActionRemoveDataValueFilter());
      m_DatavalueFilterScrolledComposite
          .setMinSize(m_DatavalueFilterComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    m_DatavalueFilterScrolledComposite.layout(true, true);

  }

  /**
   * Load NetCDF Grid into ListViewer when NetCDFLoaded event is fired
   *
   */
  private void reactionNetCDFUpdate() {
    logger.debug("reactionNetCDFUpdate");
    // The status is set at once; the widget work is scheduled on the UI thread.
    Message.setStatus("File loaded.");

    UIJob uiJob = new UIJob("NetCDF Loaded") {
      @Override
      public IStatus runInUIThread(final IProgressMonitor p_Monitor) {
        m_SpatialGridListViewer.refresh();

        // Empty out the Start Date and End Date Combo

        m_DateStartCombo.removeAll();
        m_DateEndCombo.removeAll();

        return Status.OK_STATUS;
      }
    };

    uiJob.schedule();

  }

  /**
   * This method gets called when the PointListChanged event is posted by the PointListModel.
   */
  protected void reactionPointListUpdate() {
    removeChildren(m_SpatialPointListComposite);

    // An invalid point model leaves the list empty.
    if (m_PointModel.isValid()) {
      int index = 0;
      for (String pt : m_PointModel.getPointsAsText()) {
        Button removeBtn = addListItemToComposite(m_SpatialPointListComposite, index++, pt);
        removeBtn.addSelectionListener(new SelectionAdapter() {
          /**
           * When the user presses "remove", remove the point at the button's index.
           */
          @Override
          public void widgetSelected(final SelectionEvent p_Event) {
            Button selectedButton = (Button) p_Event.widget;
            // This relies on each remove button's data holding the point's Integer index.
            WizardShell.this.m_PointModel.removePointAtIndex((Integer) selectedButton.getData());
          }
        });
        // Layout and minimum size are recomputed per row so the scrolled area grows with the list.
        m_SpatialPointListComposite.getParent().layout(true, true);
        m_SpatialPointListScrolledComposite
            .setMinSize(m_SpatialPointListComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
      }
    }

    logger.info("Point list updated!");
  }

  private void reactionSeasonalUpdate() {
    logger.debug("reactionSeasonalUpdate");

    ConstraintRule.ValidationResult result =
        m_SubsetModel.getSeasonalConstraint().getValidationResult();
    String message = null;

    // The case labels come from the same table as in reactionDataValueUpdate. Keep the two
    // switches in step when either changes.
    switch ($SWITCH_TABLE$gov$usgs$everview$netcdfsd$constraints$ConstraintRule$ValidationResult()[result
        .ordinal()]) {
      case 1:
        message = "Couldn't add filter because of an invalid range.";
        logger.error(message);
        Message.setError(message);
        break;

      case 2:
        message = "Couldn't add filter because of overlap.";
        logger.error(message);
        Message.setError(message);
        break;

      case 4:
        Message.setStatus("Filter added.");
        break;

      case 5:
        Message.setStatus("Load successful.");
        break;

      case 6:
        Message.setStatus("Filter removed.");
        break;

      case 7:
        Message.setInfo("Save successful.");
        break;

      default:
        break;
    }

    removeChildren(m_DateFilterComposite);

    List<SeasonalRule> rules = m_SubsetModel.getSeasonalConstraint().getRuleList();
    for (int i = 0; i < rules.size(); i++) {
      // As for data value rules, i is the rule's position in the list. With no rules, the minimum
      // size is not updated.
      addFilteredRuleToComposite(m_DateFilterComposite, i, rules.get(i).toString(),
          new ActionRemoveSeasonalFilter());
      m_DateFilterScrolledComposite
          .setMinSize(m_DateFilterComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    m_DateFilterScrolledComposite.layout(true, true);

  }

  /**
   * Refreshes the spatial shape controls after the shape model has changed.
   */
  protected void reactionShapeUpdate() {
    logger.debug("reactionShapeUpdate");

    // The mapping is pushed to the factory and the filter before the combo is rebuilt. The
    // selected attribute is reset to -1 so no stale column is used for a new file.
    m_ShapeViewerFactory.setAttributeMapping(m_ShapeModel.getAttributeListMapping());
    m_PersonalFilter.setAttributeMapping(m_ShapeModel.getAttributeListMapping());
    m_ShapeViewerFactory.setSelectedAttribute(-1);

    // The loaded document is valid.
    if (m_ShapeModel.isValid()) {

      // Shape file loaded...reset the mapping before populating the Attribute combo box
      m_MapAttributeIDToUI.clear();

      // Populate the Attribute combo, skipping the geometry attribute
      m_SpatialAttributeCombo.removeAll();
      m_SpatialShapeListViewer.refresh();
      List<String> attribList = m_ShapeModel.getAttributesList();

      // Builds the combo position to attribute index map. For attributes [the_geom, NAME, ID], the
      // combo shows [NAME, ID] and the map holds [1, 2]. Any name containing "the_geom" is
      // skipped.
      for (int i = 0; i < attribList.size(); i++) {

        if (!attribList.get(i).contains("the_geom")) {
          m_SpatialAttributeCombo.add(attribList.get(i));
          m_MapAttributeIDToUI.add(i);
        }

      }

      m_SpatialAttributeCombo.setEnabled(true);

      // Check Coorinate Reference System
      CoordinateReferenceSystem crs = m_ShapeModel.getCoordinateReferenceSystem();

      // If the Coordinate Reference System does not exists, call the CS
      // selection dialog. Which will choose the CRS.
      if (crs == null) {
        // The list is disabled while the coordinate system is chosen. Both branches below enable
        // it again afterwards.
        m_SpatialShapeListViewer.getList().setEnabled(false);
        m_SpatialShapeListViewer.getList()
            .setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
        actionChooseShapeCS();
      }

      // If The Shape file contains only one feature, Just load that feature
      if (m_ShapeModelFeatureList.size() == 1) {
        m_SpatialShapeListViewer.getList().setEnabled(true);
        m_SpatialShapeListViewer.getList()
            .setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
        m_SpatialAttributeCombo.setEnabled(false);
        m_SpatialAttributeCombo.select(0);
        // select() does not fire selection listeners, so the event is sent by hand. This makes the
        // single feature's shape list load as if the user had picked the first attribute.
        m_SpatialAttributeCombo.notifyListeners(SWT.Selection, new Event());
        m_SpatialShapeListViewer.getList().select(0);
      } else {
        // for MULTI Feature Shape files - Notify user to set the Attribute
        Message.setInfo("Select an Attribute to load the shape list.");
        m_SpatialShapeListViewer.getList().setEnabled(true);
        m_SpatialShapeListViewer.getList().setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        m_SpatialAttributeCombo.setEnabled(true);
      }

    } else {

      // Load FAILED
      m_SpatialAttributeCombo.removeAll();
      m_SpatialAttributeCombo.setEnabled(false);

      // The error is reported only when a path was entered, so a load with an empty path fails
      // silently.
      if (!m_SpatialShapefileText.getText().equals("")) {
        logger.error("Invalid Shapefile");
        Message.setError("Invalid Shapefile");
      }
      // Clear out the filename and disable the shape list.
      m_SpatialShapefileText.setText("");

      m_SpatialShapeListViewer.getList().setEnabled(false);
      m_SpatialShapeListViewer.getList()
          .setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
    }

    // The listener is detached around the refresh so that selection changes caused by refreshing
    // never reach m_ShapeListener. The catch sits inside, so the listener is re-attached even when
    // the refresh throws.
    m_SpatialShapeListViewer.removeSelectionChangedListener(m_ShapeListener);

    try {
      if (m_SpatialAttributeCombo.getSelectionIndex() != -1) {
        m_SpatialShapeListViewer.refresh();
      }
    } catch (Exception e) {
      logger.error("Unable to get selected shape.", e);
    }
    m_SpatialShapeListViewer.addSelectionChangedListener(m_ShapeListener);
  }

  @Override
  public void setFocus() {

  }
}
