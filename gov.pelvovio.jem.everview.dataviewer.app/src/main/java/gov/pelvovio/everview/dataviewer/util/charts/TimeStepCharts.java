/*
 * Feeds one time step of a data model's grid into a set of chart receivers in parallel and then
 * finalizes them. The public prepare picks the structured or unstructured path. Each path cuts the
 * grid into chunks of at most 4096 per dimension and submits one task per chunk to a shared fixed
 * thread pool; each task reads its chunk and passes it to every receiver. After shutdown and a
 * wait of up to ten minutes for the tasks, finish is called on each receiver if every task
 * succeeded.
 */
package gov.pelvovio.everview.dataviewer.util.charts;

import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.jem.internal.util.Logging;
import gov.pelvovio.jem.spatial.model.DataAccess;
import gov.pelvovio.jem.spatial.model.DimSpec;
import gov.pelvovio.jem.spatial.model.StructuredGridDataAccess;
import gov.pelvovio.jem.spatial.model.UnstructuredGridDataAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ucar.ma2.Array;

public final class TimeStepCharts
{
    private static Logger log = Logger.getLogger(TimeStepCharts.class);

    private static final int TIMEOUT_MINUTES = 10;

    public static IStatus prepare(
        final IDataModel p_DataModel,
        final Iterable<ITimeStepChartDataReceiver> p_Charts,
        IProgressMonitor p_Monitor)
        {
        Logging.beginTask(p_Monitor, "Preparing step-based charts...", IProgressMonitor.UNKNOWN);

        // The pool has one worker per available processor and lives for this call only.
        ExecutorService threadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        IStatus status = null;
        // Every submitted chunk task, so that a task that failed is seen once the pool is done.
        final List<Future<Optional<Void>>> tasks = new ArrayList<>();
        // The file time index of the model's current date (its position in the date index list).
        final int dateIndex = p_DataModel.getDataAccess().getDateIndexList().get(p_DataModel.getCurrentDateIndex());

        switch (p_DataModel.getDataAccessType())
            {
            case STRUCTURED_GRID:
                status = prepare(p_DataModel.getStructuredGridDataAccess(), dateIndex, threadPool, tasks, p_Charts, p_Monitor);
                break;
            case UNSTRUCTURED_GRID:
                status = prepare(p_DataModel.getUnstructuredGridDataAccess(), dateIndex, threadPool, tasks, p_Charts, p_Monitor);
                break;
            default:
                throw new RuntimeException("Unknown data access type.");
            }

        // shutdown lets queued chunk tasks run to completion while accepting no new ones;
        // awaitTermination then blocks for up to TIMEOUT_MINUTES.
        threadPool.shutdown();

        try
            {
            threadPool.awaitTermination(TIMEOUT_MINUTES, TimeUnit.MINUTES);
            }
        catch (InterruptedException e)
            {
            // An interrupted wait returns an error status and skips finish on every receiver.
            final String message = "Calculation terminated unexpectedly.";
            log.error(message, e);
            return new Status(
                IStatus.ERROR,
                "gov.pelvovio.jem.everview.dataviewer.app",
                "Calculation terminated unexpectedly.",
                e);
            } // catch

        // A cancel or submission error from the chunking pass is returned as is, and finish is not
        // called.
        if (!status.isOK())
            {
            return status;
            }

        // A chunk task that failed, for example on a read error, also skips finish. One that a
        // cancel dropped, or that still runs after the wait, is not done.
        for (Future<Optional<Void>> task : tasks)
            {
            try
                {
                task.get(0, TimeUnit.SECONDS);
                }
            catch (InterruptedException | ExecutionException | TimeoutException e)
                {
                if (p_Monitor.isCanceled())
                    {
                    return Status.CANCEL_STATUS;
                    }
                final String message = "Calculation terminated unexpectedly.";
                log.error(message, e);
                return new Status(IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.app", message, e);
                }
            }

        for (ITimeStepChartDataReceiver chart : p_Charts)
            {
            chart.finish();
            }

        return Status.OK_STATUS;
        } // prepare

    private static IStatus prepare(
        final StructuredGridDataAccess p_DataAccess,
        final int p_DateIndex,
        final ExecutorService p_ThreadPool,
        final List<Future<Optional<Void>>> p_Tasks,
        final Iterable<ITimeStepChartDataReceiver> p_Charts,
        IProgressMonitor p_Monitor)
        {
        final Integer DIM_X = Integer.valueOf(0);
        final Integer DIM_Y = Integer.valueOf(1);
        // Chunks are at most 4096 by 4096 values, which limits the array each task reads at once.
        final Integer MAX_CHUNK_SIZE = Integer.valueOf(4096);
        int[] size = new int[] {
            p_DataAccess.getXCoordinates().size(),
            p_DataAccess.getYCoordinates().size()
        };
        int[] chunkSize = new int[] {
            MAX_CHUNK_SIZE,
            MAX_CHUNK_SIZE
        };
        int[] origin = new int[2];
        origin[DIM_Y] = 0;

        for (int y = 0; y <= size[DIM_Y]; y += MAX_CHUNK_SIZE)
            {
            // The last chunk in a row or column is trimmed to what remains: a width of 10000 gives
            // x chunks at 0, 4096 and 8192, of sizes 4096, 4096 and 1808.
            chunkSize[DIM_Y] = Math.min(MAX_CHUNK_SIZE, size[DIM_Y] - y);
            // The x origin is reset for every row of chunks, while the y origin advances after
            // each row.
            origin[DIM_X] = 0;

            for (int x = 0; x <= size[DIM_X]; x += MAX_CHUNK_SIZE)
                {
                chunkSize[DIM_X] = Math.min(MAX_CHUNK_SIZE, size[DIM_X] - x);

                final DimSpec jobOrigin = DimSpec.xy(origin[DIM_X], origin[DIM_Y]);
                final DimSpec jobChunkSize = DimSpec.xy(chunkSize[DIM_X], chunkSize[DIM_Y]);

                IStatus status = submitTask(p_DataAccess, p_DateIndex, jobOrigin, jobChunkSize, p_ThreadPool, p_Tasks, p_Charts, p_Monitor);

                // A non-OK status here means the monitor was cancelled or submission failed, and
                // the remaining chunks are not submitted.
                if (!status.isOK())
                    {
                    return status;
                    }

                origin[DIM_X] += chunkSize[DIM_X];
                } // for

            origin[DIM_Y] += chunkSize[DIM_Y];
            } // for

        return Status.OK_STATUS;
        }

    private static IStatus prepare(
        final UnstructuredGridDataAccess p_DataAccess,
        final int p_DateIndex,
        final ExecutorService p_ThreadPool,
        final List<Future<Optional<Void>>> p_Tasks,
        final Iterable<ITimeStepChartDataReceiver> p_Charts,
        IProgressMonitor p_Monitor)
        {
        final Integer DIM_CELL = Integer.valueOf(0);
        final Integer MAX_CHUNK_SIZE = Integer.valueOf(4096);
        int[] size = new int[] {
            p_DataAccess.getNumCells()
        };
        int[] chunkSize = new int[] {
            MAX_CHUNK_SIZE
        };
        int[] origin = new int[1];
        origin[DIM_CELL] = 0;

        // This uses the same chunking as the structured path, in one dimension over cell indexes:
        // 5000 cells give chunks at 0 and 4096, of 4096 and 904 cells.
        for (int i = 0; i <= size[DIM_CELL]; i += MAX_CHUNK_SIZE)
            {
            chunkSize[DIM_CELL] = Math.min(MAX_CHUNK_SIZE, size[DIM_CELL] - i);

            final DimSpec jobOrigin = DimSpec.cell(origin[DIM_CELL]);
            final DimSpec jobChunkSize = DimSpec.cell(chunkSize[DIM_CELL]);

            IStatus status = submitTask(p_DataAccess, p_DateIndex, jobOrigin, jobChunkSize, p_ThreadPool, p_Tasks, p_Charts, p_Monitor);

            if (!status.isOK())
                {
                return status;
                }

            origin[DIM_CELL] += chunkSize[DIM_CELL];
            } // for

        return Status.OK_STATUS;
        }

    private static IStatus submitTask(
        final DataAccess p_DataAccess,
        final int p_DateIndex,
        final DimSpec p_JobOrigin,
        final DimSpec p_JobChunkSize,
        final ExecutorService p_ThreadPool,
        final List<Future<Optional<Void>>> p_Tasks,
        final Iterable<ITimeStepChartDataReceiver> p_Charts,
        final IProgressMonitor p_Monitor)
        {
        // The task reads its chunk in the worker thread, so reads for different chunks overlap.
        Callable<Optional<Void>> callable = new Callable<Optional<Void>>()
            {
            @Override
            public Optional<Void> call() throws Exception
                {
                Array dataArray = p_DataAccess.getDataArray(
                    p_DateIndex,
                    p_JobOrigin,
                    p_JobChunkSize);

                for (ITimeStepChartDataReceiver chart : p_Charts)
                    {
                    // Locking on the receiver keeps two tasks from running addData on the same
                    // receiver at once, while different receivers can be fed concurrently.
                    synchronized (chart)
                        {
                        chart.addData(dataArray);
                        } // synchronized
                    
                    // A cancel seen by a worker calls shutdownNow, which drops queued chunks and
                    // interrupts running ones.
                    if (p_Monitor.isCanceled())
                        {
                        p_ThreadPool.shutdownNow();
                        }
                    } // for

                return Optional.empty();
                }
            };

        // This returns as soon as the task is queued; an OK status does not mean the chunk has
        // been processed. The public prepare reads each task's outcome once the pool is done.
        Future<Optional<Void>> submission = p_ThreadPool.submit(callable);
        p_Tasks.add(submission);

        if (null == submission)
            {
            return new Status(
                IStatus.ERROR,
                "gov.pelvovio.jem.everview.dataviewer.app",
                "Submitted job returned an invalid future.");
            }

        // Checking for cancel after each submission stops the chunking loops early and discards
        // tasks that are still queued.
        if (p_Monitor.isCanceled())
            {
            p_ThreadPool.shutdownNow();
            return Status.CANCEL_STATUS;
            }

        return Status.OK_STATUS;
        }

    private TimeStepCharts()
        {
        // Intentionally empty.
        }

}
