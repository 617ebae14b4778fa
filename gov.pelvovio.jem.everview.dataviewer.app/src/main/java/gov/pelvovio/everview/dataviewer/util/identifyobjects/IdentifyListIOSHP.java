/*
 * Reads identify objects from a shapefile and writes them back out as shapefiles. Opening runs in
 * two background jobs with a dialog between them: the first checks the file and loads it into a
 * ShapeModel, then the UI thread shows a dialog where the user picks a naming attribute and
 * features, and on OK a second job turns the filtered features into IdentifyObjects in the
 * caller's native CRS. The dialog, the model and the selection listener are held in fields, so the
 * model must exist before the view is built and the listener before any model update reaches the
 * dialog. Saving groups objects by geometry type and writes one lat/lon shapefile per type,
 * because a shapefile holds a single geometry type.
 */
package gov.pelvovio.everview.dataviewer.util.identifyobjects;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import gov.pelvovio.everview.dataviewer.eventproperty.MessageEvent;
import gov.pelvovio.everview.dataviewer.views.classes.ShapefileLoaderDialog;
import gov.pelvovio.everview.dataviewer.views.interfaces.IShapefileLoaderDialog;
import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.CoordinateTransformer;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.everview.dataviewer.api.util.JobFamily;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObjectLabelProviderType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ViewUtil;
import gov.pelvovio.jem.everview.dataviewer.util.classes.WorldWindGeometry;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.internal.util.Logging;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.spatial.model.GeometryType;
import gov.pelvovio.jem.spatial.model.NamedGeometry;
import gov.pelvovio.jem.spatial.model.shp.DecoratedFeature;
import gov.pelvovio.jem.spatial.model.shp.ShapeModel;
import gov.pelvovio.jem.spatial.model.shp.ShapefileUtil;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.geotools.data.DataUtilities;
import org.geotools.data.DefaultTransaction;
import org.geotools.data.FeatureStore;
import org.geotools.data.Transaction;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.data.store.ContentFeatureSource;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.SchemaException;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.util.factory.GeoTools;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.FilterFactory;
import org.opengis.filter.Id;
import org.opengis.filter.identity.FeatureId;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.TransformException;

import ucar.ma2.InvalidRangeException;

/**
 * ID Objects I/O for the Shapefile format.
 */
class IdentifyListIOSHP extends IdentifyListIO {
	/**
	 * Created in initView on the UI thread and set to null at the start of each open, which makes
	 * shapeModelUpdated ignore model events until the dialog exists.
	 */
	private IShapefileLoaderDialog m_Dialog;
	/**
	 * Replaced on every open; the extraction job reads its filtered features, and a cancelled
	 * dialog resets it and sets it to null.
	 */
	private ShapeModel m_ShapefileModel;
	/**
	 * Built in initModel and attached to the dialog by shapeModelUpdated; it turns the dialog's
	 * shape selection into the model's id filter.
	 */
	private ISelectionChangedListener m_ShapeListener;
	/**
	 * Kept in one final field so the same instance that was added can later be removed; a new
	 * lambda would not match the registered one.
	 */
	private final PropertyChangeListener m_ShapeModelListener = (e) -> shapeModelUpdated();

	/**
	 * Lets a lambda that throws checked exceptions be passed where a plain Consumer is required.
	 * Any exception, checked or unchecked, comes out wrapped in a RuntimeException whose cause is
	 * the original, which getIdentifyObjects unwraps again.
	 */
	public static <T> Consumer<T> consumer(ExceptionalConsumer<T> p_Consumer) {
		return i -> {
			try {
				p_Consumer.accept(i);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		};
	}

	@FunctionalInterface
	public interface ExceptionalConsumer<T> {
		void accept(T p_Value) throws Exception;
	}

	/**
	 * Values are added by position, so this order must match createSchema's attribute order.
	 * Passing null to buildFeature leaves the builder to choose the feature id.
	 */
	private static SimpleFeature createFeature(SimpleFeatureType p_Schema, Geometry p_Geometry, String p_ID) {
		SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(p_Schema);
		// the geometry is added first, followed by the name attribute
		featureBuilder.add(p_Geometry);
		featureBuilder.add(p_ID);
		final SimpleFeature newFeature = featureBuilder.buildFeature(null);
		return newFeature;
	}

	/**
	 * Each geometry is converted from native coordinates to lat/lon with the object's own
	 * transformer, and its name fills the Name attribute. Any transform failure stops the whole
	 * collection and propagates to save.
	 */
	private static FeatureCollection<SimpleFeatureType, SimpleFeature> createFeatureCollection(
			SimpleFeatureType p_Schema, List<IdentifyObject> p_IdentifyObjects, CRSTransformer p_CRSTransformer)
			throws SchemaException, IOException, InvalidRangeException, TransformException {

		DefaultFeatureCollection featureCollection = new DefaultFeatureCollection(null, null);

		for (IdentifyObject identifyObject : p_IdentifyObjects) {
			String name = identifyObject.getName();
			Geometry nativeGeom = identifyObject.getGeometry();
			Geometry latLonGeom = identifyObject.getCRSTransformer().nativeToLatLon(nativeGeom);

			SimpleFeature feature = createFeature(p_Schema, latLonGeom, name);
			featureCollection.add(feature);
		}
		return featureCollection;
	}

	/**
	 * Groups the objects by geometry type. The EnumMap keeps keys in enum declaration order,
	 * copyOf preserves that order, and objects keep their input order within each list. An empty
	 * input gives an empty map, so save writes no files.
	 */
	private static ImmutableMap<GeometryType, List<IdentifyObject>> createIdentifyObjectMap(List<IdentifyObject> p_IdentifyObjects) {
		Map<GeometryType, List<IdentifyObject>> map = Maps.newEnumMap(GeometryType.class);

		for (IdentifyObject idObject : p_IdentifyObjects) {
			GeometryType type = idObject.getType();

			if (!map.containsKey(type)) {
				List<IdentifyObject> emptyList = Lists.newArrayList();
				map.put(type, emptyList);
			}

			map.get(type).add(idObject);
		}

		return ImmutableMap.copyOf(map);
	}

	/**
	 * For POLYGON the type is named "Polygon" with spec "the_geom:Polygon:srid=4326,Name:String",
	 * giving a geometry column followed by a string Name column. Any type not listed throws
	 * IllegalArgumentException before anything is written.
	 */
	private static SimpleFeatureType createSchema(GeometryType p_GeometryType)
			throws SchemaException {

		String spec = "";
		switch (p_GeometryType) {
		case MULTILINE:
			spec = "MultiLineString";
			break;

		case MULTIPOINT:
			spec = "MultiPoint";
			break;

		case MULTIPOLYGON:
			spec = "MultiPolygon";
			break;

		case POINT:
			spec = "Point";
			break;

		case POLYGON:
			spec = "Polygon";
			break;

		default:
			throw new IllegalArgumentException("Unknown Identify Object type: " + p_GeometryType);
		}

		// parameterized geometry type
		String geomKey = "the_geom";
		String geomDefStr = String.format("%s:%s:srid=%s", geomKey, spec, "4326");

		// shapefile can't support long column names
		String nameField = "Name:String";

		SimpleFeatureType schema = DataUtilities.createType(spec, geomDefStr + "," + nameField);
		return schema;
	}

	/**
	 * Get file path suggestions for each type of geometry we're outputting.
	 */
	private static ImmutableMap<GeometryType, String> getFilePathSuggestions(String p_BaseFilePath, ImmutableSet<GeometryType> p_Types) {
		Preconditions.checkNotNull(p_Types);

		// With no types there is nothing to write, so no paths are suggested.
		if (p_Types.isEmpty()) {
			return ImmutableMap.of();
		}

		// A single type keeps the caller's path unchanged, so only mixed output gets suffixed
		// names.
		if (p_Types.size() == 1) {
			return ImmutableMap.of(p_Types.iterator().next(), p_BaseFilePath);
		}

		// scrape the base file's attributes
		String path = FilenameUtils.getFullPath(p_BaseFilePath);
		String base = FilenameUtils.getBaseName(p_BaseFilePath);
		String extension = FilenameUtils.getExtension(p_BaseFilePath);

		// get filenames for each geometry type
		Map<GeometryType, String> files = Maps.newEnumMap(GeometryType.class);

		for (GeometryType type : p_Types) {
			// The type name is lower-cased and pluralised into the file name; for base "areas",
			// extension "shp" and POLYGON the name part is "areas_polygons.shp".
			String newFilePath = String.format("%s%s%s_%ss.%s", path, File.separator, base, type.toString().toLowerCase(), extension);
			files.put(type, newFilePath);
		}

		return ImmutableMap.copyOf(files);
	}

	public IdentifyListIOSHP() {
	}

	@Override
	public Boolean canOpen() {
		return true;
	}

	@Override
	public Boolean canSave() {
		return true;
	}

	@Override
	public Boolean checkType(String p_FilePath, CRSTransformer p_CoordTransformer) throws Exception {
		// Always throws, so callers cannot probe a file's type through this format.
		throw new UnsupportedOperationException();
	}

	/**
	 * Works against the model's filtered collection, so only features that pass the dialog's id
	 * filter become objects. The monitor's cancel check is handed to the loop, and each feature
	 * adds one unit of work against the total set from the collection size.
	 */
	private List<IdentifyObject> getIdentifyObjects(ShapeModel p_ShapeConstraints, CRSTransformer p_CoordTransformer, IProgressMonitor p_Monitor) throws Exception, NoSuchAuthorityCodeException, FactoryException {
		Logging.beginTask(p_Monitor, "Filtering features...", IProgressMonitor.UNKNOWN);

		// see if we need to transform from the shapefile's CRS to native
		CerpCRS shapeCRS = null;

		// A shapefile without a CRS or WKT leaves shapeCRS null, so its coordinates are treated as
		// already native.
		if (p_ShapeConstraints.getCoordinateReferenceSystem() != null && p_ShapeConstraints.getCoordinateReferenceSystem().toWKT() != null) {
			String wkt = p_ShapeConstraints.getCoordinateReferenceSystem().toWKT();
			shapeCRS = CerpCRSFactory.getCerpCRSFromWKT(wkt);
		}

		// A transformer is built only when the shapefile CRS is known and differs from the native
		// one; otherwise geometries pass through unchanged.
		final CoordinateTransformer transformer = (shapeCRS != null && !p_CoordTransformer.getNativeCerpCRS().equals(shapeCRS))
				? new CoordinateTransformer(shapeCRS, p_CoordTransformer.getNativeCerpCRS()) : null;

		final List<IdentifyObject> idObjects = Lists.newArrayList();
		final FeatureCollection<SimpleFeatureType, SimpleFeature> featureCollection = p_ShapeConstraints.getFilteredFeatureCollection();

		log.info("Extracting features from shapefile..." + featureCollection.size());
		Logging.beginTask(p_Monitor, "Extracting features from shapefile...", featureCollection.size());

		// The selected index, set by the dialog or to 0 in initModel, picks the attribute used to
		// name each object.
		String attributeName = p_ShapeConstraints.getAttributesList().get(p_ShapeConstraints.getSelectedAttribute());

		try {
			ShapeModel.forEach(p_ShapeConstraints.getFilteredFeatureCollection(), p_Monitor::isCanceled, consumer((simpleFeature) -> {
				// The "Feature ID" entry names objects by feature id instead of an attribute
				// value. String.valueOf turns a null attribute into "null".
				String featureName = "Feature ID".equals(attributeName) ? String.valueOf(ShapeModel.getFID(simpleFeature))
						: String.valueOf(simpleFeature.getAttribute(attributeName));

				// A feature with no default geometry fails here with a message naming it, which
				// ends the whole extraction.
				NamedGeometry shpGeometry = new NamedGeometry(
						featureName,
						Preconditions.checkNotNull(Geometry.class.cast(simpleFeature.getDefaultGeometry()),
                        "Default geometry for feature %s is missing!", featureName));

				// Transformed ID Object has the same format, but in the native
				// CRS, just like real binary-setup ID objects.
				NamedGeometry nativeShpGeometry = (transformer == null) ? shpGeometry :
						new NamedGeometry(featureName, transformer.transform(shpGeometry.getGeometry()));

				// Every object loaded from a shapefile averages its values.
				ValueAggregationMethod valueMethod = ValueAggregationMethod.AVERAGE;

				// The outline passed alongside the native geometry is built from its lat/lon form
				// with a centroid added.
				IdentifyObject identifyObject = new IdentifyObject(p_CoordTransformer.getNativeCerpCRS(), nativeShpGeometry,
						Lists.newArrayList(WorldWindGeometry.toLatLonsWithCentroid(p_CoordTransformer.nativeToLatLon(nativeShpGeometry.getGeometry()))))
						.setValueAggregationMethod(valueMethod);

				AbstractIdentifyObjectLabelProvider labelProvider = IdentifyObjectLabelProviderFactory
						.factory(IdentifyObjectLabelProviderType.STANDARD, null);
				identifyObject.setLabelProvider(labelProvider);

				idObjects.add(identifyObject);
				p_Monitor.worked(1);
			}));
		} catch (Exception ex) {
			// Undoes the wrapping done by consumer so the job reports the original exception. Any
			// exception whose cause is not an Exception is rethrown as it is.
			if (ex.getCause() instanceof Exception) {
				throw (Exception) ex.getCause();
			}
			throw ex;
		}

		return idObjects;
	}

	private void initModel(String p_FilePath) throws Exception {
		// Detaching from the old model stops it from driving the dialog after it has been
		// replaced.
		if (m_ShapefileModel != null) {
			m_ShapefileModel.removePropertyChangeListener(m_ShapeModelListener);
		}

		m_ShapefileModel = new ShapeModel();
		m_ShapefileModel.addPropertyChangeListener(m_ShapeModelListener);

		// Runs whenever the dialog's shape selection changes and narrows the model to the selected
		// features.
		m_ShapeListener = new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent e) {
				Iterator<?> selectedShapes = m_Dialog.getShapeSelection().iterator();
				int count = 0;

				// from the list of selected shapes, extract their FeatureIDs
				FilterFactory ff = CommonFactoryFinder.getFilterFactory(GeoTools.getDefaultHints());
				Set<FeatureId> selectionIds = new HashSet<>();

				while (selectedShapes.hasNext()) {
					Object o = selectedShapes.next();
					FeatureId featureId;

					// Both wrapped and plain features are accepted; wrapped ones get a new id
					// built from their id string.
					if (o instanceof DecoratedFeature) {
						SimpleFeature feature = ((DecoratedFeature) o).getFeature();
						featureId = ff.featureId(feature.getID());
						selectionIds.add(featureId);
					}
					else if (o instanceof SimpleFeature) {
						selectionIds.add(((SimpleFeature) o).getIdentifier());
					}

					// Counts every selected element, including one that added no id to the filter.
					count++;
				}

				// combine the list of selected FeatureIDs into an Id filter
				Id idFilter = ff.id(selectionIds);

				// set the shape model filter to include only the selected feature (s)
				m_ShapefileModel.setFilterId(idFilter);

				// update the status text with the selection count
				m_Dialog.setSelectionCountText(count + " feature" + (count == 1 ? "" : "s") + " selected.");
			}
		};

		// The listener is attached before open, so any update fired while loading reaches
		// shapeModelUpdated, which returns early while m_Dialog is null.
		m_ShapefileModel.open(p_FilePath);
		m_ShapefileModel.setSelectedAttribute(0);
	}

	/**
	 * Needs an opened model because the dialog width depends on the attribute count, so open calls
	 * it only after initModel succeeds.
	 */
	private void initView() {
		Shell shell = ViewUtil.getShell();
		int shellFrameBuffer = 30;
		// About 100 pixels per attribute plus a frame margin, capped at the shell width but never
		// below 640. With 10 attributes and a 1200-pixel shell the width is 1030; with 5
		// attributes 530 is raised to 640.
		int width = Math.max(640, Math.min(shell.getSize().x, (m_ShapefileModel.getAttributesList()
				.size() * 100) + shellFrameBuffer));
		int height = 480;
		// Returns an empty list while the model is invalid, so the table is never fed attributes
		// from a model that did not load.
		Supplier<Collection<String>> attributeNameProvider = () -> {
			return m_ShapefileModel.isValid() ? m_ShapefileModel.getAttributesList() : Arrays.asList();
		};

		m_Dialog = new ShapefileLoaderDialog(
				shell,
				0x104F0,
				new Point(width, height),
				ShapefileUtil.createTableData(attributeNameProvider)
		);

		m_Dialog.addAttributeSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Integer index = m_Dialog.getAttributeSelectedIndex();

				// do nothing if selection hasn't changed
				if (index.equals(m_ShapefileModel.getSelectedAttribute())) {
					return;
				}

				// A negative index means no attribute is chosen; shape selection is disabled and
				// the model keeps its previous attribute.
				if (index.intValue() < 0) {
					m_Dialog.setShapeSelectionEnabled(false);
				}
				else {
					m_ShapefileModel.setSelectedAttribute(index);
					m_Dialog.setShapeSelectionEnabled(true);
				}
			}
		});
	}

	@Override
	public void open(String p_FilePath, CRSTransformer p_CoordTransformer, IJobChangeListener p_JobListener) {
		// Clears state from an earlier open so shapeModelUpdated ignores events and no stale
		// result is left before the new extraction.
		m_Dialog = null;
		m_IdentifyObjectList = null;

		// Scheduled only after the user confirms the dialog, and it carries the caller's listener,
		// so the caller hears of completion once extraction finishes.
		Job featureExtractionJob = new Job("Retrieving identify objects from file") {
			@Override
			public boolean belongsTo(Object p_Family) {
				return Objects.equal(p_Family, JobFamily.IDENTIFY_OBJECT_OPEN_FILE);
			}

			@Override
			protected IStatus run(IProgressMonitor p_Monitor) {
				try {
					// Fills the result list read back through m_IdentifyObjectList; on failure the
					// list stays null and the error status goes to the caller's listener.
					m_IdentifyObjectList = getIdentifyObjects(m_ShapefileModel, p_CoordTransformer, p_Monitor);
					p_Monitor.done();
				} catch (Exception e) {
					return new Status(IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.app", "Unable to retrieve features from shape file. " + e.getMessage(), e);
				}
				return Status.OK_STATUS;
			}
		};

		featureExtractionJob.setUser(true);
		featureExtractionJob.setPriority(Job.SHORT);
		featureExtractionJob.addJobChangeListener(p_JobListener);

		// First stage: runs file checks and model loading off the UI thread; the dialog comes
		// later in its done listener.
		Job job = new Job("Retrieving identify objects from file") {
			@Override
			public boolean belongsTo(Object p_Family) {
				return Objects.equal(p_Family, JobFamily.IDENTIFY_OBJECT_OPEN_FILE);
			}

			@Override
			protected IStatus run(IProgressMonitor p_Monitor) {
				Logging.beginTask(p_Monitor, String.format("%s: %s...", "Retrieving identify objects from file", new File(p_FilePath).getName()), IProgressMonitor.UNKNOWN);

				// make sure file exists
				try {
					// Checked up front so a missing file gives a clear message instead of a
					// failure inside the model.
					if (!new File(p_FilePath).exists()) {
						throw new Exception("Specified file does not exist: " + p_FilePath);
					}

					initModel(p_FilePath);
				} catch (Exception e) {
					return new Status(IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.app", "Unable to retrieve identify objects from file.", e);
				}

				return Status.OK_STATUS;
			}
		};

		job.setUser(true);

		// Decides which path the caller hears about: a load error right away, a cancel status from
		// the dialog, or the extraction job's own result.
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				final IStatus result = event.getResult();

				// Only a status that is neither OK nor INFO counts as a failure, and the caller
				// then receives this job's event directly.
				if (!result.isOK() && !result.matches(IStatus.INFO)) {
					p_JobListener.done(event);
				} else {
					// Building and opening the dialog must happen on the UI thread, hence the
					// async hop from the job thread.
					PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							initView();
							// The dialog lists every feature in the file, while the extraction
							// later reads only the filtered subset.
							m_Dialog.setInput(m_ShapefileModel.getFeatureCollection().toArray());
							// trigger the dialog to reflect the filter settings
							shapeModelUpdated();

							Boolean isOk = m_Dialog.open().equals(Boolean.TRUE);

							if (isOk) {
								featureExtractionJob.schedule();
							} else {
								// if the user selects cancel, we need to clean up the loaded shapefile
								m_ShapefileModel.removePropertyChangeListener(m_ShapeModelListener);
								// Reset and released here because no extraction job will ever read
								// this model.
								m_ShapefileModel.reset();
								m_ShapefileModel = null;

								// Builds a synthetic event with CANCEL_STATUS, tied to the load
								// job, so the caller always gets exactly one done call.
								p_JobListener.done(new IJobChangeEvent() {
									@Override
									public long getDelay() {
										return 0;
									}

									@Override
									public Job getJob() {
										return event.getJob();
									}

									@Override
									public IStatus getJobGroupResult() {
										return getResult();
									}

									@Override
									public IStatus getResult() {
										return Status.CANCEL_STATUS;
									}
								});
							}
						}
					});
				}
			}
		});

		// The load job runs at long priority, while the extraction job uses short priority.
		job.setPriority(Job.LONG);
		job.schedule();
	}

	@Override
	public void save(String p_FilePath, List<IdentifyObject> p_IdentifyObjects) throws Exception {
		ImmutableMap<GeometryType, List<IdentifyObject>> identifyObjectsByType = createIdentifyObjectMap(p_IdentifyObjects);
		// Paths come from the grouped types, so each type has a path, suffixed when there is more
		// than one type.
		ImmutableMap<GeometryType, String> filePaths = getFilePathSuggestions(p_FilePath, identifyObjectsByType.keySet());

		for (Map.Entry<GeometryType, List<IdentifyObject>> entry : identifyObjectsByType.entrySet()) {
			GeometryType geometryType = entry.getKey();
			List<IdentifyObject> identifyObjects = entry.getValue();

			String filePath = filePaths.get(geometryType);
			File outFile = new File(filePath);

			// delete the file in preparation for overwrite
			if (outFile.exists()) {
				boolean deleted = outFile.delete();

				if (!deleted) {
					log.warn("Unable to delete existing file: " + outFile.getAbsolutePath());
					continue;
				}
			}

			ShapefileDataStoreFactory dataStoreFactory = new ShapefileDataStoreFactory();
			SimpleFeatureType schema = createSchema(geometryType);
			Map<String, Serializable> params = Maps.newHashMap();

			params.put("url", outFile.toURI().toURL());
			// Asks the shapefile store to build a spatial index next to the new file.
			params.put("create spatial index", Boolean.TRUE);

			ShapefileDataStore newDataStore = (ShapefileDataStore) dataStoreFactory.createNewDataStore(params);

			try {
				try {
					// A schema failure skips only this type.
					newDataStore.createSchema(schema);
				} catch (Exception e) {
					log.error("Unable to create schema in datastore for type: " + geometryType, e);
					continue;
				}

				// Features come out in lat/lon, matching the schema's geometry column.
				FeatureCollection<SimpleFeatureType, SimpleFeature> featureCollection = createFeatureCollection(schema, identifyObjects, null);

				log.info(String.format("Committing %s feature collection to %s", geometryType, outFile.getAbsolutePath()));

				try (Transaction transaction = new DefaultTransaction("create")) {
					// A newly created shapefile store exposes one type name, the one just created.
					String typeName = newDataStore.getTypeNames()[0];
					ContentFeatureSource featureSource = newDataStore.getFeatureSource(typeName);

					if (featureSource instanceof FeatureStore) {
						FeatureStore<SimpleFeatureType, SimpleFeature> featureStore = (FeatureStore<SimpleFeatureType, SimpleFeature>) featureSource;
						featureStore.setTransaction(transaction);

						try {
							featureStore.addFeatures(featureCollection);
							// Features are committed all at once; on failure the transaction is rolled
							// back, the error is logged and thrown to the caller.
							transaction.commit();
						} catch (Exception e) {
							log.error(String.format("Unable to commit %s features to shapefile %s.", geometryType, outFile.getAbsolutePath()), e);
							transaction.rollback();
							throw e;
						}
					} else {
						log.error(typeName + " does not support write access.");
					}
				}
			} finally {
				newDataStore.dispose();
			}
		}
	}

	/**
	 * Keeps the dialog in step with the model after each model change.
	 */
	private void shapeModelUpdated() {
		if (m_Dialog == null) {
			return;
		}

		// Detaching while the attribute list is replaced keeps selection changes triggered by that
		// refresh from reaching the filter listener. Adding it back at the end keeps it registered
		// only once across repeated updates.
		m_Dialog.removeShapeSelectionChangedListener(m_ShapeListener);
		m_Dialog.setAttributes(m_ShapefileModel.getAttributesList());

		CoordinateReferenceSystem crs = m_ShapefileModel.getCoordinateReferenceSystem();
		String message;

		// A missing CRS is reported to the user through a message event.
		if (crs == null) {
			m_Dialog.setShapeSelectionEnabled(false);
			message = "Coordinate reference system not found.";
			MessageEvent.INFO.fire(message);
		} else {
			message = "Select an attribute to load the shape list.";
			MessageEvent.INFO.fire(message);
			m_Dialog.setShapeSelectionEnabled(true);
		}
		m_Dialog.setAttributeSelectionEnabled(true);
		m_Dialog.addShapeSelectionChangedListener(m_ShapeListener);
	}
}
