/*
 * Turns a delimited time-series table into an in-memory NetCDF file with a time axis and a (time,
 * cell) value grid. parse splits the text into cell names, time strings and value rows.
 * isValidFile parses just the header and one row, and build parses the whole file. build decides
 * whether times are dates or day counts, picks the coarsest step that divides every offset, and
 * writes integer times and typed values. fillValue is shared with ShapefileIOSP, which also reads
 * the constant names to find the time variable, the series variable and the cell_names attribute.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.iosp;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import gov.pelvovio.jem.cerp.netcdf.iosp.MemoryIOSP;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcTimeStep;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.iosp.netcdf3.N3iosp;
import ucar.unidata.io.RandomAccessFile;

/**
 * Reads a time-series text file as NetCDF. The file is delimited text (comma, tab, semicolon or
 * blanks, as the header uses); lines starting with '#' are skipped. The header row names the time
 * column, then one cell per column. Each further row holds a time, then the cells' values (empty
 * or non-numeric for missing).
 * <p>
 * A time is a UTC date ("2000-01-31", "2000-01-31 06:00[:00]", "2000-01-31T06:00:00",
 * "01/31/2000[ 06:00]") or a number of days since the REFERENCE_DATE hint (else 1970-01-01).
 * The file gets dimensions time and cell, a "time" variable in whole units (days, hours, minutes
 * or seconds) since the first date (dates) or the reference date (numbers), and a "timeseries"
 * (time, cell) variable of the DATA_TYPE hint (float by default) with the cell names in its
 * "cell_names" attribute.
 */
public class TimeSeriesTextIOSP extends MemoryIOSP {

    /**
     * These names are also read by ShapefileIOSP to find the variables and attribute in files this
     * reader builds.
     */
    public static final String TIME_VARIABLE_NAME = "time";
    public static final String TIMESERIES_VARIABLE_NAME = "timeseries";
    public static final String CELL_NAMES = "cell_names";

    /** What the caller may tell the reader. */
    public enum Hint {
        /** Date: the origin of numeric times. */
        REFERENCE_DATE,
        /** NcDataType: the type of the values. */
        DATA_TYPE;
    }

    /**
     * Patterns are tried in this order. More specific ones come first, so a time of day is never
     * dropped by a shorter pattern.
     */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "MM/dd/yyyy"};

    /**
     * STEP_MILLIS and STEPS are parallel arrays ordered from days to seconds; index 0 (one day)
     * also converts numeric day counts.
     */
    private static final long[] STEP_MILLIS = {24L * 3600 * 1000, 3600L * 1000, 60L * 1000, 1000L};
    private static final NcTimeStep[] STEPS = {NcTimeStep.days, NcTimeStep.hours, NcTimeStep.minutes, NcTimeStep.seconds};

    /** Opens the file with the hints. */
    public static NetcdfFile open(String p_Location, Map<Hint, Object> p_Hints) throws IOException {
        return openWith(p_Location, TimeSeriesTextIOSP.class, p_Hints);
    }

    /** The parsed table: cell names, times and values by row. */
    static final class Table {
        List<String> m_Cells = new ArrayList<>();
        List<String> m_Times = new ArrayList<>();
        List<List<String>> m_Values = new ArrayList<>();
    }

    /**
     * A negative p_MaxRows reads the whole file. The first line that is not blank or a comment is
     * the header, and it also fixes the delimiter for every later row.
     */
    static Table parse(BufferedReader p_Reader, int p_MaxRows) throws IOException {
        Table table = new Table();
        Splitter splitter = null;
        String line;
        // The row limit is checked after readLine, so once the limit is reached one more line is
        // consumed and dropped.
        while ((line = p_Reader.readLine()) != null && (p_MaxRows < 0 || table.m_Times.size() < p_MaxRows)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            if (splitter == null) {
                // Comma wins over tab, tab over semicolon; otherwise runs of whitespace separate
                // the fields.
                splitter = trimmed.contains(",") ? Splitter.on(',') : trimmed.contains("\t") ? Splitter.on('\t')
                    : trimmed.contains(";") ? Splitter.on(';') : Splitter.onPattern("\\s+");
                List<String> header = splitter.trimResults().splitToList(trimmed);
                // The header's first field names the time column and is dropped, so each cell name
                // lines up with its value column.
                table.m_Cells.addAll(header.subList(1, header.size()));
                continue;
            }
            List<String> fields = splitter.trimResults().splitToList(trimmed);
            table.m_Times.add(fields.get(0));
            // Rows may have fewer or more fields than the header; build treats missing fields as
            // empty.
            table.m_Values.add(fields.subList(1, fields.size()));
        }
        return table;
    }

    static Date parseDate(String p_Text) {
        for (String pattern : DATE_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                Date date = format.parse(p_Text);
                // Non-lenient parsing still accepts a prefix or unpadded digits. Reformatting and
                // comparing lengths rejects both cases. "2000-1-31" parses with yyyy-MM-dd but
                // formats to ten characters against nine, so it is refused.
                if (format.format(date).length() == p_Text.length()) {
                    return date;
                }
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    /**
     * Whatever Double.parseDouble accepts counts, including "NaN" and "Infinity".
     */
    private static boolean isNumber(String p_Text) {
        try {
            Double.parseDouble(p_Text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public boolean isValidFile(RandomAccessFile p_Raf) throws IOException {
        String extension = extension(p_Raf.getLocation());
        // The extension must be txt, csv, tsv or dat, compared in lower case.
        if (!extension.equals("txt") && !extension.equals("csv") && !extension.equals("tsv") && !extension.equals("dat")) {
            return false;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            Files.newInputStream(Paths.get(p_Raf.getLocation())), StandardCharsets.UTF_8))) {
            // Reads only the header and the first data row. The file qualifies when there is at
            // least one cell and that first time is a date or a number.
            Table table = parse(reader, 1);
            return !table.m_Cells.isEmpty() && table.m_Times.size() == 1
                && (parseDate(table.m_Times.get(0)) != null || isNumber(table.m_Times.get(0)));
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Override
    protected void build(String p_Location, NetcdfFile p_File) throws IOException {
        Map<?, ?> hints = m_Message instanceof Map ? (Map<?, ?>) m_Message : Collections.emptyMap();
        NcDataType dataType = hints.get(Hint.DATA_TYPE) instanceof NcDataType ? (NcDataType) hints.get(Hint.DATA_TYPE)
            : NcDataType.FLOAT;
        // Numeric times count from the hint's date when it is a Date, otherwise from the epoch,
        // midnight 1970-01-01 UTC.
        Date reference = hints.get(Hint.REFERENCE_DATE) instanceof Date ? (Date) hints.get(Hint.REFERENCE_DATE)
            : new Date(0);

        Table table;
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(p_Location), StandardCharsets.UTF_8)) {
            table = parse(reader, -1);
        }
        // A header without cells, or a file without data rows, fails the open.
        if (table.m_Cells.isEmpty() || table.m_Times.isEmpty()) {
            throw new IOException("No cells or no times in " + p_Location);
        }

        // Times: dates give steps since the first date; numbers are days since the reference.
        int count = table.m_Times.size();
        // The first row decides the mode. In date mode every later time must also be a date, or
        // the open fails.
        boolean dates = parseDate(table.m_Times.get(0)) != null;
        long[] millis = new long[count];
        Date origin;
        if (dates) {
            for (int i = 0; i < count; i++) {
                Date date = parseDate(table.m_Times.get(i));
                if (date == null) {
                    throw new IOException("Not a date: " + table.m_Times.get(i));
                }
                millis[i] = date.getTime();
            }
            origin = new Date(millis[0]);
        } else {
            origin = reference;
            for (int i = 0; i < count; i++) {
                try {
                    // Day counts may be fractional and are rounded to whole milliseconds. "1.5" is
                    // 36 hours after the reference.
                    millis[i] = reference.getTime() + Math.round(Double.parseDouble(table.m_Times.get(i)) * STEP_MILLIS[0]);
                } catch (NumberFormatException e) {
                    throw new IOException("Not a time: " + table.m_Times.get(i), e);
                }
            }
        }
        int step = 0;
        // Picks the coarsest step that divides every offset from the origin, and falls back to
        // seconds. Times 2000-01-01 and 2000-01-01 06:00 differ by 6 hours, so the step is hours
        // and the times are 0 and 6.
        while (step < STEPS.length - 1 && !allMultiples(millis, origin.getTime(), STEP_MILLIS[step])) {
            step++;
        }

        Dimension timeDim = p_File.addDimension(null, new Dimension(TIME_VARIABLE_NAME, count));
        Dimension cellDim = p_File.addDimension(null, new Dimension("cell", table.m_Cells.size()));
        Variable time = p_File.addVariable(null, TIME_VARIABLE_NAME, DataType.INT, TIME_VARIABLE_NAME);
        time.addAttribute(new Attribute("units", NetcdfVarCreator.makeTimeUnits(STEPS[step], origin)));
        time.addAttribute(new Attribute("standard_name", "time"));
        time.addAttribute(new Attribute("axis", "T"));
        Array times = Array.factory(DataType.INT, new int[] {count});
        for (int i = 0; i < count; i++) {
            // The integer division truncates any remainder below a second, since seconds is the
            // finest step.
            times.setInt(i, (int) ((millis[i] - origin.getTime()) / STEP_MILLIS[step]));
        }
        setData(time, times);

        Variable values = p_File.addVariable(null, TIMESERIES_VARIABLE_NAME, dataType.getDataType(),
                                             timeDim.getShortName() + " " + cellDim.getShortName());
        // The cell names go in column order so readers can map a name back to its column.
        values.addAttribute(new Attribute(CELL_NAMES, new ArrayList<>(table.m_Cells)));
        Number fill = fillValue(dataType);
        values.addAttribute(new Attribute("_FillValue", fill));
        Array data = Array.factory(dataType.getDataType(), new int[] {count, table.m_Cells.size()});
        Index index = data.getIndex();
        for (int t = 0; t < count; t++) {
            List<String> row = table.m_Values.get(t);
            for (int c = 0; c < table.m_Cells.size(); c++) {
                // A row shorter than the header is padded as empty, which becomes fill.
                String text = c < row.size() ? row.get(c) : "";
                double value = !Strings.isNullOrEmpty(text) && isNumber(text) ? Double.parseDouble(text) : Double.NaN;
                index.set(t, c);
                // Empty, non-numeric and "NaN" entries all end up NaN here and are stored as the
                // type's fill value.
                if (Double.isNaN(value)) {
                    data.setObject(index, fill);
                } else {
                    data.setDouble(index, value);
                }
            }
        }
        setData(values, data);
    }

    /**
     * Returns true only when every offset from p_Origin is an exact multiple of p_Step; an empty
     * array gives true.
     */
    private static boolean allMultiples(long[] p_Millis, long p_Origin, long p_Step) {
        for (long millis : p_Millis) {
            if ((millis - p_Origin) % p_Step != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the standard NetCDF-3 default fill value for the type; FLOAT and any type not listed
     * get the float fill.
     */
    static Number fillValue(NcDataType p_Type) {
        switch (p_Type) {
            case BYTE:
                return N3iosp.NC_FILL_BYTE;
            case SHORT:
                return N3iosp.NC_FILL_SHORT;
            case INT:
                return N3iosp.NC_FILL_INT;
            case LONG:
                return N3iosp.NC_FILL_LONG;
            case DOUBLE:
                return N3iosp.NC_FILL_DOUBLE;
            default:
                return N3iosp.NC_FILL_FLOAT;
        }
    }

    @Override
    public String getFileTypeId() {
        return "TimeSeriesText";
    }

    @Override
    public String getFileTypeDescription() {
        return "Time-series text table (time, then one column per cell)";
    }
}
