/*
 * Gives an extension utility services: it lists the file types accepted for color ramps and data,
 * reads named color ramps from a file, and opens a data file as an API-level data access object.
 * getDataAccess translates data-load properties into data-access init properties and lets
 * DataAccessFactory pick the implementation. It then wraps the result in the structured or
 * unstructured adapter. The only state is the extension the object was created for, which is used
 * for logging and toString.
 */
package gov.pelvovio.everview.dataviewer.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import gov.pelvovio.everview.dataviewer.api.converters.FeaturedDataLoadConverterNoOp;
import gov.pelvovio.everview.dataviewer.models.classes.AbstractEverVIEWModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IEverviewDataAccess;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IEverviewExtension;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IUtilAPI;
import gov.pelvovio.jem.everview.dataviewer.api.util.DataLoadProperty;
import gov.pelvovio.jem.everview.dataviewer.api.util.FileExtension;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.everview.dataviewer.colorramp.io.ColorRampIO;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.spatial.model.DataAccess;
import gov.pelvovio.jem.spatial.model.DataAccessFactory;
import gov.pelvovio.jem.spatial.model.DataAccessInit;
import gov.pelvovio.jem.spatial.model.StructuredGridDataAccess;
import gov.pelvovio.jem.spatial.model.UnstructuredGridDataAccess;

import java.util.List;

import ucar.ma2.MAMath;

class UtilAPI extends AbstractEverVIEWModel
    implements IUtilAPI {

  /** The extension. */
  private final IEverviewExtension m_Extension;

  /**
   * Instantiates a new util api.
   *
   * @param p_Extension the extension
   */
  UtilAPI(
      final IEverviewExtension p_Extension) {

    // The check runs before assignment, so toString and the debug log can use the extension
    // without a null check.
    Preconditions.checkNotNull(p_Extension, "argument cannot be null.");

    m_Extension = p_Extension;

    if (Debug.debug()) {
      log.debug(String.format("%s created for %s", getClass()
          .getSimpleName(), m_Extension.getIdentifier()));
    }
  }

  public ImmutableList<FileExtension> getColorRampFileFilters() {

    return ImmutableList.of(FileExtension.CR);
  }

  /**
   * LinkedHashMultimap keeps ramps in file order and lets several ramps share a name. A second
   * ramp with the same name and an equal color list is stored only once. Any exception from
   * ColorRampIO.open propagates to the caller.
   */
  public ImmutableMultimap<String, ImmutableList<ColorItem>> getColorRamps(
      final String p_FilePath)
    throws Exception {

    // Create empty return Multimap
    final Multimap<String, ImmutableList<ColorItem>> multimap =
        LinkedHashMultimap.create();

    // Open list of color ramps from file
    final List<ColorRamp> colorRamps = ColorRampIO.open(p_FilePath);

    // Loop through the color ramps, adding them to the multimap
    for (final ColorRamp colorRamp : colorRamps) {

      // Add color ramp to the map
      multimap.put(
          colorRamp.getName(),
          ImmutableList.copyOf(colorRamp.getColorItems()));
    }

    // Return new immutable map copy of the multimap we just built
    return ImmutableMultimap.copyOf(multimap);
  }

  public IEverviewDataAccess getDataAccess(
      final Properties p_Properties)
    throws Exception {

    Preconditions.checkNotNull(p_Properties, "argument cannot be null.");

    final String filePath = p_Properties
        .getRequiredCast(DataLoadProperty.FILE_PATH);

    final String variableName = p_Properties
        .getRequiredCast(DataLoadProperty.VARIABLE_NAME);

    // Date indices and min/max are optional, and they are passed on exactly as read into the init
    // properties.
    final Integer[] dateIndices = p_Properties
        .getOptionalCast(DataLoadProperty.DATE_INDICES);

    final MAMath.MinMax minMax = p_Properties
        .getOptionalCast(DataLoadProperty.MIN_MAX);

    // DataAccessFactory is given DataAccessInit keys, so each DataLoadProperty value is copied
    // under its counterpart. The array alternates key, then value.
    final Properties properties = new Properties(new Object[] {
        DataAccessInit.FILE_PATH, filePath,
        DataAccessInit.VARIABLE_NAME, variableName,
        DataAccessInit.DATE_INDICES, dateIndices,
        DataAccessInit.MIN_MAX, minMax
    });

    final DataAccess dataAccess = DataAccessFactory.create(properties);

    // The concrete type chosen by the factory decides the wrapper: structured grids get
    // StructuredDataAccessAPI, and unstructured grids get UnstructuredDataAccessAPI.
    if (dataAccess instanceof StructuredGridDataAccess) {

      return new StructuredDataAccessAPI(
          StructuredGridDataAccess.class.cast(dataAccess));

    } else if (dataAccess instanceof UnstructuredGridDataAccess) {

      return new UnstructuredDataAccessAPI(
          UnstructuredGridDataAccess.class.cast(dataAccess));

    } else {

      // Any other DataAccess subtype has no adapter, so the type name is logged and the call fails
      // with a RuntimeException instead of returning null.
      final String message = String.format(
          "Unable to create an API wrapper for the given data access type: %s",
          dataAccess.getClass().getCanonicalName());

      log.error(message);

      throw new RuntimeException(message);
    }
  }

  public ImmutableList<FileExtension> getDataFileFilters() {

    // Data files use the same extension list as the no-op converter: NC, NCML, SHP, TIF, IMG and
    // ADF.
    return FeaturedDataLoadConverterNoOp.getFileFiltersList();
  }

  @Override
  public String toString() {

    return MoreObjects.toStringHelper(this)
        .add("extensionName", m_Extension.getName())
        .add("extensionID", m_Extension.getIdentifier())
        .toString();
  }

}
