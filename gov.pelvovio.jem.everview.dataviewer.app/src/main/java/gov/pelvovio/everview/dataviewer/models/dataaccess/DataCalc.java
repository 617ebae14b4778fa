/*
 * Computes the minimum and maximum of a NetCDF data variable over a range of date indices
 * asynchronously, caching results as XML in WorldWind's data file store. Each public entry point
 * builds a job listener that reduces the per-date results, then delegates to the private minMax.
 * That method preloads any cached map, wraps the listener so a successful job writes the cache,
 * and starts NetCDFUtil.calculateMinMax. Results pass through one TreeMap keyed by date index,
 * which the calculation fills and the listeners read once the job reports done.
 */
package gov.pelvovio.everview.dataviewer.models.dataaccess;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;

import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.cache.FileStore;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.models.xml.classes.DatasetMinMaxXML;
import gov.pelvovio.everview.dataviewer.util.worldwind.WorldWindUtil;
import gov.pelvovio.jem.everview.dataviewer.util.classes.NetCDFUtil;
import gov.pelvovio.jem.internal.xml.XMLUtil;
import gov.pelvovio.jem.spatial.model.DataAccess;
import gov.pelvovio.jem.spatial.model.DataAccessImpl;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Optional;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ucar.ma2.MAMath;
import ucar.nc2.dataset.NetcdfDataset;

public final class DataCalc {

	private static Logger log = Logger.getLogger(DataCalc.class);

	/**
	 * Get a DatasetMinMaxXML object from XML.
	 *
	 * @param p_CacheFile
	 *            the XML cache file name.
	 * @return a DatasetMinMaxXML object from XML.
	 * @throws URISyntaxException
	 */
	private static DatasetMinMaxXML getDatasetFromXML(String p_CacheFile) throws URISyntaxException {
		// Resolves the cache name to a file in the data file store; minMax calls this only after
		// containsFile reports the name present.
		return DatasetMinMaxXML.readFrom(new File(WorldWind.getDataFileStore().findFile(p_CacheFile, false).toURI()));
	}

	/**
	 * Calculate min, max for dataset.
	 *
	 * @param p_DataModel
	 *            the data model.
	 */
	@SneakyThrows
	public static void minMax(IDataModel p_DataModel, final IJobChangeListener p_Listener) {

		DataAccess p_DataAccess = p_DataModel.getDataAccess();

		// The dataset opening and data range setter used below belong to DataAccessImpl; for any
		// other type nothing is computed and p_Listener is never called.
		if (!(p_DataAccess instanceof DataAccessImpl)) {
			return;
		}

		// Get pointer to dataAccess so we can set the range when the minMax
		// is calculated.
		final DataAccessImpl dataAccessImpl = DataAccessImpl.class.cast(p_DataAccess);

		// The TreeMap keeps date indices ascending; the cache load and calculation fill it, and
		// the listener reads it after the job finishes.
		final Map<Integer, MAMath.MinMax> minMaxes = Maps.<Integer, MAMath.MinMax>newTreeMap();

		int startDateIndex = 0;
		int endDateIndex = 0;

		ImmutableList<Integer> dateIndexList = p_DataAccess.getDateIndexList();

		// Bounds come from the first and last entries, so indices 3, 4, 9 give [3,9]; an empty
		// list leaves both at 0, giving [0,0].
		if (dateIndexList.size() > 0) {
			startDateIndex = dateIndexList.get(0);
			endDateIndex = dateIndexList.get(dateIndexList.size() - 1);
		}

		final Range<Integer> dateRange = Range.closed(startDateIndex, endDateIndex);

		final IJobChangeListener listener = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent p_Event) {
				Optional<MAMath.MinMax> minMax = Optional.empty();
				// On failure the data range is set to an empty Optional; the caller's listener is
				// notified in either case, after the range is set.
				if (p_Event.getResult().isOK()) {
					minMax = Optional.of(minMaxFiltered(minMaxes, dateRange));
				}
				dataAccessImpl.setDataRange(minMax);
				if (p_Listener != null) {
					p_Listener.done(p_Event);
				}
			};
		};

		StringBuilder filePath = new StringBuilder();

		// Opened only to read its location and closed by try-with-resources; an IOException is
		// logged and rethrown unchecked.
		try (NetcdfDataset nc = dataAccessImpl.openNetcdfDataset()) {
			filePath.append(nc.getLocation());
		} catch (IOException e) {
			String message = String.format("Unable to open dataset");
			log.error(message, e);
			throw new RuntimeException(message, e);
		}

		String dataVariable = dataAccessImpl.getDataVariableName();

		minMax(filePath.toString(), dataVariable, startDateIndex, endDateIndex, listener, minMaxes);
	}

	/**
	 * Calculate min, max for range of time.
	 *
	 * @param p_FilePath
	 *            the file path of the file to compute.
	 * @param p_DataVariable
	 *            the data variable within the NetCDF file.
	 */
	private static void minMax(final String p_FilePath, final String p_DataVariable, final int p_StartDateIndex,
		final int p_EndDateIndex, final IJobChangeListener p_Listener,
		final Map<Integer, MAMath.MinMax> p_MinMaxes) {

		// A path that is not an existing local file keeps 0 in the cache name.
		long lastModified = 0;

		if (new File(p_FilePath).exists()) {
			lastModified = new File(p_FilePath).lastModified();
		}

		// Example: prefix P and lastModified 1700 give "Pminmax_v1_1700.xml"; a changed timestamp
		// selects a different cache file.
		final String cacheFilePart = String.format("%sminmax_v%s_%s.xml",
			WorldWindUtil.getMinMaxCacheName(p_FilePath, p_DataVariable),
			Integer.valueOf(1),
			Long.valueOf(lastModified));

		FileStore dataFileStore = WorldWind.getDataFileStore();

		if (dataFileStore.containsFile(cacheFilePart)) {
			log.info("Cache hit for min, max values.");
			try {
				// On a hit, cached per-date entries are merged into the shared map before the
				// calculation starts; a URISyntaxException is only logged.
				p_MinMaxes.putAll(getDatasetFromXML(cacheFilePart).getMinMaxes());
			} catch (URISyntaxException e) {
				String message = "Unable to read from cache.";
				log.error("Unable to read from cache.", e);
			}
		}

		final IJobChangeListener listener = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent p_Event) {
				if (p_Event.getResult().isOK()) {
					// Only a successful run writes the cache, under the same name checked above; a
					// failed job leaves the cache untouched.
					DatasetMinMaxXML datasetXML = new DatasetMinMaxXML().init(p_MinMaxes);
					saveDatasetToXML(datasetXML, cacheFilePart);
				}
				if (p_Listener != null) {
					p_Listener.done(p_Event);
				}
			};
		};

		NetCDFUtil.calculateMinMax(p_FilePath, p_DataVariable, p_StartDateIndex, p_EndDateIndex, listener, p_MinMaxes);
	}

	/**
	 * Calculate min, max for range of time.
	 *
	 * Returns the result in the passed MinMax object.
	 *
	 * @param p_FilePath
	 *            the file path of the file to compute.
	 * @param p_DataVariable
	 *            the data variable within the NetCDF file.
	 * @param p_StartDateIndex
	 *            the start date index.
	 * @param p_EndDateIndex
	 *            the end date index.
	 */
	public static void minMax(String p_FilePath, String p_DataVariable, int p_StartDateIndex, int p_EndDateIndex,
		final IJobChangeListener p_Listener, final MAMath.MinMax p_MinMax) {

		final Map<Integer, MAMath.MinMax> minMaxes = Maps.newTreeMap();

		int startDateIndex = p_StartDateIndex;
		int endDateIndex = p_EndDateIndex;

		// Closed range, so both end indices are included.
		final Range<Integer> dateRange = Range.closed(startDateIndex, endDateIndex);

		final IJobChangeListener listener = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent p_Event) {
				if (p_Event.getResult().isOK()) {
					MAMath.MinMax minMax = minMaxFiltered(minMaxes, dateRange);
					// Fields are copied into the caller's object because the result arrives
					// through the listener; on failure p_MinMax is left unchanged.
					p_MinMax.min = minMax.min;
					p_MinMax.max = minMax.max;
				}
				if (p_Listener != null) {
					p_Listener.done(p_Event);
				}
			};
		};

		minMax(p_FilePath, p_DataVariable, startDateIndex, endDateIndex, listener, minMaxes);

	}

	/**
	 * Calculate min, max for selected range of time.
	 *
	 * @param p_MinMaxes
	 *            a Map of MinMax objects keyed by Date Index. The Date Index
	 *            ranges from 0 to size-1 like an array.
	 * @param p_DateRange
	 *            a Range<Integer> object.
	 * @return a MinMax object.
	 */
	private static MAMath.MinMax minMaxFiltered(Map<Integer, MAMath.MinMax> p_MinMaxes, final Range<Integer> p_DateRange) {
		// Key -1 holds the min, max over the whole range.
		if (p_MinMaxes.containsKey(-1)) {
			// When key -1 is present it is returned regardless of p_DateRange.
			return p_MinMaxes.get(-1);
		} else {
			// A live filtered view; example: range [2,4] keeps keys 2, 3 and 4 and drops 0, 1 and
			// 5, then NetCDFUtil.minMax combines the remaining values.
			p_MinMaxes = Maps.filterEntries(p_MinMaxes, new Predicate<Map.Entry<Integer, MAMath.MinMax>>() {
				@Override
				public boolean apply(Map.Entry<Integer, MAMath.MinMax> p_Input) {
					return p_DateRange.contains(p_Input.getKey());
				}
			});
			return NetCDFUtil.minMax(p_MinMaxes.values());
		}
	}

	/**
	 * Save a DatasetMinMaxXML cache file to disk.
	 *
	 * @param p_Dataset
	 *            the DatasetMinMaxXML object to write to disk.
	 * @param p_CacheFile
	 *            the cache file name.
	 * @return true if successful, false otherwise.
	 */
	private static boolean saveDatasetToXML(DatasetMinMaxXML p_Dataset, String p_CacheFile) {
		Document document = XMLUtil.newDocument();
		// Builds the root element from the min, max map and attaches it to a fresh document.
		Element element = new DatasetMinMaxXML().of(document, p_Dataset.getMinMaxes());
		document.appendChild(element);
		boolean status = XMLUtil
			.saveXMLDocument(
				new File(WorldWind.getDataFileStore().newFile(p_CacheFile).toURI()).getAbsolutePath(),
				document);
		return status;
	}

	/**
	 * Private so the class serves only as a holder of static methods.
	 */
	private DataCalc() {
	}

}
