/*
 * Starts an interactive conversion of a timeseries text or CSV file plus a shapefile into NetCDF
 * by wiring a model, a dialog view and a presenter together. convert only seeds the model with the
 * first selected file. The presenter receives the result listener and drives the rest, so the
 * return value only tells whether the presenter could be built.
 */
package gov.pelvovio.everview.dataviewer.api.converters;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Callables;

import gov.pelvovio.everview.dataviewer.models.classes.TimeseriesShapefileToNetCDFConverterModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.ITimeseriesShapefileToNetCDFConverterModel;
import gov.pelvovio.everview.dataviewer.presenters.TimeseriesShapefileToNetCDFConverterPresenter;
import gov.pelvovio.everview.dataviewer.views.classes.TimeseriesShapefileToNetCDFConverterDialog;
import gov.pelvovio.everview.dataviewer.views.interfaces.ITimeseriesShapefileToNetCDFConverterView;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IFeaturedDataLoadConverter;
import gov.pelvovio.jem.everview.dataviewer.api.util.AbstractFeaturedDataLoadConverter;
import gov.pelvovio.jem.everview.dataviewer.api.util.FileExtension;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import java.util.List;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class TimeseriesShapefileToNetCDFConverter
    extends AbstractFeaturedDataLoadConverter
    implements IFeaturedDataLoadConverter {

  /** The logger for this class. */
  private static final Logger log
      = Logger.getLogger(TimeseriesShapefileToNetCDFConverter.class);

  @Override
  public boolean convert(
      final List<String> p_FilePaths,
      final Consumer<List<String>> p_ResultListener) {

    final ITimeseriesShapefileToNetCDFConverterModel model
        = TimeseriesShapefileToNetCDFConverterModel.create();

    // Only the first path is used and any others are ignored; an empty list makes get(0) throw
    // IndexOutOfBoundsException.
    model.setTimeseriesFile(p_FilePaths.get(0));

    // The dialog is built outside the try block, so a failure while creating it propagates instead
    // of returning false.
    final ITimeseriesShapefileToNetCDFConverterView view
        = new TimeseriesShapefileToNetCDFConverterDialog(ViewUtil.getShell());

    try {

      // Callables.returning wraps the ready-made model and view as callables that hand back these
      // same instances each time.
      new TimeseriesShapefileToNetCDFConverterPresenter(
          Callables.returning(model),
          Callables.returning(view),
          p_ResultListener);

      return true;

    } catch (final Exception e) {

      final String message
          = String.format("Unable to create presenter.");

      log.error(message, e);

      return false;
    }
  }

  @Override
  public String getDescription() {

    return String.format(
        "%s Timeseries + Shapefile -> NetCDF", "EverVIEW Data Viewer");
  }

  @Override
  public ImmutableMap<String, String> getFileFilters() {

    final ImmutableMap.Builder<String, String> builder
        = ImmutableMap.builder();

    // Only timeseries inputs are offered here. TXT and CSV need distinct filter names, or build()
    // throws on the duplicate key.
    builder.put(
        FileExtension.TXT.getFilterName(),
        FileExtension.TXT.getFilterExtension());

    builder.put(
        FileExtension.CSV.getFilterName(),
        FileExtension.CSV.getFilterExtension());

    return builder.build();
  }

}
