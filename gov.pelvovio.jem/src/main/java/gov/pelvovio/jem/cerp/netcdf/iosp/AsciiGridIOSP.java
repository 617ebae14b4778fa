/*
 * Turns an ESRI ASCII grid into an in-memory NetCDF structured grid. isValidFile only accepts .asc
 * files that begin with "ncols". build runs once while MemoryIOSP opens the file. It parses the
 * header and every value in a single Scanner pass. It then adds the dimensions, the coordinate
 * variables, the data variable and, when a .prj file sits beside the grid, a scalar crs variable.
 * Each array goes to setData, so readData serves sections from memory.
 */
package gov.pelvovio.jem.cerp.netcdf.iosp;

import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.unidata.io.RandomAccessFile;

/**
 * Reads an ESRI ASCII grid (.asc: ncols, nrows, xllcorner/xllcenter, yllcorner/yllcenter,
 * cellsize, optional NODATA_value, then the rows from north to south) as a structured grid: x and
 * y coordinate variables at cell centres (y north to south) and a float variable named after the
 * file. The CRS comes from a .prj file beside it ("crs" grid mapping); without one, coordinates
 * within lon/lat limits are taken as degrees.
 */
public class AsciiGridIOSP extends MemoryIOSP {

    @Override
    public boolean isValidFile(RandomAccessFile p_Raf) throws IOException {
        if (!extension(p_Raf.getLocation()).equals("asc")) {
            return false;
        }
        p_Raf.seek(0);
        // A file shorter than five bytes yields a shorter string, which cannot equal "ncols".
        byte[] start = new byte[(int) Math.min(5, p_Raf.length())];
        p_Raf.readFully(start);
        return new String(start, StandardCharsets.US_ASCII).toLowerCase(Locale.ROOT).equals("ncols");
    }

    @Override
    protected void build(String p_Location, NetcdfFile p_File) throws IOException {
        File file = new File(p_Location);
        Map<String, Double> header = new HashMap<>();
        float[] values;
        try (Scanner scanner = new Scanner(file, StandardCharsets.US_ASCII.name())) {
            scanner.useLocale(Locale.ROOT);
            // Reads key/value pairs until the next token is a number, which is taken as the first
            // grid value. Keys are lower-cased, so "NCOLS" and "ncols" land on the same entry.
            while (scanner.hasNext() && !scanner.hasNextDouble()) {
                String key = scanner.next().toLowerCase(Locale.ROOT);
                header.put(key, scanner.nextDouble());
            }
            int columns = required(header, "ncols").intValue();
            int rows = required(header, "nrows").intValue();
            // Values are stored row-major with the northern row first, matching the (y, x) shape
            // built below. Tokens beyond columns * rows are left unread.
            values = new float[columns * rows];
            for (int i = 0; i < values.length; i++) {
                if (!scanner.hasNextDouble()) {
                    throw new IOException("Grid " + p_Location + " has fewer than " + values.length + " values");
                }
                values[i] = (float) scanner.nextDouble();
            }
        }
        int columns = header.get("ncols").intValue();
        int rows = header.get("nrows").intValue();
        double size = required(header, "cellsize");
        // A centre key wins over a corner key; a corner is shifted by half a cell. For example,
        // xllcorner 100 with cellsize 10 gives a first centre of 105, so three columns give x =
        // 105, 115, 125.
        double west = header.containsKey("xllcenter") ? header.get("xllcenter") : required(header, "xllcorner") + size / 2;
        double south = header.containsKey("yllcenter") ? header.get("yllcenter") : required(header, "yllcorner") + size / 2;

        // Drops only the last extension, so "dem.v2.asc" gives "dem.v2", which names both the .prj
        // file and the data variable.
        String base = file.getName().replaceFirst("\\.[^.]*$", "");
        File prj = new File(file.getParentFile(), base + ".prj");
        // The grid's outer edges are rebuilt from the centres. Degrees are assumed only without a
        // .prj and when those edges lie within -180..360 east and -90..90 north.
        boolean degrees = !prj.isFile() && west - size / 2 >= -180 && west - size / 2 + columns * size <= 360
            && south - size / 2 >= -90 && south - size / 2 + rows * size <= 90;

        p_File.addDimension(null, new Dimension("y", rows));
        p_File.addDimension(null, new Dimension("x", columns));
        Variable x = p_File.addVariable(null, "x", DataType.DOUBLE, "x");
        x.addAttribute(new Attribute("units", degrees ? "degrees_east" : "m"));
        x.addAttribute(new Attribute("axis", "X"));
        Variable y = p_File.addVariable(null, "y", DataType.DOUBLE, "y");
        y.addAttribute(new Attribute("units", degrees ? "degrees_north" : "m"));
        y.addAttribute(new Attribute("axis", "Y"));
        Array xs = Array.factory(DataType.DOUBLE, new int[] {columns});
        for (int i = 0; i < columns; i++) {
            xs.setDouble(i, west + i * size);
        }
        Array ys = Array.factory(DataType.DOUBLE, new int[] {rows});
        for (int j = 0; j < rows; j++) {
            // Row 0 is the northern row, so y falls with j. With yllcorner 0, cellsize 10 and two
            // rows, south is 5 and ys = 15, 5.
            ys.setDouble(j, south + (rows - 1 - j) * size);
        }
        setData(x, xs);
        setData(y, ys);

        Variable data = p_File.addVariable(null, NetcdfVarCreator.makeNetcdfName(base), DataType.FLOAT, "y x");
        // The fill value is stored as a float to match the data variable's type.
        if (header.containsKey("nodata_value")) {
            data.addAttribute(new Attribute("_FillValue", header.get("nodata_value").floatValue()));
        }
        if (prj.isFile()) {
            Variable crs = p_File.addVariable(null, "crs", DataType.INT, "");
            crs.addAttribute(new Attribute("grid_mapping_name", "unknown"));
            // The .prj text is stored as-is (trimmed) as WKT, and grid_mapping_name stays
            // "unknown".
            crs.addAttribute(new Attribute("crs_wkt",
                new String(Files.readAllBytes(prj.toPath()), StandardCharsets.UTF_8).trim()));
            setData(crs, Array.factory(DataType.INT, new int[0]));
            data.addAttribute(new Attribute("grid_mapping", "crs"));
        }
        setData(data, Array.factory(DataType.FLOAT, new int[] {rows, columns}, values));
    }

    /**
     * Returns the header value for a lower-case key, or fails the open with an IOException when
     * the key is absent.
     */
    private static Double required(Map<String, Double> p_Header, String p_Key) throws IOException {
        Double value = p_Header.get(p_Key);
        if (value == null) {
            throw new IOException("ASCII grid header has no " + p_Key);
        }
        return value;
    }

    @Override
    public String getFileTypeId() {
        return "AsciiGrid";
    }

    @Override
    public String getFileTypeDescription() {
        return "ESRI ASCII grid";
    }
}
