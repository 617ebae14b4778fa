/*
 * Converts each selected shapefile into a NetCDF file beside it, inside a user-visible background
 * job, and reports the written paths to the listener once the job has worked through the list.
 * convert only schedules the job and returns true at once, so the result arrives later on the
 * job's thread. Progress is split into one unit per input file.
 */
package gov.pelvovio.everview.dataviewer.api.converters;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IFeaturedDataLoadConverter;
import gov.pelvovio.jem.everview.dataviewer.api.util.AbstractFeaturedDataLoadConverter;
import gov.pelvovio.jem.everview.dataviewer.api.util.FileExtension;
import gov.pelvovio.jem.everview.dataviewer.util.classes.NetCDFUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

import ucar.ma2.InvalidRangeException;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;

/**
 * The Class ShapefileToNetCDFConverter.
 */
public class ShapefileToNetCDFConverter
    extends AbstractFeaturedDataLoadConverter
    implements IFeaturedDataLoadConverter {

  /** The logger for this class. */
  private static final Logger log
      = Logger.getLogger(ShapefileToNetCDFConverter.class);

  @Override
  public boolean
      convert(
          final List<String> p_FilePaths,
          final Consumer<List<String>> p_ResultListener) {

    // This list is filled only inside the job, and the listener receives this same list once every
    // file has been tried.
    final List<String> resultFilePaths = Lists.newArrayList();

    final Job convertJob = new Job("Converting") {

      @Override
      protected IStatus run(final IProgressMonitor p_Monitor) {

        final SubMonitor monitor = SubMonitor
            .convert(p_Monitor,
                "Converting to NetCDF", p_FilePaths.size());

        for (final String filePath : p_FilePaths) {

          // The last four characters are taken to be the dot and a three-letter extension. For
          // example, "river.shp" becomes "river." plus the NC extension, in the same folder as the
          // source.
          final String destinationFilePath
              = String.format("%s.%s",
                  filePath.substring(0, filePath.length() - 4),
                  FileExtension.NC.getExtension());

          final File file = new File(filePath);

          final File destinationFile = new File(destinationFilePath);

          log.info(String.format("Copying %s to %s",
              file.getName(), destinationFile.getName()));

          try (final NetcdfFile shpFile
                = NetcdfFiles.open(filePath)) {

            final IStatus status = NetCDFUtil.
                copyNetcdfFile(
                    shpFile,
                    destinationFile,
                    monitor.newChild(1));

            NetcdfUtil.copyNetcdfFile(
                shpFile, destinationFile);

            resultFilePaths.add(destinationFile.getAbsolutePath());

            // A copy status that is not OK ends the job with that status, so later files are
            // skipped and the listener is never called, even though this file's path was already
            // recorded.
            if (!status.isOK()) {

              return status;
            }

          } catch (final IOException e) {

            // A file that fails to open or copy is logged and left out of the results, and the
            // loop moves on to the next file.
            log.error(String.format(
                "Unable to convert file: %s",
                file.getAbsolutePath()));

          } catch (final InvalidRangeException e) {

            log.error(String.format(
                "Unable to convert file: %s",
                file.getAbsolutePath()));
          }
        }

        p_ResultListener.accept(resultFilePaths);

        return Status.OK_STATUS;
      }
    };

    // Marks the job as user-initiated so the workbench shows its progress to the user.
    convertJob.setUser(true);

    convertJob.schedule();

    return true;
  }

  @Override
  public String getDescription() {

    return String.format("%s Shapefile -> NetCDF", "EverVIEW Data Viewer");
  }

  @Override
  public ImmutableMap<String, String> getFileFilters() {

    final ImmutableMap.Builder<String, String> builder
        = ImmutableMap.builder();

    builder.put(
        FileExtension.SHP.getFilterName(),
        FileExtension.SHP.getFilterExtension());

    return builder.build();
  }
}
