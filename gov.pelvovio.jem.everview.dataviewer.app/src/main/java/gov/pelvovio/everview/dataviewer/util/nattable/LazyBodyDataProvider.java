/*
 * Serves body cell values for non-local data by loading them in rectangular blocks in the
 * background and caching them by cell. getDataValue returns a cached value or the "Loading..."
 * placeholder and queues the cell's block once. A task scheduled by start drains that queue every
 * period and runs each block retrieval on a new thread. A block task reads the values from the
 * table data access proxy, fills the cache and reports each cell to the ILazyCellUpdater, which
 * can then refresh the table so that getDataValue finds the cached values. A change of the model's
 * current date index, or dispose, raises the shared invalid flag so that running block tasks stop.
 */
package gov.pelvovio.everview.dataviewer.util.nattable;

import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.jem.spatial.model.DimSpec;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.Index;

/**
 * Telling the LazyBodyDataProvider to start getting BlockData will begin
 * filling in its cache, and its CellUpdater.
 * It keeps an updateQueue that needs updates done at regular intervals,
 * this allows the NatTable to redraw the Info one Block at a time in order to
 * make it smoother. Each block is retrieved on its own thread so it doesn't
 * hinder the load speed.
 */
class LazyBodyDataProvider extends BodyDataProvider {

	private static final Logger log =
			Logger.getLogger(LazyBodyDataProvider.class);
	private int m_ColumnBlockSize;
	/**
	 * The date index the cache was filled for; getDataValue compares it with the model's on every
	 * call and empties the cache when they differ.
	 */
	private Integer m_CurrentDateIndex;
	/**
	 * Shared stop flag for running block tasks. It starts null, and updateBlockLater sets it to
	 * false before any block task is queued, so tasks never read it unset.
	 */
	private Boolean m_Invalid;
	private final Boolean m_IsLocalData;
	private final ILazyCellUpdater m_LazyCellUpdater;
	/**
	 * Holds block coordinates, not cell coordinates, of blocks already queued or loading, so each
	 * block is fetched once until it finishes or the list is reset.
	 */
	private final List<Point> m_QueuedBlocks;
	private int m_RowBlockSize;
	private ScheduledExecutorService m_Scheduler;
	private boolean m_Started;
	/** Pending block retrieval tasks. */
	private final Queue<Runnable> m_UpdateQueue;
	/**
	 * Keyed by table column and row index; Point compares by value, so a freshly built Point finds
	 * the cached entry.
	 */
	private final Hashtable<Point, Object> m_ValueCache;

	/**
	 * Creates a new LazyBodyDataProvider with the given LazyCellUpdater and
	 * DataModel.
	 * 
	 * @param p_DataModel
	 *            the given DataModel to use as a source of Data
	 * @param p_LazyCellUpdater
	 *            the given updater to trigger refreshes
	 */
	LazyBodyDataProvider(
			final IDataModel p_DataModel,
			final ILazyCellUpdater p_LazyCellUpdater)
	{
		super(p_DataModel);
		// Sets the level on the class-wide logger, so it applies to every instance from here on.
		log.setLevel(Level.DEBUG);

		this.m_UpdateQueue = new ConcurrentLinkedQueue<Runnable>();
		this.m_ValueCache = new Hashtable<Point, Object>();
		this.m_QueuedBlocks = Collections.synchronizedList(new ArrayList<Point>());

		this.m_RowBlockSize = 30;
		this.m_ColumnBlockSize = 15;
		this.m_LazyCellUpdater = p_LazyCellUpdater;
		this.m_CurrentDateIndex = p_DataModel.getCurrentDateIndex();
		this.m_IsLocalData = this.m_DataModel.isLocalDataSource();

		// A null updater fails construction with IllegalArgumentException, even though the fields
		// were already assigned above.
		if (p_LazyCellUpdater == null) {
			throw new IllegalArgumentException(
					"Cell updater cannot cannot be null.");
		}
	}

	/**
	 * This function should be called when the LazyProvider is no longer needed.
	 * It stops the scheduler, invalidates running block retrievals and clears
	 * the various queues.
	 */
	@Override
	public void dispose() {
		// stop lazy loading process
		this.stop();
		// Raising the flag makes any block task still copying values stop at its next per-cell
		// check.
		synchronized (this) {
			this.m_Invalid = true;
		}
		// Pending block tasks are discarded, so nothing is left to start.
		this.m_UpdateQueue.clear();
		this.m_QueuedBlocks.clear();
		super.dispose();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gov.pelvovio.everview.dataviewer.util.nattable.BodyDataProvider#getDataValue
	 * (int, int)
	 */
	@Override
	public Object getDataValue(final int p_ColumnIndex, final int p_RowIndex) {
		// Local sources skip the cache, the queue and the threads entirely.
		if (this.m_IsLocalData) {
			// local data does not need to be cached
			return super.getDataValue(p_ColumnIndex, p_RowIndex);
		}

		// A date change makes every cached value stale: running tasks are told to stop, and the
		// cache and queued-block list are emptied so that every block is fetched again for the new
		// date.
		if (!this.m_CurrentDateIndex.equals(this.m_DataModel
				.getCurrentDateIndex()))
		{
			synchronized (this) {
				this.m_Invalid = true;
				this.m_ValueCache.clear();
				this.m_CurrentDateIndex = this.m_DataModel.getCurrentDateIndex();
			}
			this.m_QueuedBlocks.clear();
		}

		final Point key = new Point(p_ColumnIndex, p_RowIndex);
		// The placeholder is a String, so the grid colors it with the fill color until the real
		// value arrives.
		Object value = "Loading...";
		if (this.m_ValueCache.containsKey(key)) {
			value = this.m_ValueCache.get(key);
		}
		else {
			// A miss queues the whole block that contains the cell, so further misses in the same
			// block cost no extra retrieval.
			updateBlockLater(p_ColumnIndex, p_RowIndex);
		}
		return value;
	}

	private Runnable getTask() {
		return new Runnable() {
			@Override
			public void run() {
				// Each scheduled run takes every queued block task and starts it on its own new
				// thread, so blocks load in parallel and the scheduler thread never waits on a
				// retrieval. The queue is concurrent because getDataValue adds to it while this
				// loop drains it.
				while (LazyBodyDataProvider.this.m_UpdateQueue.peek() != null) {
					new Thread(LazyBodyDataProvider.this.m_UpdateQueue.poll())
							.start();
				}
			}
		};
	}

	/**
	 * Sets the size of the block column.
	 * The default is 15.
	 * 
	 * @param p_Size
	 *            the size of the column block
	 */
	public void setColBlockSize(final Integer p_Size) {
		// The size is used as a divisor in updateBlockLater, so zero makes the next cache miss
		// throw ArithmeticException; a null argument throws NullPointerException on unboxing.
		this.m_ColumnBlockSize = p_Size;
	}

	/**
	 * Sets the size of the block row.
	 * The default is 30.
	 * 
	 * @param p_Size
	 *            the size of the row block
	 */
	public void setRowBlockSize(final Integer p_Size) {
		this.m_RowBlockSize = p_Size;
	}

	/**
	 * Begins the scheduler for refreshes with the given parameters.
	 * 
	 * @param p_InitialDelay
	 *            the pause before the first refresh
	 * @param p_RefreshDelay
	 *            the time between each refresh
	 * @param p_Unit
	 *            the unit describing the two given delays
	 */
	void start(
			final long p_InitialDelay,
			final long p_RefreshDelay,
			final TimeUnit p_Unit)
	{
		// The m_Started guard keeps a second call from scheduling the drain task again; the delay
		// counts from the end of one run to the start of the next.
		if (!this.m_Started) {
			this.m_Scheduler = Executors.newScheduledThreadPool(1);
			this.m_Scheduler.scheduleWithFixedDelay(
					getTask(),
					p_InitialDelay,
					p_RefreshDelay,
					p_Unit);

			this.m_Started = true;
		}
	}

	/**
	 * Stops the scheduler, should be used whenever the LazyProvider is no
	 * longer in use.
	 */
	private void stop() {
		if (Debug.debug()) {
			log.debug("Stopping.");
		}

		if (this.m_Started) {
			// shutdownNow cancels the drain task and interrupts it if it is running; block threads
			// already started are separate and stop only through the invalid flag.
			this.m_Scheduler.shutdownNow();
			this.m_Started = false;
		}
	}

	/**
	 * Prepares a call to a LazyCellUpdater relating to a block of cells on the
	 * NatTable.
	 * Should only be called from the getDataValue() function.
	 * 
	 * @param p_ColumnIndex
	 *            index of the column to be updated
	 * @param p_RowIndex
	 *            index of the row to be updated
	 */
	private void updateBlockLater(
			final int p_ColumnIndex,
			final int p_RowIndex)
	{
		// Clearing the flag lets block tasks queued from now on run after an earlier invalidation.
		this.m_Invalid = false;

		// Worked example with the default sizes 15 and 30: cell (column 20, row 65) falls in block
		// (1, 2), whose origin is (15, 60) and which covers columns 15 to 29 and rows 60 to 89.
		final int columnBlockIndex = p_ColumnIndex / this.m_ColumnBlockSize;
		final int rowBlockIndex = p_RowIndex / this.m_RowBlockSize;

		final Point key = new Point(columnBlockIndex, rowBlockIndex);
		final Integer dateIndex = this.m_CurrentDateIndex;

		// A block already queued or loading is not queued again; its key is removed only when its
		// task has written every cell.
		if (this.m_QueuedBlocks.contains(key)) {
			return;
		}

		this.m_QueuedBlocks.add(key);

		final Runnable blockTask = new Runnable() {
			@Override
			public void run() {

				long time = 0;
				if (Debug.debug()) {
					time = new Date().getTime();
				}
				// retrieve a specific block from the model
				final Number fillValue = LazyBodyDataProvider.this.m_DataModel
						.getDataAccess()
						.getFillValueNumber();
				// Origin and size are in table cells, and a full block size is always requested.
				final DimSpec origin =
						DimSpec.xy(
								columnBlockIndex
										* LazyBodyDataProvider.this.m_ColumnBlockSize,
								rowBlockIndex
										* LazyBodyDataProvider.this.m_RowBlockSize);
				final DimSpec size = DimSpec.xy(
						LazyBodyDataProvider.this.m_ColumnBlockSize,
						LazyBodyDataProvider.this.m_RowBlockSize);
				final Array values =
						LazyBodyDataProvider.this.m_TableDataAccessProxy
								.getDataValuesArray(origin, size);
				Index index = values.getIndex();
				// isXY tells which array dimension holds columns; when it is false, the loop swaps
				// the two indices so each value lands on the right table cell.
				final Boolean isXY =
						LazyBodyDataProvider.this.m_TableDataAccessProxy
								.isXY();

				// Now loop through retrieved block and populate appropriate
				// values in Hashtable
				int x = columnBlockIndex
						* LazyBodyDataProvider.this.m_ColumnBlockSize;
				for (int xOff = 0; xOff < size.x(); xOff++) {
					int y = rowBlockIndex
							* LazyBodyDataProvider.this.m_RowBlockSize;
					for (int yOff = 0; yOff < size.y(); yOff++) {
						// The flag is checked before every cell, so a date change or dispose stops
						// a running task within one cell and skips the key removal at the end;
						// both of those paths clear the queued-block list themselves.
						synchronized (LazyBodyDataProvider.this) {
							if (LazyBodyDataProvider.this.m_Invalid
									|| !dateIndex.equals(LazyBodyDataProvider.this.m_CurrentDateIndex)) {
								return;
							}
						}
						Object value = null;
						final int firstIndex = (isXY) ? xOff : yOff;
						final int secondIndex = (isXY) ? yOff : xOff;
						index =
								index.set(
										firstIndex,
										secondIndex);
						// The fill value's boxed type picks the typed getter, so cached values
						// have the same Java type as the fill value, for example Float cells when
						// the fill value is a Float; any other type is read as an Object.
						if (fillValue.getClass().equals(
								Double.class))
						{
							value = values.getDouble(index);
						}
						else if (fillValue.getClass().equals(
								Float.class))
						{
							value = values.getFloat(index);
						}
						else if (fillValue.getClass().equals(
								Integer.class))
						{
							value = values.getInt(index);
						}
						else if (fillValue.getClass().equals(
								Short.class))
						{
							value = values.getShort(index);
						}
						else if (fillValue.getClass().equals(
								Long.class))
						{
							value = values.getLong(index);
						}
						else {
							value = values.getObject(index);
						}

						// The cache key and the updater call both use table indices, x for the
						// column and y for the row, matching what getDataValue looks up.
						final Point pointKey = new Point(x, y);
						synchronized (LazyBodyDataProvider.this) {
							if (!dateIndex.equals(LazyBodyDataProvider.this.m_CurrentDateIndex)) {
								return;
							}
							LazyBodyDataProvider.this.m_ValueCache.put(
									pointKey,
									value);
						}
						LazyBodyDataProvider.this.m_LazyCellUpdater
								.updateLater(
										x,
										y,
										value);
						y++;
					}
					x++;
				}
				if (Debug.debug()) {
					log.debug("Got Data Values at block (" + columnBlockIndex
							+ "," + rowBlockIndex + ") ("
							+ (new Date().getTime() - time) + "ms)");
				}

				// Removing the key lets the block be queued again if its cells are later missing
				// from the cache.
				LazyBodyDataProvider.this.m_QueuedBlocks.remove(key);
			}
		};

		// The task only waits in the queue; it runs when the scheduled drain task next fires.
		this.m_UpdateQueue.add(blockTask);
	}
}
