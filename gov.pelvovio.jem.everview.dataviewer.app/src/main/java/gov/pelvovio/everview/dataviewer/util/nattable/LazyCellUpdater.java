/*
 * Batches per-cell update notices from background loaders into periodic full refreshes of one
 * NatTable. updateLater only records that a cell changed. A task scheduled by start checks that
 * record each period and, if anything is pending, posts a refresh to the workbench display thread.
 * There the record is cleared and one StructuralRefreshCommand redraws the table. setNatTable must
 * be called before the first notice arrives, and stop or dispose shuts the scheduler down.
 */
package gov.pelvovio.everview.dataviewer.util.nattable;

import gov.pelvovio.everview.dataviewer.util.Debug;

import java.awt.Point;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.command.StructuralRefreshCommand;
import org.eclipse.ui.PlatformUI;

/**
 * LazyCellUpdaters manage the interactions between a Natable and its
 * LazyBodyDataProvider. Upon setting when it is created, it should manage
 * whenever there should be a refresh of the LazyDataProviders Info. It should
 * dispose of its info under the call of a dispose() of the CustomGridLayer in
 * CustomGridLayerImpl.
 */
public class LazyCellUpdater implements ILazyCellUpdater {

	private static final Logger log = Logger.getLogger(LazyCellUpdater.class);
	private NatTable m_NatTable;
	private ScheduledExecutorService m_Scheduler;
	private boolean m_Started;
	/**
	 * Points here serve only as a signal that a refresh is due; they are never read, and the queue
	 * is cleared as a whole on each refresh.
	 */
	private final Queue<Point> m_UpdateQueue;

	public LazyCellUpdater() {
		this.m_UpdateQueue = new ConcurrentLinkedQueue<Point>();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gov.pelvovio.jem.internal.util.IDisposable#dispose()
	 */
	@Override
	public void dispose() {
		this.stop();
	}

	/**
	 * Returns the Task to that will update the NatTable.
	 * The task should be called in a refreshing manner on a thread. It checks
	 * for any required refreshes via the NatTable, and runs off of an update
	 * queue.
	 * 
	 * @return the Runnable to be used as a task for refreshes.
	 */
	private Runnable getTask() {
		return new Runnable() {
			@Override
			public void run() {
				// An empty queue skips the display thread entirely, so idle periods cost nothing.
				if (LazyCellUpdater.this.m_UpdateQueue.peek() == null) {
					return;
				}
				else {
					// A missing table throws here, and ScheduledExecutorService stops repeating a
					// task that throws, so no later refresh runs.
					if (LazyCellUpdater.this.m_NatTable == null) {
						throw new RuntimeException(
								"Table to update not set.");
					}
					// NatTable commands run on the SWT display thread, so the refresh is posted
					// there with asyncExec rather than run on the scheduler thread.
					PlatformUI
							.getWorkbench()
							.getDisplay()
							.asyncExec(
									new Runnable() {
										@Override
										public void run() {
											if (LazyCellUpdater.this.m_NatTable != null) {
												// Notices added after this clear survive and trigger
												// the next period's refresh, so many notices in one
												// period cost a single whole-table refresh rather
												// than one per cell.
												LazyCellUpdater.this.m_UpdateQueue
														.clear();
												LazyCellUpdater.this.m_NatTable
												.doCommand(
														new StructuralRefreshCommand());
											}
											else {
												// A table set back to null by the time the refresh
												// runs stops the updater from the display thread.
												LazyCellUpdater.this.stop();
											}
										}
									});
				}
			}
		};
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gov.pelvovio.everview.dataviewer.util.nattable.ILazyCellUpdater#setNatTable
	 * (org.eclipse.nebula.widgets.nattable.NatTable)
	 */
	@Override
	public void setNatTable(NatTable p_NatTable) {
		this.m_NatTable = p_NatTable;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gov.pelvovio.everview.dataviewer.util.nattable.ILazyCellUpdater#start(long,
	 * long, java.util.concurrent.TimeUnit)
	 */
	@Override
	public void start(
			final long p_InitialDelay,
			final long p_RefreshDelay,
			final TimeUnit p_Unit)
	{
		// The m_Started guard keeps a second call from scheduling the refresh task again or
		// replacing the running scheduler.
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see gov.pelvovio.everview.dataviewer.util.nattable.ILazyCellUpdater#stop()
	 */
	@Override
	public void stop() {
		if (Debug.debug()) {
			log.debug("Stopping.");
		}

		if (this.m_Started) {
			this.m_Scheduler.shutdownNow();
			this.m_Started = false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gov.pelvovio.everview.dataviewer.util.nattable.ILazyCellUpdater#
	 * updateLater(int, int, java.lang.Object)
	 */
	@Override
	public synchronized void updateLater(
			final int p_ColumnIndex,
			final int p_RowIndex,
			final Object p_DataValue)
	{
		// The data value is dropped and the cell is stored shifted by one in both directions; the
		// refresh task only checks that something is queued.
		this.m_UpdateQueue.add(new Point(p_ColumnIndex + 1, p_RowIndex + 1));
	}
}
