/*
 * Runs the shapefile loading dialog. It reacts to property-change events from the global event
 * dispatcher, from the dialog and from the current color ramp, and turns the user's choices of
 * file, attribute, features and color ramp into a shape model that is added to the data model.
 * Choosing a file starts a background job that reads the attributes and features. Choosing an
 * attribute starts a job that fetches color ramp import choices. OK may first compute the
 * attribute's min and max, then builds and registers the model in another job. The fields
 * m_ShapefileModel, m_ColorRamp, m_MinMax and m_ColorRampRange are shared by UI handlers and job
 * threads, and reset() returns them all to their empty state and closes the dialog.
 */
package gov.pelvovio.everview.dataviewer.presenters;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import gov.pelvovio.everview.dataviewer.eventproperty.ColorRampEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.ShapefileLoaderViewEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.SupportingDataEvent;
import gov.pelvovio.everview.dataviewer.managers.AnimationManager;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.models.classes.ColorRampModel;
import gov.pelvovio.everview.dataviewer.models.classes.ShapefileModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IShapefileModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.ISingleSelectionSet;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.Palettes;
import gov.pelvovio.everview.dataviewer.views.controls.ColorItemEditor;
import gov.pelvovio.everview.dataviewer.views.interfaces.IColorRampConfigView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IColorRampPaletteEditor;
import gov.pelvovio.everview.dataviewer.views.interfaces.IEverVIEWView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IShapefileDataLoaderDialog;
import gov.pelvovio.everview.internal.constants.HelpTopic;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IConstants;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.everview.dataviewer.colorramp.Palette;
import gov.pelvovio.jem.internal.collect.StructuredSelectionIterable;
import gov.pelvovio.jem.internal.events.classes.Events;
import gov.pelvovio.jem.internal.numbers.Numbers;
import gov.pelvovio.jem.internal.processor.JobCompleteListener;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.util.RunnableChecked;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;
import gov.pelvovio.jem.spatial.model.shp.ShapefileUtil;

import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.feature.FeatureCollection;
import org.geotools.util.factory.GeoTools;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.filter.FilterFactory;
import org.opengis.filter.Id;
import org.opengis.filter.identity.FeatureId;

import ucar.ma2.MAMath;

/**
 * The presenter is registered as a property-change listener in two places: globally in the
 * constructor, and on whichever ColorRamp is current through initColorRamp. propertyChange
 * therefore gets events from both and must dispatch on the event source.
 */
public class ShapefileDataLoaderPresenter extends AbstractEverVIEWPresenter<IDataModel, IShapefileDataLoaderDialog>
{
    // ===========================================================
    // Declare
    // ===========================================================

    private ColorRamp m_ColorRamp;
    /**
     * Import choices for the selected attribute, each a Properties holding a name under
     * DataLoaderPresenterUtil.NAME_KEY. An empty list means nothing has been fetched yet, and that
     * is the test handleViewAttributeSelection uses to decide whether to fetch.
     */
    private ImmutableList<Properties> m_ColorRampChoices;
    /**
     * Color ramp bounds entered by the user. Range.all() means neither side is bounded, and then
     * handleViewOk may fill the bounds from m_MinMax.
     */
    private Range<Double> m_ColorRampRange;
    /**
     * Computed min and max of the selected attribute. Null means not computed. A holder with NaN
     * values means a calculation has been started. Handlers set it back to null when the attribute
     * or the dataset state is cleared.
     */
    private MAMath.MinMax m_MinMax;
    /**
     * Model under edit. It is replaced by builder copies rather than changed in place, so every
     * update swaps this reference.
     */
    private IShapefileModel m_ShapefileModel;
    /**
     * Shape table data created once. Its attribute columns come from the supplier below, so they
     * follow whatever m_ShapefileModel holds when the table asks for them.
     */
    private ITableViewerData<SimpleFeature> m_ShapesTableData;

    // ===========================================================
    // Methods
    // ===========================================================

    public ShapefileDataLoaderPresenter(
        IDataModel p_Model,
        IShapefileDataLoaderDialog p_View
    ) throws Exception
    {
        // This registration is paired with the removal in dispose(). Without it, class-sourced
        // events such as OPEN_SHP would never reach propertyChange.
        super(p_Model, p_View);
        Events.addPropertyChangeListener(this);

        // Init
        m_ColorRampChoices = ImmutableList.of();
        // Starts from an empty model, so isValid() on it decides whether the table and pre-open
        // code treat a dataset as present.
        m_ShapefileModel = ShapefileModel.builder().build();
        m_ColorRampRange = Range.all();
        m_MinMax = null;
        // Installs an empty ramp and attaches this presenter to it. This is the same empty state
        // that reset() restores.
        initColorRamp(null);

        // The supplier is evaluated lazily, so the column names track the current model. A model
        // that is not valid yields no columns rather than failing.
        Supplier<Collection<String>> attributeNameProvider = () -> {
            return m_ShapefileModel.isValid()
                ? m_ShapefileModel.getAttributesList()
                : Arrays.asList();
        };

        m_ShapesTableData = ShapefileUtil.createTableData(attributeNameProvider);
        // The same table data instance is given to the view again after each file load in
        // handleViewFilePath.
        p_View.setShapeTableData(m_ShapesTableData);

        // Setup color ramp item editor
        p_View.setColorItemTableData(
            DataLoaderPresenterUtil.createColorItemTableViewerData(
                new Callable<ColorRamp>()
                {
                    // Returns the field at call time, so the color item table always shows the
                    // ramp most recently installed by initColorRamp, not the one present at
                    // construction.
                    @Override
                    public ColorRamp call()
                        throws Exception
                    {
                        return m_ColorRamp;
                    }
                }
            )
        );
    }

    @Override
    public void dispose()
    {
        super.dispose();
        // Undoes the global registration from the constructor so events stop reaching a disposed
        // presenter.
        Events.removePropertyChangeListener(this);
        if (m_ColorRamp != null) {
            m_ColorRamp.removePropertyChangeListener(this);
        }
    }

    /** Refresh min and max from requested feature dataset source. */
    private void handleCalculateMinMax(final Runnable p_Runnable)
    {
        // Get fields from ui
        final String filePath = m_View.getFilePath();
        // The path and attribute are captured now because the completion listener runs later,
        // after the job ends, and formats the result using these values.
        final String selectedAttribute = m_View.getAttribute();

        // Set initial min/max content
        m_MinMax = new MAMath.MinMax(Double.NaN, Double.NaN);
        // Text shown if the job never completes normally. completedNormal overwrites it with
        // "NaN", the cast numbers or "Error". An array is used so the anonymous listener can
        // assign into the effectively final local.
        final String[] minMax = new String[] { "N/A", "N/A"};
        // Clears the displayed bounds while the calculation runs.
        m_View.setMinMax(null, null);

        // Hide the view
        setViewVisible(false);

        // Execute min/max
        final IJobChangeListener jobListener = new JobCompleteListener()
        {
            // Converts the finished holder into display text. The view is shown again and the
            // labels are set on the UI thread, and only after that is the optional follow-up
            // runnable called.
            @Override
            public void completedNormal(IStatus p_status)
            {
                // Reset min/max text
                minMax[0] = "NaN";
                minMax[1] = "NaN";

                // Determine if min and max are NaN
                final Double nan = Double.NaN;
                // Conversion happens only when at least one bound is no longer NaN. When both stay
                // NaN, both labels read "NaN".
                if (!nan.equals(m_MinMax.min) || !(nan.equals(m_MinMax.max))) {
                    try {
                        // Determine the type of the selected attribute. If the attribute is
                        // non-numeric (use the special value "Feature ID" to know that a user
                        // selected the non-attribute) leave loader min/max as "NaN"
                        final boolean isFID = Objects.equal("Feature ID", selectedAttribute);
                        // For "Feature ID", isFID is checked first in the next condition, so the
                        // binding is not consulted for that choice. A non-numeric binding leaves
                        // the labels at "NaN".
                        final Class<?> binding = ShapefileUtil.getAttributeTypes(filePath).get(selectedAttribute);
                        if (isFID || Number.class.isAssignableFrom(binding)) {
                            if (isFID) {
                                final Number min = m_MinMax.min;
                                final Number max = m_MinMax.max;
                                // Feature ID bounds are cast to int. Numeric attributes are cast
                                // to their own binding class, so the text follows the attribute's
                                // type.
                                minMax[0] = String.valueOf(Numbers.cast(min, int.class));
                                minMax[1] = String.valueOf(Numbers.cast(max, int.class));
                            } else {
                                @SuppressWarnings("unchecked")
                                final Class<? extends Number> numberClass = (Class<? extends Number>) binding;
                                final Number min = m_MinMax.min;
                                final Number max = m_MinMax.max;
                                minMax[0] = String.valueOf(Numbers.cast(min, numberClass));
                                minMax[1] = String.valueOf(Numbers.cast(max, numberClass));
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure while reading types or casting shows "Error" in both labels,
                        // and the message goes to the log and the dialog.
                        minMax[0] = "Error";
                        minMax[1] = "Error";
                        log.error("Couldn't get min and max from file.", e);
                        m_View.setErrorMessage("Couldn't get min and max from file: " + e.getMessage());
                    }
                }

                // Show the view
                setViewVisible(true);

                // Update UI with calculated min/max
                m_View.runInSyncUIThread(new RunnableChecked()
                {
                    @Override
                    public void runChecked()
                        throws Exception
                    {
                        // The labels are set through runInSyncUIThread because this listener is
                        // not assumed to run on the UI thread.
                        m_View.setMinMax(minMax[0], minMax[1]);
                    }
                });

                // If caller provided, run
                if (p_Runnable != null) {
                    // The follow-up runs after the labels are set. PRESET_COLOR_RAMP_CLICKED
                    // passes handleCalculateMinMax as minMaxCalculator, so a preset can continue
                    // once the bounds exist.
                    p_Runnable.run();
                }
            }

            @Override
            public void terminated(IStatus p_Status)
            {
                // On termination the holder is dropped, so later code treats min and max as not
                // computed, and the view is restored.
                m_MinMax = null;
                setViewVisible(true);
            }
        };

        // m_MinMax is the same holder object that completedNormal reads afterwards, so the
        // listener inspects whatever values end up in it.
        ShapefileUtil.calculateMinMax(filePath, selectedAttribute, jobListener, m_MinMax);
    }

    /** Populate color ramp choices for the selected attribute and update UI. */
    private void handleViewAttributeSelection()
    {
        // Get fields from ui
        final String filePath = m_View.getFilePath();
        // Captured before the job starts so the job thread does not read view fields.
        final String attributeName = m_View.getAttribute();
        // Filled on the job thread and read by the completion listener. A fresh list is made for
        // each call, so older calls do not mix their entries in.
        final List<String> colorRampImportChoices = Lists.newArrayList();

        // Update view
        m_View.setDatasetAttributeAlias(attributeName);

        // Clear Values
        m_View.setCalculateMinMaxEnabled(true);
        // Clearing the previous attribute's bounds makes handleViewOk compute them again for the
        // new attribute.
        m_View.setMinMax(null, null);
        m_MinMax = null;
        m_ColorRampChoices = ImmutableList.of();

        // Hide the view so that other views won't open as we update it
        setViewVisible(false);

        // Setup job to update color ramps
        Job job = new Job("Updating color ramp choices")
        {
            @Override
            protected IStatus run(final IProgressMonitor p_Monitor)
            {
                // On success the job leaves the display names in colorRampImportChoices. On
                // failure it logs, shows an error and ends with CANCEL_STATUS.
                try
                {
                    // Set UI
                    beginTask(p_Monitor, "Updating color ramp choices...", IProgressMonitor.UNKNOWN);

                    // Update color ramp selections
                    if (m_ColorRampChoices.isEmpty())
                    {
                        // Choices are fetched only while the cached list is empty. Each attribute
                        // selection and reset() empty it, so every attribute gets its own choices.
                        m_ColorRampChoices = DataLoaderPresenterUtil.getColorRampImportSelections(
                            filePath,
                            attributeName
                        );
                    }

                    // Generate list of color ramp options
                    colorRampImportChoices.addAll(
                        ImmutableList.copyOf(
                            Lists.transform(
                                m_ColorRampChoices,
                                new Function<Properties, String>()
                                {
                                    @Override
                                    public String apply(final Properties p_Choice)
                                    {
                                        // Each choice must carry a name under NAME_KEY.
                                        // getRequiredCast on a choice without one throws, and the
                                        // catch below turns that into the error path.
                                        return p_Choice.getRequiredCast(DataLoaderPresenterUtil.NAME_KEY);
                                    }
                                }
                            )
                        )
                    );
                }
                catch(Exception e)
                {
                    log.error(
                        MoreObjects.toStringHelper("Unable to retrieve color ramp choices.")
                            .add("file", filePath)
                            .add("attribute", attributeName)
                            .toString(),
                        e
                    );
                    m_View.setErrorMessage("Unable to retrieve color ramp choices.");
                    // The job ends with CANCEL_STATUS instead of an error status after logging and
                    // showing the message.
                    return Status.CANCEL_STATUS;
                }

                return Status.OK_STATUS;
            }
        };
        // LONG priority and a user job make the platform run it as a longer task and report its
        // progress to the user.
        job.setPriority(Job.LONG);
        job.setUser(true);

        job.addJobChangeListener(new JobCompleteListener()
        {
            @Override
            public void completedNormal(final IStatus p_Status)
            {
                // Runs asynchronously on the UI thread, so the listener does not block while the
                // view enables loading and lists the choices.
                m_View.runInAsyncUIThread(new RunnableChecked()
                {
                    @Override
                    public void runChecked()
                        throws Exception
                    {
                        m_View.setLoadEnabled(true);
                        // The choices are shown with an empty string as the initial selection.
                        m_View.setColorRampImportSelections(colorRampImportChoices, StringUtils.EMPTY);
                        m_View.setColorRampEditorEnabled(true);
                    }
                });
            }

            @Override
            public void terminated(final IStatus p_Status)
            {
                // Do Nothing
            }

            @Override
            public void done(final IJobChangeEvent p_Event)
            {
                // super.done is kept so the base listener's handling still runs. The view is then
                // shown again for any outcome, because done is called for every finished job.
                super.done(p_Event);

                // Show the view
                setViewVisible(true);
            }
        });

        // Start loading job
        job.schedule();
    }

    /** Open open dialog to browse for a shapefile on the local system */
    private void handleViewBrowseLocal()
    {
        // Hide the view
        setViewVisible(false);

        // Open browse dialog and prompt user for a file
        final String path = m_View.showFilePrompt(
            "Select Shapefile",
            SWT.OPEN,
            new String[] { IConstants.SHAPEFILE_FILTER_NAME },
            new String[] { IConstants.SHAPEFILE_FILTER_EXTENSION },
            getLastFilterPath()
        );

        // Display the view
        if (Strings.isNullOrEmpty(path))
        {
            // A cancelled or empty prompt restores the view and leaves the form as it was.
            setViewVisible(true);
            return;
        }
        // Remembers the chosen path for the next prompt's starting directory.
        setLastFilterPath(path);

        // resetForm runs before the path is set, so values from an earlier dataset are cleared and
        // not mixed with the new file. The alias is the file name without extension, for example
        // "/data/canals.shp" gives "canals".
        m_View.runInSyncUIThread(new RunnableChecked()
        {
            @Override
            public void runChecked()
                throws Exception
            {
                // Prepare for new dataset
                m_View.resetForm();

                // Update view
                m_View.setFilePath(path);
                m_View.setDatasetFilenameAlias(Files.getNameWithoutExtension(path));
            }
        });

        // Show the view
        setViewVisible(true);
    }

    /** Refresh min and max from requested feature dataset source. */
    private void handleViewCalculateMinMax()
    {
        // A null follow-up means only the labels are refreshed and nothing runs after them.
        handleCalculateMinMax(null);
    }

    /** Handle cancel button click. */
    private void handleViewCancel()
    {
        // Cancel discards all presenter state and closes the dialog through reset().
        reset();
    }

    /** Update attribute list used by the shapefile. */
    private void handleViewFilePath()
    {
        // Get fields from ui
        final String filePath = m_View.getFilePath();

        // Hide the view so that other views won't open as we update it
        setViewVisible(false);

        // Determine the dataset alias
        final String filenameAlias = StringUtils.defaultIfEmpty(
            m_ShapefileModel.getDatasetAlias().orElse(null),
            Files.getNameWithoutExtension(filePath)
        );


        // Setup UI
        m_View.setDatasetFilenameAlias(filenameAlias);
        // Ramp saving is switched off while the new dataset opens. The initColorRamp(null) that
        // follows detaches the old ramp and installs an empty one.
        m_View.setColorRampSaveEnabled(false);

        // Reset
        initColorRamp(null);

        // Setup job to load attributes and features
        final List<String> attributeList = Lists.newArrayList();
        // These collections are filled on the job thread and read in completedNormal, after the
        // job has finished.
        final List<String> attributeDisplayList = Lists.newArrayList();
        final List<Object> features = Lists.newArrayList();
        // A one-element array lets the job replace the selection and lets the listener read the
        // replacement.
        final IStructuredSelection[] featureSelections = new IStructuredSelection[] { StructuredSelection.EMPTY };
        final Job job = new Job("Opening Dataset")
        {
            @Override
            protected IStatus run(final IProgressMonitor p_Monitor)
            {
                // Opens the file into a builder copy of the current model, so aliases, selection,
                // id filter and ramp from that model carry over. It then gathers the attribute
                // names, display strings and all features.
                try
                {
                    // Set UI
                    beginTask(p_Monitor, "Opening Dataset...", IProgressMonitor.UNKNOWN);

                    // Open shapefile
                    m_ShapefileModel = ShapefileModel.builder(m_ShapefileModel)
                        .withFilePath(filePath)
                        .build();

                    // Generate a list of attributes
                    attributeList.addAll(m_ShapefileModel.getAttributesList());

                    // Get the feature type
                    List<AttributeDescriptor> attributeDescriptors = m_ShapefileModel.getFeatureSource()
                        .get().getSchema().getAttributeDescriptors();

                    // Get a display string for each attribute
                    attributeDisplayList.addAll(Lists.transform(
                        attributeDescriptors, ShapefileUtil.getAttributeToStringTransformer()));

                    // Get shapefile features
                    Object[] featuresArray = m_ShapefileModel.getFeatureCollection().get().toArray();
                    // Every feature is listed in the table, whatever the id filter.
                    features.addAll(Lists.newArrayList(featuresArray));

                    // A stored id filter from an earlier load restores just those features as
                    // selected. Without one, every feature starts selected.
                    Id idFilter = m_ShapefileModel.getIdFilter().orElse(null);
                    if (idFilter != null) {
                        FeatureCollection<SimpleFeatureType,SimpleFeature> selections =
                            m_ShapefileModel.getFeatureCollection()
                                .get()
                                .subCollection(idFilter);
                        featureSelections[0] = new StructuredSelection(selections.toArray());
                    } else {
                        featureSelections[0] = new StructuredSelection(featuresArray);
                    }
                }
                catch (Exception e)
                {
                    final String message = "Unable to retrieve list of attributes from file.";
                    log.error(
                        MoreObjects.toStringHelper(message)
                            .add("file", filePath)
                            .toString(),
                        e
                    );

                    // Show the view
                    setViewVisible(true);
                    // The view is shown again before the error status is returned.
                    return new Status(
                        IStatus.ERROR,
                        "gov.pelvovio.jem.everview.dataviewer.app",
                        message,
                        e
                    );
                }

                return Status.OK_STATUS;
            }
        };
        // SHORT priority, because opening the dataset directly feeds the dialog the user is
        // waiting on.
        job.setPriority(Job.SHORT);

        job.addJobChangeListener(new JobCompleteListener()
        {
            // Picks the model's selected attribute, or "Feature ID" when there is none. indexOf
            // has a floor of 0, so a name missing from attributeList (indexOf gives -1) selects
            // the first entry. The alias comes from the model or from that entry's name.
            @Override
            public void completedNormal(final IStatus p_Status)
            {
                // Get attribute selected in model
                final String attributeName = m_ShapefileModel.getSelectedAttributeName().orElse(
                    "Feature ID");

                // Set selected attribute index
                final int selectionIndex = Math.max(attributeList.indexOf(attributeName), 0);

                // Get the attribute alias
                final String attributeAlias = StringUtils.defaultIfEmpty(
                    m_ShapefileModel.getSelectedAttributeAlias().orElse(null),
                    attributeList.get(selectionIndex)
                );

                m_View.runInSyncUIThread(new RunnableChecked()
                {
                    @Override
                    public void runChecked() throws Exception
                    {
                        // Starts the palette at the first preset each time a file is opened.
                        m_View.setPalette(Palettes.getPresetPalettes().iterator().next());
                        // If the shapefile model defined a color ramp use it otherwise
                        // reset to the output from initColorRamp() (reset)
                        if (m_ShapefileModel.getColorRamp().getColorItems().isEmpty()) {
                            DataLoaderPresenterUtil.handleColorRampRangeList(
                                (IColorRampConfigView) m_View,
                                initColorRamp(null)
                            );
                        } else {
                            // initColorRamp also moves this listener onto the model's ramp, so
                            // later edits to that ramp reach propertyChange as RANGE_LIST_CHANGED.
                            DataLoaderPresenterUtil.handleColorRampRangeList(
                                (IColorRampConfigView) m_View,
                                initColorRamp(m_ShapefileModel.getColorRamp())
                            );
                        }
                        m_View.setAttributeSelectionEnabled(true);
                        m_View.setAttributes(attributeDisplayList);
                        m_View.setInfoMessage("The attribute list changed.");
                        log.info("Attributes: " + Arrays.toString(attributeList.toArray()));
                        setViewVisible(true);
                        // The attribute is selected after setAttributes, so the index refers to
                        // the new list.
                        m_View.selectAttribute(selectionIndex);
                        m_View.setDatasetAttributeAlias(attributeAlias);
                        m_View.setShapeTableData(m_ShapesTableData);
                        // The input is set before the selection, so the selected features are
                        // already present in the table.
                        m_View.setInput(features);
                        m_View.setShapeSelection(featureSelections[0]);
                    }
                });
            }

            @Override
            public void terminated(final IStatus p_Status)
            {
                // Do Nothing
            }
        });
        job.setUser(true);

        // Start loading job
        job.schedule();
    }

    /** Displays shapefile dataset on the current form. */
    private void handleViewOk()
    {
        // The default allows one min/max calculation before loading when the ramp has to be
        // generated.
        handleViewOk(true);
    }

    /** Displays shapefile dataset on the current form. */
    private void handleViewOk(final boolean p_CalculateMinMaxIfColorRampEmpty)
    {
        // Cache the user selections
        final String filePath = m_View.getFilePath();
        final String selectedAttribute = m_View.getAttribute();
        final Palette palette = m_View.getPalette();
        // Empty aliases are passed on as null.
        final String datasetFilenameAlias = m_View.getDatasetFilenameAlias().isEmpty()
            ? null
            : m_View.getDatasetFilenameAlias();
        final String datasetAttributeAlias = m_View.getDatasetAttributeAlias().isEmpty()
            ? null
            : m_View.getDatasetAttributeAlias();

        // Wraps the selection so the job thread can iterate over features captured now, not over
        // the later view state.
        final StructuredSelectionIterable<SimpleFeature> selectedFeatures = StructuredSelectionIterable.of(
            m_View.getShapeSelection()
        );
        // A ramp is generated when it has no items or is flagged as auto. Otherwise the user's
        // ramp is stored as it is.
        final boolean generateAutoColorRamp = m_ColorRamp.getColorItems().isEmpty() || m_ColorRamp.isAutoColorRamp();

        m_ColorRampRange = m_View.getColorRampRangeMinMax();

        // Hide the view so that other views won't open as we update it
        setViewVisible(false);

        // Nothing is loaded without at least one selected feature.
        if(selectedFeatures.isEmpty())
        {
            m_View.setErrorMessage("Please select at least one feature to continue.");
            setViewVisible(true);
            return;
        }

        // If color ramp min/max isn't set and color ramp min missing, run min/max and re-call ok
        final boolean isColorRampRangeUnbounded = DataLoaderPresenterUtil.isUnbounded(m_ColorRampRange);
        // The first OK with a generated ramp, no entered range and no min/max starts a calculation
        // and returns. Its listener calls back with false, so there is at most one extra round.
        // Example: empty ramp, range all(), m_MinMax null, flag true gives a calculation; the
        // second call has flag false and a holder that is not null, so it goes straight to the
        // load job.
        if (generateAutoColorRamp && isColorRampRangeUnbounded && m_MinMax == null && p_CalculateMinMaxIfColorRampEmpty)
        {
            final IJobChangeListener jobListener = new JobCompleteListener()
            {
                @Override
                public void completedNormal(final IStatus p_Status)
                {
                    // The second call goes through the UI thread because handleViewOk reads view
                    // fields.
                    m_View.runInAsyncUIThread(new RunnableChecked()
                    {
                        @Override
                        public void runChecked()
                            throws Exception
                        {
                            handleViewOk(false); // Run ok again but do not allow the handler to
                                                 // run ourself again
                        }
                    });
                }

                @Override
                public void terminated(final IStatus p_Status)
                {
                    // On termination the bounds are dropped and the data model's selected shape,
                    // if any, is copied back into m_ShapefileModel.
                    m_MinMax = null;
                    initModelProperties(m_Model);
                    setViewVisible(true);
                }
            };
            // The holder has to exist before calculateMinMax is called. Being non-null, it also
            // keeps the second call from starting another calculation.
            m_MinMax = new MAMath.MinMax(Double.NaN, Double.NaN);
            ShapefileUtil.calculateMinMax(filePath, selectedAttribute, jobListener, m_MinMax);
            return;
        }

        // Start background job to load data
        final Job job = new Job("Loading data...")
        {
            @Override
            public IStatus run(final IProgressMonitor p_Monitor)
            {
                try
                {
                    // Build a new ShapefileModel
                    final ShapefileModel.Builder newShapefileModelBuilder = ShapefileModel.builder(m_ShapefileModel)
                            .withFilePath(filePath)
                            .withFilePathAlias(datasetFilenameAlias)
                            .withSelectedAttribute(selectedAttribute)
                            .withSelectedAttributeAlias(datasetAttributeAlias);

                    // Create a filter that limits data loading based on the user's feature selection
                    final FilterFactory ff = CommonFactoryFinder.getFilterFactory(GeoTools.getDefaultHints());
                    // Collects the identifiers of the selected features. Repeated ids collapse in
                    // the set.
                    final Set<FeatureId> selectionIds = Sets.newHashSet();
                    for (final SimpleFeature feature : selectedFeatures)
                    {
                        selectionIds.add(feature.getIdentifier());
                    }
                    if (selectionIds.isEmpty()) {
                        // An empty selection gets no id filter
                        newShapefileModelBuilder.withIdFilter(null);
                    } else {
                        // Match any id in the selection
                        final Id idFilter = ff.id(selectionIds);
                        newShapefileModelBuilder.withIdFilter(idFilter);
                    }

                    // A user-built ramp is kept as it is. A generated ramp with a bounded range
                    // uses that range. Otherwise computed bounds fill any missing side: reaching
                    // the last branch with only an upper bound of 5.0 and computed bounds of 0 and
                    // 9 gives a ramp from 0 to 5.0. If m_MinMax is also null, no ramp is set on
                    // the builder here.
                    if (!generateAutoColorRamp) {
                        newShapefileModelBuilder.withColorRamp(m_ColorRamp);
                    } else if (!isColorRampRangeUnbounded) {
                        log.info(String.format("Using min, max: %s - %s",
                            m_ColorRampRange.lowerEndpoint(),
                            m_ColorRampRange.upperEndpoint()));

                        newShapefileModelBuilder.withColorRampFromRange(palette,
                            m_ColorRampRange.lowerEndpoint(), m_ColorRampRange.upperEndpoint());
                    } else if (m_MinMax != null) {
                        log.info(String.format("Using min, max: %s - %s",
                            m_MinMax.min, m_MinMax.max));
                        final double min = m_ColorRampRange.hasLowerBound()
                            ? m_ColorRampRange.lowerEndpoint()
                            : m_MinMax.min;
                        final double max = m_ColorRampRange.hasUpperBound()
                            ? m_ColorRampRange.upperEndpoint()
                            : m_MinMax.max;
                        newShapefileModelBuilder.withColorRampFromRange(palette, min, max);
                    }

                    // A cancel here skips building and registering the model. The finally block
                    // still resets.
                    if (p_Monitor.isCanceled())
                    {
                        return Status.CANCEL_STATUS;
                    }

                    m_ShapefileModel = newShapefileModelBuilder.build();

                    final ISingleSelectionSet<IShapefileModel> shapeModels = m_Model.getShapeModels();
                    // Clears the selection first, then removes the model before adding it, so any
                    // entry that removeShapeModels matches to it is replaced instead of a second
                    // one being added.
                    shapeModels.select(null);
                    m_Model.removeShapeModels(ImmutableList.of(m_ShapefileModel));
                    m_Model.addShapeModels(ImmutableList.of(m_ShapefileModel));

                    return Status.OK_STATUS;
                }
                catch(Exception e)
                {
                    final String message = "Could not load data.";
                    log.error(
                        MoreObjects.toStringHelper(message)
                            .add("section", m_Model.getSectionID())
                            .add("file", filePath)
                            .add("attribute", selectedAttribute)
                            .toString(),
                        e
                    );
                    // The error status reports the failure, and reset() in the finally block still
                    // clears state and closes the dialog.
                    return new Status(
                        IStatus.ERROR,
                        "gov.pelvovio.jem.everview.dataviewer.app",
                        message,
                        e
                    );
                }
                finally
                {
                    // Runs after success, failure and cancel alike. Because it runs on the job
                    // thread, reset closes the dialog through runInSyncUIThread.
                    reset();
                }
            }
        };
        // A user job with LONG priority, like the attribute job, so loading is reported to the
        // user.
        job.setUser(true);
        job.setPriority(Job.LONG);

        // Start loading job
        job.schedule();
    }

    /** Refresh view when post open. */
    private void handleViewPostOpen()
    {
        // Do nothing
    }

    /** Prepare view for display. */
    private void handleViewPreOpen()
    {
        // Clear color ramp items
        m_View.setColorItems(new Vector<ColorItem>());
        // The ramp editor stays disabled and the import list holds a single empty entry until an
        // attribute selection fetches real choices.
        m_View.setColorRampEditorEnabled(false);
        m_View.setColorRampImportSelections(ImmutableList.of(StringUtils.EMPTY), StringUtils.EMPTY);

        // Setup editor
        DataLoaderPresenterUtil.updatePaletteOptions((IColorRampPaletteEditor) m_View);

        // Get the shapefile from the model if one is set
        initModelProperties(m_Model);

        // Set fields to model values
        if (!m_ShapefileModel.isValid()) {
            // With no valid model from the data model, the path and alias fields are left for the
            // user to fill.
            return;
        }

        // Get fields from the model
        final String path = m_ShapefileModel.getFilePath().orElse(StringUtils.EMPTY);

        // Determine the dataset alias
        final String filenameAlias = StringUtils.defaultIfEmpty(
            m_ShapefileModel.getDatasetAlias().orElse(null),
            Files.getNameWithoutExtension(path)
        );

        // Setup UI
        m_View.setFilePath(path);
        // The alias shown is the model's own alias when it is not empty, otherwise the file name
        // without extension. For example, a model with no alias at "/data/levee.shp" shows
        // "levee".
        m_View.setDatasetFilenameAlias(filenameAlias);
    }

    /** Replace the current color ramp and move this listener to it. */
    private ColorRamp initColorRamp(final ColorRamp p_ColorRamp)
    {
        // Detaching from the old ramp first keeps RANGE_LIST_CHANGED events from discarded ramps
        // out of propertyChange.
        if (m_ColorRamp != null) {
            m_ColorRamp.removePropertyChangeListener(this);
        }
        // Null installs a new empty ColorRampModel, so m_ColorRamp is never null after this call.
        m_ColorRamp = p_ColorRamp == null ? ColorRampModel.of() : p_ColorRamp;
        m_ColorRamp.addPropertyChangeListener(this);
        // Returns the installed ramp so callers can pass it straight on, as handleViewFilePath
        // does with handleColorRampRangeList.
        return m_ColorRamp;
    }

    /** Get Shapefile from the model if one is set */
    private void initModelProperties(final IDataModel p_Model)
    {
        // Only a selected shape model is copied. With no selection, m_ShapefileModel keeps its
        // current value.
        final ISingleSelectionSet<IShapefileModel> shapeModels = p_Model.getShapeModels();
        if (shapeModels.getSelection().isPresent()) {
            IShapefileModel shapeModel = shapeModels.getSelection().get();
            m_ShapefileModel = ShapefileModel.builder(shapeModel).build();
        }
    }

    /** Dispatch supporting data, view and color ramp events. */
    @Override
    public void propertyChange(PropertyChangeEvent p_Event)
    {
        // Declare
        final Object source = p_Event.getSource();

        // Handled event properties classes
        if(source.equals(SupportingDataEvent.class))
        {
            // Class-sourced events carry their type in the property name. Names that match no enum
            // constant are ignored and logged only in debug mode.
            SupportingDataEvent event = null;
            try
            {
                event = SupportingDataEvent.valueOf(p_Event.getPropertyName());
            }
            catch(IllegalArgumentException e)
            {
                if(Debug.debug())
                {
                    log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
                }
            }

            if(event != null)
            {
                switch(event)
                {
                    case OPEN_SHP:

                        WorkbenchManager wbManager = WorkbenchManager.getInstance();
                        int sectionID = m_Model.getSectionID();
                        Object newValue = p_Event.getNewValue();
                        int activeSectionID = wbManager.getActiveSectionID();
                        boolean eventForSection = Objects.equal(newValue, sectionID);
                        boolean eventForActiveSection = Objects.equal(newValue, -1) && Objects.equal(activeSectionID, sectionID);
                        // This check ignores the event value: when no section is active, the first
                        // section in use accepts any OPEN_SHP.
                        boolean eventForOpenSection = Objects.equal(activeSectionID, -1) && Objects.equal(Iterables.getFirst(wbManager.getSectionIDsInUse(), -1), sectionID);

                        // Opens for an event naming this section, for -1 while this section is
                        // active, or when no section is active and this is the first one in use.
                        // Example: section 2, active -1, sections in use [2, 5] gives 2 opening
                        // and 5 ignoring.
                        if (eventForSection || eventForActiveSection || eventForOpenSection)
                        {
                            // Pause animations
                            AnimationManager.pauseIfAnimating();

                            // Open view
                            m_View.open();

                            // Without a selected shape model there is nothing to edit, so the file
                            // prompt opens right away.
                            if(!m_Model.getShapeModels().getSelection().isPresent())
                            {
                                handleViewBrowseLocal();
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        // Handled view event properties classes
        if(source.equals(m_View) || source.equals(ShapefileLoaderViewEvent.class) || source instanceof ColorItemEditor)
        {
            // View events may come from the view itself, from the event enum class, or from a
            // color item editor in the ramp table.
            ShapefileLoaderViewEvent event = null;
            try
            {
                event = ShapefileLoaderViewEvent.valueOf(p_Event.getPropertyName());
            }
            catch(IllegalArgumentException e)
            {
                if(Debug.debug())
                {
                    log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
                }
            }

            if(event != null)
            {
                switch(event)
                {
                case ATTRIBUTE_SELECTION_CHANGED:
                    handleViewAttributeSelection();
                    break;

                case BROWSE_LOCAL_CLICKED:
                    handleViewBrowseLocal();
                    break;

                case CALCULATE_MIN_MAX_CLICKED:
                    handleViewCalculateMinMax();
                    break;

                case CANCEL_CLICKED:
                    handleViewCancel();
                    break;

                case CLEAR_COLOR_RAMP_CLICKED:
                    DataLoaderPresenterUtil.handleViewClearColorRamp(
                        (IEverVIEWView) m_View,
                        m_ColorRamp
                    );
                    break;

                case COLOR_RANGE_ADDED:
                    // The new value must be a ColorItem. The cast throws ClassCastException for
                    // any other type.
                    DataLoaderPresenterUtil.handleColorRampRangeAdded(
                        (IColorRampConfigView) m_View,
                        m_ColorRamp,
                        this::initColorRamp,
                        ColorItem.class.cast(p_Event.getNewValue())
                    );
                    break;

                case FILE_PATH_CHANGED:
                    handleViewFilePath();
                    break;

                case HELP_CLICKED:
                    displayHelp(HelpTopic.SHAPEFILE_LOADER_DIALOG);
                    break;

                case IMPORT_COLOR_RAMP_CLICKED:
                    DataLoaderPresenterUtil.handleViewImportColorRamp(
                        (IColorRampConfigView) m_View,
                        m_ColorRamp,
                        m_ColorRampChoices,
                        this::initColorRamp
                    );
                    break;

                case LOAD_COLOR_RAMP_CLICKED:
                    DataLoaderPresenterUtil.handleViewLoadColorRamp(
                        (IColorRampConfigView) m_View,
                        m_ColorRamp,
                        this::initColorRamp
                    );
                    break;

                case OK_CLICKED:
                    handleViewOk();
                    break;

                case PRESET_COLOR_RAMP_CLICKED:
                    // Declare
                    final Callable<MAMath.MinMax> currentMinMax =
                        new Callable<MAMath.MinMax>()
                        {
                            @Override
                            public MAMath.MinMax call() throws Exception
                            {
                                return m_MinMax;
                            }
                        };

                    // Passing the method reference lets the util compute min/max and continue with
                    // its own runnable once the labels are set.
                    final Consumer<Runnable> minMaxCalculator = this::handleCalculateMinMax;

                    // The util reads min/max lazily through currentMinMax and writes its chosen
                    // range back through the lambda, which replaces m_ColorRampRange for the next
                    // OK.
                    DataLoaderPresenterUtil.handleViewPresetColorRamp(
                        (IColorRampConfigView) m_View,
                        m_ColorRamp,
                        this::initColorRamp,
                        currentMinMax,
                        (Range<Double> p_range) -> m_ColorRampRange = p_range,
                        minMaxCalculator
                    );
                    break;

                case SAVE_COLOR_RAMP_CLICKED:
                    // The attribute is wrapped because the view may report none.
                    DataLoaderPresenterUtil.handleViewSaveColorRamp(
                        (IEverVIEWView) m_View,
                        Optional.ofNullable(m_View.getAttribute()),
                        m_ColorRamp
                    );
                    break;

                case VIEW_POST_OPEN:
                    handleViewPostOpen();
                    break;

                case VIEW_PRE_OPEN:
                    handleViewPreOpen();
                    break;

                default:
                    log.warn(String.format("Unhandled event type: %s", event));
                    break;
                }
            }
        }

        // Handled color ramp events
        else if(source instanceof ColorRamp)
        {
            // This branch is reached only when the source matched none of the view sources above.
            ColorRampEvent event = null;
            try
            {
                event = ColorRampEvent.valueOf(p_Event.getPropertyName());
            }
            catch(IllegalArgumentException e)
            {
                if(Debug.debug())
                {
                    log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
                }
            }

            if(event != null)
            {
                switch(event)
                {
                case RANGE_LIST_CHANGED:
                    // The source is known to be a ColorRamp from the instanceof check, so the
                    // table is rebuilt from the ramp that changed.
                    DataLoaderPresenterUtil.handleColorRampRangeList(
                        (IColorRampConfigView) m_View,
                        ColorRamp.class.cast(source)
                    );
                    break;

                default:
                    log.warn(String.format("Unhandled event type: %s", event));
                    break;
                }
            }
        }
    }

    /** Clear internal properties and close the view. */
    private void reset()
    {
        // Restores exactly the state set up by the constructor, including a fresh empty ramp with
        // this listener attached.
        m_ColorRampChoices = ImmutableList.of();
        m_ShapefileModel = ShapefileModel.builder().build();
        m_ColorRampRange = Range.all();
        m_MinMax = null;
        initColorRamp(null);

        // Clear current selection if set
        final ISingleSelectionSet<IShapefileModel> shapeModels = m_Model.getShapeModels();
        // With the selection cleared, the next OPEN_SHP finds no selected model and goes straight
        // to the file prompt.
        shapeModels.select(null);

        m_View.runInSyncUIThread(new RunnableChecked()
        {
            @Override
            public void runChecked() throws Exception
            {
                // The dialog is closed only when it has a shell, so a reset with the dialog not
                // open does not try to close it.
                if(m_View.getShell() != null)
                {
                    m_View.close();
                }
            }
        });
    }
}
