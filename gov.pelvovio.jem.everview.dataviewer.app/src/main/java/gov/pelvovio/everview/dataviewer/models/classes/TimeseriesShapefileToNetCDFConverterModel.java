/*
 * Holds the user's settings for converting a timeseries file and a shapefile into a NetCDF output
 * file. Most settings live in a map keyed by Hint, while the output path, the shapefile path, the
 * cell names and the reference-date flag are plain fields. Setters overwrite the stored value. The
 * Optional-taking setters remove the key when given an empty Optional, so the matching getter
 * reports empty again. validateModel checks the stored values in a fixed order and throws on the
 * first one that is missing or unusable.
 */
package gov.pelvovio.everview.dataviewer.models.classes;

import static com.google.common.base.Preconditions.checkState;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import gov.pelvovio.everview.dataviewer.models.interfaces.ITimeseriesShapefileToNetCDFConverterModel;
import gov.pelvovio.jem.cerp.netcdf.ug.iosp.ShapefileIOSP.Hint;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.internal.io.FileUtil;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ucar.nc2.iosp.netcdf3.N3iosp;

public class TimeseriesShapefileToNetCDFConverterModel
        extends AbstractEverVIEWModel
        implements ITimeseriesShapefileToNetCDFConverterModel {


    /**
     * Replaced wholesale by setCellNames; the getter hands out an immutable copy, so callers
     * cannot alter this list through it.
     */
    private final List<String> m_CellNames;

    /**
     * Getters cast the stored value to a fixed type, so each key must hold a value of that type or
     * its getter throws ClassCastException. A missing key and a null value both read back as
     * empty.
     */
    private final Map<Hint, Object> m_HintData = Maps.newHashMap();

    private String m_NetcdfPath;

    private String m_ShapefilePath;

    /**
     * Defaults to true and is only stored and returned by this class.
     */
    private boolean m_TimeseriesReferenceDateRequired = true;


    public static ITimeseriesShapefileToNetCDFConverterModel create() {
        TimeseriesShapefileToNetCDFConverterModel instance = new TimeseriesShapefileToNetCDFConverterModel();
        return instance;
    }

    public TimeseriesShapefileToNetCDFConverterModel() {
        m_CellNames = Lists.newArrayList();
    }


    @Override
    public ImmutableList<String> getCellNames() {
        // Each call builds a new snapshot, so later setCellNames calls do not change a list
        // already returned.
        return ImmutableList.copyOf(m_CellNames);
    }

    @Override
    public Optional<String> getJoinAttribute() {
        Hint hint = Hint.ATTRIBUTE;
        // Yields empty when the key is absent or when its value is null.
        return Optional.ofNullable((String) m_HintData.get(hint));
    }

    @Override
    public Optional<String> getOutputNetcdf() {
        return Optional.ofNullable(m_NetcdfPath);
    }

    @Override
    public Optional<String> getShapefile() {
        return Optional.ofNullable(m_ShapefilePath);
    }

    @Override
    public Optional<NcDataType> getTimeseriesDatatype() {
        Hint hint = Hint.TIMESERIES_DATA_TYPE;
        return Optional.ofNullable((NcDataType) m_HintData.get(hint));
    }

    @Override
    public Optional<String> getTimeseriesFile() {
        Hint hint = Hint.TIMESERIES_FILE;
        return Optional.ofNullable((String) m_HintData.get(hint));
    }

    @Override
    public Optional<Date> getTimeseriesReferenceDate() {
        Hint hint = Hint.TIMESERIES_REFERENCE_DATE;
        return Optional.ofNullable((Date) m_HintData.get(hint));
    }

    @Override
    public boolean getTimeseriesReferenceDateRequired() {
        return m_TimeseriesReferenceDateRequired;
    }

    @Override
    public Optional<String> getTimeseriesVariable() {
        Hint hint = Hint.TIMESERIES_VARIABLE_NAME;
        return Optional.ofNullable((String) m_HintData.get(hint));
    }

    @Override
    public Optional<String> getTimeseriesVariableUnits() {
        Hint hint = Hint.TIMESERIES_VARIABLE_UNITS;
        return Optional.ofNullable((String) m_HintData.get(hint));
    }


    @Override
    public void setCellNames(List<String> p_CellNames) {
        // Clear runs before addAll, so a null argument throws NullPointerException and leaves the
        // list empty rather than unchanged.
        m_CellNames.clear();
        m_CellNames.addAll(p_CellNames);
    }

    @Override
    public void setJoinAttribute(Optional<String> p_Selection) {
        // Removing rather than storing null keeps the map free of entries for unset options.
        if (p_Selection.isPresent()) {
            m_HintData.put(Hint.ATTRIBUTE, p_Selection.get());
        } else {
            m_HintData.remove(Hint.ATTRIBUTE);
        }
    }

    @Override
    public void setOutputNetcdf(String p_Contents) {
        m_NetcdfPath = p_Contents;
    }

    @Override
    public void setShapefile(String p_Contents) {
        m_ShapefilePath = p_Contents;
    }

    @Override
    public void setTimeseriesDatatype(Optional<NcDataType> p_Selection) {
        if (p_Selection.isPresent()) {
            m_HintData.put(Hint.TIMESERIES_DATA_TYPE, p_Selection.get());
        } else {
            m_HintData.remove(Hint.TIMESERIES_DATA_TYPE);
        }
    }

    @Override
    public void setTimeseriesFile(String p_Contents) {
        // A null argument is stored as a null value, which getTimeseriesFile reports as empty, so
        // null acts like unset.
        m_HintData.put(Hint.TIMESERIES_FILE, p_Contents);
    }

    @Override
    public void setTimeseriesReferenceDate(Date p_Date) {
        m_HintData.put(Hint.TIMESERIES_REFERENCE_DATE, p_Date);
    }

    @Override
    public void setTimeseriesReferenceDateRequired(boolean p_IsRequired) {
        m_TimeseriesReferenceDateRequired = p_IsRequired;
    }

    @Override
    public void setTimeseriesVariable(String p_Contents) {
        m_HintData.put(Hint.TIMESERIES_VARIABLE_NAME, p_Contents);
    }

    @Override
    public void setTimeseriesVariableUnits(String p_Contents) {
        m_HintData.put(Hint.TIMESERIES_VARIABLE_UNITS, p_Contents);
    }


    @Override
    public void validateModel() throws Exception {
        // Superclass checks run first. After that the first failing check throws
        // IllegalStateException with its message. For example, with no timeseries file and no
        // shapefile, only "Timeseries file not specified." is reported.
        super.validateModel();

        checkState(getTimeseriesFile().isPresent(), "Timeseries file not specified.");
        // Comes after the presence check because get() on an empty Optional would throw
        // NoSuchElementException instead of the intended message.
        checkState(new File(getTimeseriesFile().get()).exists(), "Timeseries file does not exist.");

        checkState(getShapefile().isPresent(), "Shapefile not specified.");
        checkState(new File(getShapefile().get()).exists(), "Shapefile does not exist or not specified.");

        checkState(getJoinAttribute().isPresent(), "Join attribute not specified.");

        checkState(getOutputNetcdf().isPresent(), "Output NetCDF not specified.");
        checkState(FileUtil.isWriteAccessible(getOutputNetcdf().get()), "Output path is not write-accessible.");

        checkState(getTimeseriesVariable().isPresent(), "Timeseries variable name not specified.");
        // The name must pass the NetCDF-3 object-name rules in N3iosp before the datatype and date
        // are checked.
        checkState(N3iosp.isValidNetcdfObjectName(getTimeseriesVariable().get()), "Invalid timeseries variable name.");
        checkState(getTimeseriesDatatype().isPresent(), "Timeseries datatype not specified.");
        checkState(getTimeseriesReferenceDate().isPresent(), "Timeseries reference date not specified.");
    }

}
