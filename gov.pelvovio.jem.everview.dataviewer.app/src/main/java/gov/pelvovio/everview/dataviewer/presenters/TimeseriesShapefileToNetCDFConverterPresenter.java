/*
 * Drives a dialog that merges a text timeseries and a shapefile into one NetCDF file, moving
 * values between a model and a view. The constructor opens the view and schedules a background
 * job. That job reads the timeseries and fills the model with a default output path, variable
 * name, reference date and cell names, then copies them to the view. Browsing for a shapefile
 * schedules a scan that scores each string attribute by how many feature values match those cell
 * names and preselects the best one. Pressing OK copies the view into the model, validates it,
 * converts in a job and passes the output paths to the result callback. Background jobs read and
 * write the shared model, and they only touch the view through runInAsyncUIThread or
 * runInSyncUIThread.
 */
package gov.pelvovio.everview.dataviewer.presenters;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import gov.pelvovio.everview.dataviewer.eventproperty.TimeseriesShapefileToNetCDFConverterViewEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.ITimeseriesShapefileToNetCDFConverterModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.interfaces.ITimeseriesShapefileToNetCDFConverterView;
import gov.pelvovio.jem.cerp.netcdf.ug.iosp.ShapefileIOSP;
import gov.pelvovio.jem.cerp.netcdf.ug.iosp.TimeSeriesTextIOSP;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;
import gov.pelvovio.jem.everview.dataviewer.api.util.FileExtension;
import gov.pelvovio.jem.everview.dataviewer.util.classes.NetCDFUtil;
import gov.pelvovio.jem.internal.presenter.interfaces.IPresenter;
import gov.pelvovio.jem.internal.util.RunnableChecked;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.geotools.data.DataStore;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.FeatureCollection;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.AttributeType;

import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.units.DateUnit;

public class TimeseriesShapefileToNetCDFConverterPresenter
	extends
		AbstractEverVIEWPresenter<ITimeseriesShapefileToNetCDFConverterModel, ITimeseriesShapefileToNetCDFConverterView>
	implements
		IPresenter<ITimeseriesShapefileToNetCDFConverterModel, ITimeseriesShapefileToNetCDFConverterView> {
	/**
	 * Receives the output paths. The conversion job sets this to null after delivering its list,
	 * so a later dispose neither reports an empty list nor closes the shell through this path.
	 */
	private Consumer<List<String>> m_ResultCallback;

	/**
	 * The view is opened before handleInit so that the init job's later updateView has an open
	 * view to fill. handleInit only schedules a job and returns right away, so the model is not
	 * yet populated when the constructor finishes.
	 */
	public TimeseriesShapefileToNetCDFConverterPresenter(
			Callable<ITimeseriesShapefileToNetCDFConverterModel> p_ModelCallable,
			Callable<ITimeseriesShapefileToNetCDFConverterView> p_ViewCallable,
			Consumer<List<String>> p_ResultCallback) throws Exception {
		super(p_ModelCallable, p_ViewCallable);
		m_ResultCallback = p_ResultCallback;
		m_View.open();
		handleInit();
	}

	@Override
	public void dispose() {
		if (m_ResultCallback != null) {
			m_ResultCallback.accept(Arrays.asList());
			m_View.runInAsyncUIThread(new RunnableChecked() {
				@Override
				public void runChecked() throws Exception {
					try {
						m_View.getShell().close();
					} catch (Throwable t) {
						// pass
					}
				}
			});
		}

		log.info("Disposed converter.");
		super.dispose();
	}

	/**
	 * Requires that the model already holds a timeseries file; checkState fails the job otherwise.
	 * Every error exit below closes the opened file where it exists and calls dispose, which
	 * reports an empty result and closes the dialog.
	 */
	private void handleInit() {
		Job p_InitJob = new Job("Initializing model") {
			@Override
			protected IStatus run(IProgressMonitor p_Monitor) {
				NetcdfFile tsFile = null;
				try {
					Preconditions.checkState(
							m_Model.getTimeseriesFile().isPresent(),
							"Timeseries file not present.");

					// Set to default initial values
					final String tsLocation = m_Model
							.getTimeseriesFile().get();
					// Strips only the extension text and keeps the trailing dot, then appends the
					// NC extension text. For example "/data/run.csv" loses "csv" and becomes
					// "/data/run." plus that text. A path with no extension is kept whole, because
					// Guava returns an empty extension.
					final String ncLocation = new StringBuilder(
							tsLocation.substring(
									0,
									tsLocation.length()
											- Files.getFileExtension(
													tsLocation).length()))
															.append(FileExtension.NC
																	.getExtension())
															.toString();

					// First, read in the timeseries to get an idea
					// of the data in it
					final Map<TimeSeriesTextIOSP.Hint, Object> tsHints = Maps.newHashMap();
					// The current time is passed as the reference-date hint. Later it is compared
					// with the parsed time origin to tell whether the file carried its own start
					// date.
					final Date now = new Date();
					tsHints.put(TimeSeriesTextIOSP.Hint.REFERENCE_DATE, now);
					final NetcdfVarCreator.NcDataType datatype = NetcdfVarCreator.NcDataType.FLOAT;
					tsHints.put(TimeSeriesTextIOSP.Hint.DATA_TYPE, datatype);
					tsFile = TimeSeriesTextIOSP.open(tsLocation, tsHints);

					m_Model.setOutputNetcdf(ncLocation);
					m_Model.setTimeseriesVariable(
							Files.getNameWithoutExtension(tsLocation));
					m_Model.setTimeseriesVariableUnits("");
					m_Model.setTimeseriesDatatype(Optional.of(datatype));
					m_Model.setTimeseriesReferenceDate(now);

					try {
						final Variable timeVariable = tsFile.findVariable(
								TimeSeriesTextIOSP.TIME_VARIABLE_NAME);
						final DateUnit dateUnit = NetcdfVarReader.getDateUnit(
								tsFile, NetcdfUtil.getName(timeVariable));
						// Time value 0 in the file's date unit gives its origin. If the origin
						// lies within one second of the hint, the reader is taken to have used the
						// hint, so the user must enter a date. For example, an origin 500 ms from
						// now sets "required" to true, while an origin years away sets it to
						// false.
						final Date refDate = dateUnit.makeDate(0);
						// Compare at one-second resolution
						boolean startDateDetected = Math
								.abs(refDate.getTime() - now.getTime()) > 1000;
						// This flag later enables or disables the reference-date field in
						// updateView.
						m_Model.setTimeseriesReferenceDateRequired(
								!startDateDetected);
						m_Model.setTimeseriesReferenceDate(refDate);
					} catch (Exception p_Exception) {
						final String message = String.format(
								"Unable to read dates from timeseries");
						log.error(message, p_Exception);
						tsFile.close();
						dispose();
						return new Status(
								Status.ERROR,
								"gov.pelvovio.jem.everview.dataviewer.app",
								message, p_Exception);
					}

					// The reader is expected to expose a variable named "timeseries" that carries
					// a "cell_names" attribute. Without either, the job fails.
					final Variable tsVar = tsFile.findVariable("timeseries");
					if (tsVar == null) {
						final String message = String.format(
								"Unable to find timeseries variable.");
						log.error(message);
						tsFile.close();
						dispose();
						return new Status(
								Status.ERROR,
								"gov.pelvovio.jem.everview.dataviewer.app",
								message);
					}
					final Attribute cellNamesAttr = tsVar.findAttribute(
							"cell_names");
					if (cellNamesAttr == null) {
						final String message = String.format(
								"Unable to find cell names attribute.");
						log.error(message);
						tsFile.close();
						dispose();
						return new Status(
								Status.ERROR,
								"gov.pelvovio.jem.everview.dataviewer.app",
								message);
					}
					// Each cell name is copied in index order. handleViewShapefile later matches
					// shapefile attribute values against this list, so the scan depends on this
					// job having finished.
					final int cellNamesLength = cellNamesAttr.getLength();
					final List<String> cellNames = Lists.newArrayList();
					for (int i = 0; i < cellNamesLength; i++) {
						cellNames.add(cellNamesAttr.getStringValue(i));
					}
					m_Model.setCellNames(cellNames);
				} catch (IOException p_Exception) {
					final String message = String.format(
							"The timeseries file could not be opened or is invalid.");
					log.error(message, p_Exception);
					dispose();
					return new Status(
							Status.ERROR,
							"gov.pelvovio.jem.everview.dataviewer.app",
							message, p_Exception);
				}
				// Reached only on success. A failure to close the file is ignored and the job
				// still reports OK.
				try {
					tsFile.close();
				} catch (IOException p_Exception) {
					// pass
				}
				return Status.OK_STATUS;
			}
		};
		// A user job, so Eclipse shows its progress to the user.
		p_InitJob.setUser(true);
		p_InitJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent p_Event) {
				// The view is refreshed only after a successful init, on the UI thread, because
				// the job runs on a worker thread.
				if (p_Event.getResult().isOK()) {
					m_View.runInAsyncUIThread(new RunnableChecked() {
						@Override
						public void runChecked() throws Exception {
							updateView();
						}
					});
				}
			}
		});
		p_InitJob.schedule();
	}

	/**
	 * Runs on the thread that delivered the OK event and copies the view into the model before the
	 * job starts, so the job works only from model values.
	 */
	private void handleRun() {
		updateModel();
		final List<String> resultFilePaths = Lists.newArrayList();
		Job p_ConvertJob = new Job(
				"Converting timeseries + shapefile to NetCDF") {
			@Override
			protected IStatus run(IProgressMonitor p_Monitor) {
				// Validation happens inside the job. On failure it returns an error status without
				// hiding the view, but the done listener below still closes the shell.
				try {
					m_Model.validateModel();
				} catch (Throwable t) {
					final String message = new StringBuilder(
							"Validation failed: ").append(t.getMessage())
									.toString();
					log.error(message, t);
					return new Status(
							Status.ERROR,
							"gov.pelvovio.jem.everview.dataviewer.app",
							message, t);
				}
				// The dialog is hidden only once validation has passed.
				m_View.runInAsyncUIThread(new RunnableChecked() {
					@Override
					public void runChecked() throws Exception {
						m_View.setVisible(false);
					}
				});
				// One unit of work, handed entirely to the copy.
				SubMonitor monitor = SubMonitor.convert(p_Monitor,
						"Converting to NetCDF", 1);
				// These Optional gets assume validateModel has guaranteed that each value is
				// present.
				final String shapefilePath = m_Model.getShapefile().get();
				final Map<ShapefileIOSP.Hint, Object> hints = Maps
						.newHashMap();
				hints.put(ShapefileIOSP.Hint.ATTRIBUTE,
						m_Model.getJoinAttribute().get());
				hints.put(ShapefileIOSP.Hint.TIMESERIES_FILE,
						m_Model.getTimeseriesFile().get());
				hints.put(ShapefileIOSP.Hint.TIMESERIES_VARIABLE_NAME,
						m_Model.getTimeseriesVariable().get());
				hints.put(ShapefileIOSP.Hint.TIMESERIES_VARIABLE_UNITS,
						m_Model.getTimeseriesVariableUnits().get());
				hints.put(ShapefileIOSP.Hint.TIMESERIES_REFERENCE_DATE,
						m_Model.getTimeseriesReferenceDate().get());
				hints.put(ShapefileIOSP.Hint.TIMESERIES_DATA_TYPE,
						m_Model.getTimeseriesDatatype().get());
				final String netcdfPath = m_Model.getOutputNetcdf()
						.get();

				final File destinationFile = new File(netcdfPath);
				final File tsFile = new File(m_Model.getTimeseriesFile()
						.get());
				final File shpFile = new File(
						shapefilePath);

				log.info(String.format("Copying %s, %s to %s",
						tsFile.getName(), shpFile.getName(),
						destinationFile.getName()));
				IStatus result = Status.OK_STATUS;
				try {
					// The shapefile reader combines the shapefile with the timeseries named in the
					// hints, joining on the chosen attribute. The result is then written to the
					// destination path.
					NetcdfFile tsShpNcFile = ShapefileIOSP.open(
							shapefilePath, hints);
					IStatus status;
					try {
						status = NetCDFUtil.copyNetcdfFile(
								tsShpNcFile, destinationFile,
								monitor.newChild(1));
						NetcdfUtil.copyNetcdfFile(tsShpNcFile, destinationFile);
					} finally {
						tsShpNcFile.close();
					}

					// The path is added before the status is checked. If the status is not OK, the
					// job returns early and the callback never receives the list.
					resultFilePaths.add(destinationFile.getAbsolutePath());

					if (!status.isOK()) {
						return status;
					}
				} catch (IOException e) {
					// IO and range failures are logged. The job goes on to report the list,
					// which then holds no path, and returns an error status.
					final String message = String.format(
							"Unable to convert files: %s, %s",
							tsFile.getAbsolutePath(),
							shpFile.getAbsolutePath());
					log.error(message, e);
					result = new Status(
							Status.ERROR,
							"gov.pelvovio.jem.everview.dataviewer.app",
							message, e);
				} catch (InvalidRangeException e) {
					final String message = String.format(
							"Unable to convert files: %s, %s",
							tsFile.getAbsolutePath(),
							shpFile.getAbsolutePath());
					log.error(message, e);
					result = new Status(
							Status.ERROR,
							"gov.pelvovio.jem.everview.dataviewer.app",
							message, e);
				}

				// Clearing the callback after delivery stops dispose from sending a second, empty
				// result.
				m_ResultCallback.accept(resultFilePaths);
				m_ResultCallback = null;
				return result;
			}
		};
		p_ConvertJob.setUser(true);
		p_ConvertJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent p_Event) {
				// The shell is closed whatever the job's result, including a validation failure.
				m_View.runInAsyncUIThread(new RunnableChecked() {
					@Override
					public void runChecked() throws Exception {
						m_View.getShell().close();
					}
				});
			}
		});
		p_ConvertJob.schedule();
	}

	/**
	 * Clears the shapefile and join attribute in the model and the view before scanning, so a
	 * failed scan leaves no stale choice behind.
	 */
	private void handleViewShapefile(final String p_FilePath) {
		final Map<String, String> joinKeys = Maps.newLinkedHashMap();
		// A one-element array lets the anonymous job record the best attribute name, because a
		// local variable captured by it must stay effectively final.
		String[] bestKey = new String[1];
		m_Model.setShapefile("");
		m_Model.setJoinAttribute(Optional.ofNullable(bestKey[0]));
		m_View.setJoinAttributes(joinKeys, Optional.ofNullable(bestKey[0]));
		updateView();
		Job job = new Job("Get candidate shapefile attributes") {
			@Override
			@SneakyThrows
			protected IStatus run(IProgressMonitor p_Monitor) {
				beginTask(p_Monitor,
						"Scanning shapefile for candidate attributes",
						IProgressMonitor.UNKNOWN);
				DataStore dataStore = null;
				try {
					// Open failures return an error status. Once the data store exists, every exit
					// path disposes of it.
					dataStore = ShapefileIOSP.getDataStore(p_FilePath);
				} catch (MalformedURLException p_Exception) {
					final String message = String.format("Invalid file path");
					return new Status(
							Status.ERROR,
							"gov.pelvovio.jem.everview.dataviewer.app",
							message, p_Exception);
				} catch (IOException p_Exception) {
					final String message = String.format(
							"Unable to open shapefile");
					return new Status(
							Status.ERROR,
							"gov.pelvovio.jem.everview.dataviewer.app",
							message, p_Exception);
				}

				final SimpleFeatureSource featureSource;
				try {
					// Only the store's first type name is read.
					featureSource = dataStore.getFeatureSource(
							dataStore.getTypeNames()[0]);
				} catch (IOException p_Exception) {
					final String message = String.format(
							"Unable to retrieve feature source.");
					dataStore.dispose();
					return new Status(
							Status.ERROR,
							"gov.pelvovio.jem.everview.dataviewer.app",
							message, p_Exception);
				}

				final SimpleFeatureType schema = featureSource.getSchema();
				final List<AttributeDescriptor> attributeDescriptors = schema
						.getAttributeDescriptors();
				final ImmutableList<String> cellNames = m_Model
						.getCellNames();
				int maxFeaturesMatched = 0;
				for (AttributeDescriptor attributeDescriptor : attributeDescriptors) {
					final String attributeName = attributeDescriptor
							.getName().getLocalPart();
					final AttributeType attributeType = attributeDescriptor
							.getType();
					final Class<?> binding = attributeType.getBinding();
					// Only attributes bound to String or a subtype are candidates for the join
					// key.
					if (String.class.isAssignableFrom(binding)) {
						final FeatureCollection<SimpleFeatureType, SimpleFeature> featureCollection;
						try {
							// The feature collection is fetched again for each candidate
							// attribute.
							featureCollection = featureSource.getFeatures();
						} catch (IOException p_Exception) {
							final String message = String.format(
									"Unable to retrieve feature collection.");
							dataStore.dispose();
							return new Status(
									Status.ERROR,
									"gov.pelvovio.jem.everview.dataviewer.app",
									message, p_Exception);
						}
						int featuresMatched = 0;
						// try-with-resources closes the feature iterator even if matching throws.
						try (ShapefileIOSP.FeatureIterable featuresIterable = ShapefileIOSP.FeatureIterable
								.of(featureCollection);) {
							for (SimpleFeature simpleFeature : featuresIterable) {
								final Object attributeValue = simpleFeature
										.getAttribute(
												attributeDescriptor
														.getName());
								// Counts the features whose value for this attribute appears in
								// the timeseries cell names. Null or non-string values never
								// match.
								if (!cellNames.contains(attributeValue)) {
									continue;
								}
								featuresMatched++;
							}
						}
						// Divides by the larger of the cell count and the feature count, so
						// unmatched cells and unmatched features both lower the score. For
						// example, 40 matches with 50 cells and 80 features gives 40/80 = 0.5,
						// shown as "NAME (50% match)".
						final float match = ((float) featuresMatched)
								/ Math.max(
										cellNames.size(),
										featureCollection.size());
						if (featuresMatched > 0) {
							final String displayValue = String.format(
									"%s (%.0f%% match)",
									attributeName, match * 100);
							// joinKeys is a linked map, so the offered attributes keep schema
							// order. Attributes with no matches are never offered.
							joinKeys.put(attributeName, displayValue);
						}
						// The comparison is strict, so on a tie the earlier attribute in schema
						// order stays the best key.
						if (featuresMatched > maxFeaturesMatched) {
							maxFeaturesMatched = featuresMatched;
							bestKey[0] = attributeName;
						}
					}
				}
				dataStore.dispose();

				// No string attribute matched any cell name. The model keeps the cleared shapefile
				// and join attribute.
				if (bestKey[0] == null) {
					return new Status(
							Status.ERROR,
							"gov.pelvovio.jem.everview.dataviewer.app",
							"No suitable attributes were found in the shapefile. Please choose another one that has string-valued"
									+ " attributes types with values that match the header column in the timeseries file.");
				}
				// The model takes the shapefile path and join attribute only after a successful
				// scan.
				m_Model.setShapefile(p_FilePath);
				m_Model.setJoinAttribute(Optional.of(bestKey[0]));
				return Status.OK_STATUS;
			}
		};
		job.setUser(true);
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent p_Event) {
				if (p_Event.getResult().isOK()) {
					// A synchronous UI call, so the job thread waits until the view shows the new
					// choices.
					m_View.runInSyncUIThread(new RunnableChecked() {
						@Override
						public void runChecked() throws Exception {
							m_View.setJoinAttributes(joinKeys,
									Optional.of(bestKey[0]));
							updateView();
						}
					});
				}
			}
		});
		job.schedule();
	}

	@Override
	public void propertyChange(PropertyChangeEvent p_Event) {
		final Object s = p_Event.getSource();

		if (s.equals(m_View)) {
			TimeseriesShapefileToNetCDFConverterViewEvent event = null;
			try {
				event = TimeseriesShapefileToNetCDFConverterViewEvent
						.valueOf(p_Event.getPropertyName());
			} catch (IllegalArgumentException p_Exception) {
				if (Debug.debug()) {
					log.debug(String.format(
							"%s is not a handled property.",
							p_Event.getPropertyName()));
				}
			}
			if (event == null) {
				return;
			}
			switch (event) {
			case CLOSE:
				dispose();
				break;
			case OK_PRESSED:
				handleRun();
				break;
			case SHAPEFILE_BROWSE:
				final String path = m_View.showFilePrompt(
						"Select Shapefile",
						4096,
						ImmutableList.of(FileExtension.SHP.getFilterName()),
						ImmutableList.of(FileExtension.SHP.getFilterExtension()),
						getLastFilterPath());
				// A cancelled or empty selection leaves both the remembered filter path and the
				// current shapefile unchanged.
				if (!Strings.isNullOrEmpty(path)) {
					setLastFilterPath(path);
					handleViewShapefile(path);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Copies only the view values that are present; absent values leave the model as it was. The
	 * variable name passes through makeNetcdfName before it is stored.
	 */
	private void updateModel() {
		if (m_View.getTimeseriesFile().isPresent()) {
			m_Model.setTimeseriesFile(m_View.getTimeseriesFile().get());
		}
		if (m_View.getShapefile().isPresent()) {
			m_Model.setShapefile(m_View.getShapefile().get());
		}
		if (m_View.getJoinAttribute().isPresent()) {
			m_Model.setJoinAttribute(m_View.getJoinAttribute());
		}
		if (m_View.getOutputNetcdf().isPresent()) {
			m_Model.setOutputNetcdf(m_View.getOutputNetcdf().get());
		}
		if (m_View.getTimeseriesVariable().isPresent()) {
			String contents = m_View.getTimeseriesVariable().get();
			m_Model.setTimeseriesVariable(
					NetcdfVarCreator.makeNetcdfName(contents));
		}
		if (m_View.getTimeseriesVariableUnits().isPresent()) {
			m_Model.setTimeseriesVariableUnits(
					m_View.getTimeseriesVariableUnits().get());
		}
		if (m_View.getTimeseriesDatatype().isPresent()) {
			m_Model.setTimeseriesDatatype(m_View.getTimeseriesDatatype());
		}
		if (m_View.getTimeseriesReferenceDate().isPresent()) {
			m_Model.setTimeseriesReferenceDate(m_View.getTimeseriesReferenceDate().get());
		}
	}

	/**
	 * The reverse of updateModel, copying only the model values that are present. The
	 * reference-date field's enabled state is always set from the model's "required" flag.
	 */
	private void updateView() {
		if (m_Model.getTimeseriesFile().isPresent()) {
			m_View.setTimeseriesFile(m_Model.getTimeseriesFile().get());
		}
		if (m_Model.getShapefile().isPresent()) {
			m_View.setShapefile(m_Model.getShapefile().get());
		}
		if (m_Model.getJoinAttribute().isPresent()) {
			m_View.setJoinAttribute(m_Model.getJoinAttribute());
		}
		if (m_Model.getOutputNetcdf().isPresent()) {
			m_View.setOutputNetcdf(m_Model.getOutputNetcdf().get());
		}
		if (m_Model.getTimeseriesVariable().isPresent()) {
			m_View.setTimeseriesVariable(m_Model.getTimeseriesVariable().get());
		}
		if (m_Model.getTimeseriesVariableUnits().isPresent()) {
			m_View.setTimeseriesVariableUnits(
					m_Model.getTimeseriesVariableUnits().get());
		}
		if (m_Model.getTimeseriesDatatype().isPresent()) {
			m_View.setTimeseriesDatatype(m_Model.getTimeseriesDatatype());
		}
		if (m_Model.getTimeseriesReferenceDate().isPresent()) {
			m_View.setTimeseriesReferenceDate(m_Model.getTimeseriesReferenceDate().get());
		}
		m_View.setTimeseriesReferenceDateEnabled(
				m_Model.getTimeseriesReferenceDateRequired());
	}
}
