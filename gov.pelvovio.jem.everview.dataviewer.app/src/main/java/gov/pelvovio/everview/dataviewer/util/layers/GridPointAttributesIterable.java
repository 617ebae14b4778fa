/*
 * Yields one analytic-surface grid point per output pixel, holding a data value and a color. It
 * walks a pixel grid laid over the model's native bounding envelope, row by row from the top edge.
 * The constructor precomputes the pixel-center coordinates. Each iterator() call records the
 * model's current date index, which isExpired later compares against. It also creates a counter
 * sized to the pixel count and a status Job that watches that counter. The iterator's first
 * hasNext schedules the job. Each next looks up the grid cell under a pixel center, reads one
 * value and maps it through the color ramp, then advances the indices and the counter.
 */
package gov.pelvovio.everview.dataviewer.util.layers;

import com.google.common.base.Preconditions;

import gov.nasa.worldwindx.examples.analytics.AnalyticSurface;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.util.Counter;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRampConstants;
import gov.pelvovio.jem.internal.util.Logging;
import gov.pelvovio.jem.spatial.model.DataAccess;
import gov.pelvovio.jem.spatial.model.DataAccessType;
import gov.pelvovio.jem.spatial.model.DimSpec;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.geotools.geometry.Envelope2D;
import org.locationtech.jts.geom.Coordinate;

/**
 * Provides analytic surface point attributes on a per-pixel basis over the
 * bounding envelope of the data model.
 */
public class GridPointAttributesIterable implements
	Iterable<AnalyticSurface.GridPointAttributes> {

	/** The Constant JOB_SLEEP_MS. */
	private final static Integer JOB_SLEEP_MS = 100;

	/** The m_ data model. */
	private final IDataModel m_DataModel;

	/** The m_ dimension. */
	private final Dimension m_Dimension;

	/** The m_ is first. */
	private Boolean m_IsFirst;

	/** The m_is inverted. */
	private final Boolean m_IsInverted;

	/** The m_ last date index. */
	private Integer m_LastDateIndex;

	/** The m_ x coords. */
	private final Double [] m_XCoords;

	/** The m_ y coords. */
	private final Double [] m_YCoords;

	/**
	 * Instantiates a new grid point attributes iterable.
	 *
	 * @param p_DataModel
	 *            the data model
	 * @param p_Dimension
	 *            the dimension
	 * @param p_IsInverted
	 *            the is inverted
	 */
	GridPointAttributesIterable(
		IDataModel p_DataModel, Dimension p_Dimension, Boolean p_IsInverted
	) {
		m_DataModel = p_DataModel;
		m_Dimension = p_Dimension;
		m_IsInverted = p_IsInverted;
		// -1 means no iterator has been made yet, so isExpired reports true until then, unless the
		// model's date index is itself -1.
		m_LastDateIndex = -1;

		// Compute pixel center longitudes and latitudes
		Envelope2D envelope = m_DataModel.getDataAccess().getBoundingEnvelopeNative();
		m_XCoords = new Double [m_Dimension.width];
		m_YCoords = new Double [m_Dimension.height];

		// With an envelope from x 0 to 10 and width 5, xInc is 2 and the centers are 1, 3, 5, 7
		// and 9.
		double xInc = envelope.getSpan(0) / m_Dimension.width;
		// The step is negative so rows run from max Y downward. For y 0 to 4 and height 2, yInc is
		// -2 and the centers are 3 and 1.
		double yInc = -envelope.getSpan(1) / m_Dimension.height;

		double currX = envelope.getMinX() + 0.5 * xInc;
		double currY = envelope.getMaxY() + 0.5 * yInc;

		for(int i = 0; i < m_XCoords.length; i++) {
			m_XCoords[i] = currX;
			currX += xInc;
		}

		for(int i = 0; i < m_YCoords.length; i++) {
			m_YCoords[i] = currY;
			currY += yInc;
		}

		// Set is first
		m_IsFirst = true;
	}

	/**
	 * True once the model's current date index differs from the one recorded by the last
	 * iterator() call, which signals that the surface needs fresh data.
	 */
	public Boolean isExpired() { return !m_LastDateIndex.equals(m_DataModel.getCurrentDateIndex()); }

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<AnalyticSurface.GridPointAttributes> iterator() {

		// Setup the job
		final boolean isFirst = m_IsFirst;
		final DataAccess da = m_DataModel.getDataAccess();

		// Recording the index here clears isExpired as soon as an iterator exists, before any
		// point is read. m_IsFirst is cleared so later iterators report progress.
		m_LastDateIndex = m_DataModel.getCurrentDateIndex();
		m_IsFirst = false;

		// Sized to every pixel. Both hasNext and the status job finish when this counter reports
		// done.
		final Counter counter =
			new Counter(m_Dimension.width * m_Dimension.height);

		// On the first iteration only wait for completion; on later iterations
		// report progress to the monitor.
		final Job statusJob = new Job("Preparing analytic surface") {
			@Override
			protected IStatus run(IProgressMonitor p_Monitor) {
				// isFirst was captured when the iterator was created. Only the first iterator of
				// this iterable takes this silent waiting branch.
				if(isFirst) {
					// While the iterator is working then wait
					while(!counter.isDone() && !p_Monitor.isCanceled()) {
						try {
							// The job polls every 100 ms. An interrupt is only logged, and polling
							// continues until the counter is done.
							Thread.sleep(JOB_SLEEP_MS);
						}
						catch(InterruptedException e) {
							Logger.getLogger(this.getClass()).warn("Unable to sleep.", e);
						}
					}

				}
				else {
					int worked = 0;
					final int totalWork = counter.getMax();
					Logging.beginTask(p_Monitor, "Preparing analytic surface...",
						totalWork);

					// While the iterator is working then update the
					// progress monitor
					while(!counter.isDone() && !p_Monitor.isCanceled()) {
						// Update the progress monitor
						final int diff = counter.getCount() - worked;
						// Only the progress made since the last poll is reported, so the monitor's
						// total never exceeds the counter's.
						if(diff > 0) {
							worked += diff;
							p_Monitor.worked(diff);
						}

						try {
							Thread.sleep(JOB_SLEEP_MS);
						}
						catch(InterruptedException e) {
							Logger.getLogger(this.getClass()).warn("Unable to sleep.", e);
						}
					}
				}

				return p_Monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
			}
		};
		// Marks the job as user-initiated, so the Eclipse UI shows it to the user.
		statusJob.setUser(true);

		final Iterator<AnalyticSurface.GridPointAttributes> iter =
			new Iterator<AnalyticSurface.GridPointAttributes>() {

				// The job has been scheduled
				boolean m_JobInit = false;

				DimSpec m_Size = null;

				// Current value coordinates
				int m_XIndex = 0, m_YIndex = 0;

				/*
				 * (non-Javadoc)
				 *
				 * @see java.util.Iterator#hasNext()
				 */
				@Override
				public synchronized boolean hasNext() {
					// The job is scheduled lazily on the first hasNext, which next also triggers
					// through its precondition. An iterator that is never used never starts the
					// job.
					if(!m_JobInit) {
						m_JobInit = true;
						statusJob.schedule();
					}
					return !counter.isDone();
				}

				/*
				 * (non-Javadoc)
				 *
				 * @see java.util.Iterator#next()
				 */
				@Override
				public AnalyticSurface.GridPointAttributes next() {
					// Asking past the end throws IllegalStateException rather than
					// NoSuchElementException.
					Preconditions.checkState(hasNext());

					// Initialize values
					double value = Double.NaN;
					// Pixels that fall outside the grid keep these defaults: NaN with a
					// transparent color.
					Color color = ColorRampConstants.TRANSPARENT_COLOR;

					// A missing grid index becomes (-1, -1), which fails the check below and skips
					// the data read.
					DimSpec origin =
						da.getGridIndex(new Coordinate(m_XCoords[m_XIndex], m_YCoords[m_YIndex]))
							.orElse(DimSpec.xy(-1, -1));
					// If origin is invalid then no need to retrieve data
					if(origin.x() >= 0 && origin.y() >= 0) {
						// Initialize size if necessary
						if(m_Size == null) {
							// The read size is fixed from the first valid cell's type and reused
							// for all later pixels: 1 by 1 for a structured grid, one cell
							// otherwise.
							if(origin.getType().equals(DataAccessType.STRUCTURED_GRID))
								m_Size = DimSpec.xy(1, 1);
							else
								m_Size = DimSpec.cell(1);
						}

						// Get value
						value =
							da.getDataArray(m_DataModel.getCurrentDateIndex(), origin, m_Size)
								.getDouble(0);

						// Get color
						color = m_DataModel.getColorRamp().getColorForValue(value,
							da.getFillValueNumber());
						// Values the ramp paints transparent, such as fill values, become NaN so
						// the surface treats them as missing.
						if(color.equals(ColorRampConstants.TRANSPARENT_COLOR))
							value = Double.NaN;
						// Inversion runs after the NaN assignment. Negating NaN leaves it NaN.
						if(m_IsInverted)
							value = -value;
					}

					// Update loop control variables and counter
					updateIndices();

					return AnalyticSurface.createGridPointAttributes(value, color);
				}

				/*
				 * (non-Javadoc)
				 *
				 * @see java.util.Iterator#remove()
				 */
				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}

				/**
				 * Update indices.
				 */
				protected synchronized void updateIndices() {
					// 0 1 2 3
					// 0 1 2 3
					// 0 1 2 3
					if(m_XIndex >= m_Dimension.width - 1) {
						// Row-major order. With width 4, the x index runs 0 to 3, then wraps to 0
						// as y advances by one.
						m_XIndex = 0;
						m_YIndex++;
					}
					else {
						m_XIndex++;
					}

					// Incrementing after every point, including out-of-grid ones, is what lets
					// hasNext end after width times height points.
					counter.increment();
				}
			};

			return iter;
	}
}
