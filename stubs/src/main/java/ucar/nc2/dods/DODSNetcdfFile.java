/*
 * Stand-in for NetCDF-Java's ucar.nc2.dods.DODSNetcdfFile (of edu.ucar:opendap, which no reachable
 * registry serves): only the members this project calls, plus the (location, CancelTask)
 * constructor through which cdm 4.5.5's NetcdfDataset opens OPeNDAP locations.
 * A small DAP2 client: reads the dataset's DDS and DAS over HTTP into a cdm 4.5.5 NetcdfFile
 * (atomic arrays, and Grids as their array with the maps as coordinate variables; Structures and
 * Sequences are left out), and reads data with constrained ".dods" requests.
 */
package ucar.nc2.dods;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import com.google.common.base.Preconditions;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.ma2.Section;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.util.CancelTask;

public class DODSNetcdfFile extends NetcdfFile {

    private static final Logger log = Logger.getLogger(DODSNetcdfFile.class);

    private static final int TIMEOUT_MS = 30000;

    private static final String[] SUFFIXES = {".dds", ".das", ".dods", ".html", ".info", ".ascii"};

    /** DAP name and type of each variable, by the variable's short name. */
    private final Map<String, DapVariable> m_DapVariables = new HashMap<>();

    private final String m_BaseUrl;

    private static final class DapVariable {
        final String m_Path;
        final String m_DapType;

        DapVariable(final String p_Path, final String p_DapType) {
            m_Path = p_Path;
            m_DapType = p_DapType;
        }
    }

    public DODSNetcdfFile(final String p_Location) throws IOException {
        this(p_Location, null);
    }

    /**
     * Opens the OPeNDAP dataset at the location ("dods://host/path", or its "http://" form, with or
     * without a ".dds"-like suffix) by reading its DDS and DAS.
     */
    public DODSNetcdfFile(final String p_Location, final CancelTask p_CancelTask) throws IOException {
        Preconditions.checkNotNull(p_Location, "location");
        m_BaseUrl = toHttpBase(p_Location);
        setLocation(p_Location);
        final String dds = new String(fetch(m_BaseUrl + ".dds"), StandardCharsets.UTF_8);
        checkError(dds);
        final List<DodsParser.Decl> decls = DodsParser.parseDds(dds);
        Map<String, List<DodsParser.Attr>> das = new HashMap<>();
        if (p_CancelTask == null || !p_CancelTask.isCancel()) {
            try {
                final String dasText = new String(fetch(m_BaseUrl + ".das"), StandardCharsets.UTF_8);
                checkError(dasText);
                das = DodsParser.parseDas(dasText);
            } catch (final IOException e) {
                log.warn("No attributes read for " + m_BaseUrl, e);
            }
        }
        build(decls, das);
        finish();
    }

    /** True for a dods: location, or an http(s) one whose ".dds" answers as a DAP2 server. */
    public static boolean isDodsLocation(final String p_Location) {
        final String lower = p_Location.toLowerCase(Locale.ROOT);
        if (lower.startsWith("dods:")) {
            return true;
        }
        if (!lower.startsWith("http:") && !lower.startsWith("https:")) {
            return false;
        }
        final String base = toHttpBase(p_Location);
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(base + ".dds").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                final String description = connection.getHeaderField("Content-Description");
                if (description != null) {
                    return description.toLowerCase(Locale.ROOT).replace('_', '-').startsWith("dods-dds");
                }
                try (InputStream in = connection.getInputStream()) {
                    final byte[] head = in.readNBytes(64);
                    return new String(head, StandardCharsets.UTF_8).trim().startsWith("Dataset");
                }
            } finally {
                connection.disconnect();
            }
        } catch (final IOException | ClassCastException e) {
            log.debug("Not an OPeNDAP location: " + p_Location, e);
            return false;
        }
    }

    private static String toHttpBase(final String p_Location) {
        String url = p_Location.trim();
        if (url.regionMatches(true, 0, "dods:", 0, 5)) {
            url = "http:" + url.substring(5);
        }
        final int query = url.indexOf('?');
        if (query >= 0) {
            log.warn("Constraint of " + p_Location + " is ignored");
            url = url.substring(0, query);
        }
        for (final String suffix : SUFFIXES) {
            if (url.toLowerCase(Locale.ROOT).endsWith(suffix)) {
                return url.substring(0, url.length() - suffix.length());
            }
        }
        return url;
    }

    private static byte[] fetch(final String p_Url) throws IOException {
        final URLConnection connection = new URL(p_Url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (connection instanceof HttpURLConnection) {
            final HttpURLConnection http = (HttpURLConnection) connection;
            final int code = http.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                String message = "";
                try (InputStream err = http.getErrorStream()) {
                    if (err != null) {
                        message = new String(err.readNBytes(2000), StandardCharsets.UTF_8);
                    }
                }
                throw new IOException("HTTP " + code + " for " + p_Url + " " + message);
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static void checkError(final String p_Text) throws IOException {
        final String text = p_Text.trim();
        if (text.startsWith("Error")) {
            throw new IOException("OPeNDAP server error: " + text);
        }
    }

    private void build(final List<DodsParser.Decl> p_Decls, final Map<String, List<DodsParser.Attr>> p_Das) {
        for (final Map.Entry<String, List<DodsParser.Attr>> container : p_Das.entrySet()) {
            final String name = container.getKey();
            if (name.equalsIgnoreCase("NC_GLOBAL") || name.toUpperCase(Locale.ROOT).endsWith("_GLOBAL")
                    || name.equalsIgnoreCase("GLOBAL")) {
                for (final DodsParser.Attr attr : container.getValue()) {
                    final Attribute attribute = toAttribute(attr);
                    if (attribute != null) {
                        addAttribute(null, attribute);
                    }
                }
            }
        }
        for (final DodsParser.Decl decl : p_Decls) {
            if (decl.isGrid()) {
                final DodsParser.Decl array = decl.m_Members.get(0);
                final List<DodsParser.Decl> maps = decl.m_Members.subList(1, decl.m_Members.size());
                for (final DodsParser.Decl map : maps) {
                    if (findVariable(map.m_Name) == null && findDecl(p_Decls, map.m_Name) == null) {
                        addDapVariable(map, decl.m_Name + "." + map.m_Name, map.m_DimNames, p_Das);
                    }
                }
                final List<String> dimNames = new ArrayList<>();
                for (int i = 0; i < array.m_DimSizes.size(); i++) {
                    dimNames.add(i < maps.size() ? maps.get(i).m_Name : array.m_DimNames.get(i));
                }
                addDapVariable(array.renamed(decl.m_Name), decl.m_Name + "." + array.m_Name,
                        dimNames, p_Das);
            } else if (decl.isConstructor()) {
                // Such a declaration is only logged and left out of the file here, whereas
                // NetCDF-Java's DODSNetcdfFile reads DAP Structures and Sequences as structure
                // variables.
                log.warn("OPeNDAP " + decl.m_Type + " " + decl.m_Name + " of " + m_BaseUrl + " is not read");
            } else {
                addDapVariable(decl, decl.m_Name, decl.m_DimNames, p_Das);
            }
        }
    }

    private static DodsParser.Decl findDecl(final List<DodsParser.Decl> p_Decls, final String p_Name) {
        for (final DodsParser.Decl decl : p_Decls) {
            if (decl.m_Name.equals(p_Name)) {
                return decl;
            }
        }
        return null;
    }

    private void addDapVariable(final DodsParser.Decl p_Decl, final String p_Path, final List<String> p_DimNames,
            final Map<String, List<DodsParser.Attr>> p_Das) {
        final DataType dataType = toDataType(p_Decl.m_Type);
        if (dataType == null) {
            log.warn("OPeNDAP type " + p_Decl.m_Type + " of " + p_Decl.m_Name + " is not read");
            return;
        }
        final List<Dimension> dims = new ArrayList<>();
        for (int i = 0; i < p_Decl.m_DimSizes.size(); i++) {
            final int size = p_Decl.m_DimSizes.get(i);
            String name = p_DimNames.get(i);
            if (name == null) {
                name = p_Decl.m_Name + "_dim" + i;
            }
            Dimension dim = getRootGroup().findDimension(name);
            if (dim != null && dim.getLength() != size) {
                name = name + "_" + size;
                dim = getRootGroup().findDimension(name);
            }
            if (dim == null) {
                dim = addDimension(null, new Dimension(name, size));
            }
            dims.add(dim);
        }
        final Variable variable = new Variable(this, null, null, p_Decl.m_Name);
        variable.setDataType(dataType);
        variable.setDimensions(dims);
        final List<DodsParser.Attr> attrs = p_Das.get(p_Decl.m_Name);
        if (attrs != null) {
            for (final DodsParser.Attr attr : attrs) {
                final Attribute attribute = toAttribute(attr);
                if (attribute != null) {
                    variable.addAttribute(attribute);
                }
            }
        }
        if (isUnsigned(p_Decl.m_Type) && variable.findAttribute("_Unsigned") == null) {
            variable.addAttribute(new Attribute("_Unsigned", "true"));
        }
        addVariable(null, variable);
        m_DapVariables.put(p_Decl.m_Name, new DapVariable(p_Path, p_Decl.m_Type));
    }

    private static boolean isUnsigned(final String p_DapType) {
        return p_DapType.equalsIgnoreCase("Byte") || p_DapType.toUpperCase(Locale.ROOT).startsWith("UINT");
    }

    private static DataType toDataType(final String p_DapType) {
        switch (p_DapType.toLowerCase(Locale.ROOT)) {
            case "byte":
                return DataType.BYTE;
            case "int16":
            case "uint16":
                return DataType.SHORT;
            case "int32":
            case "uint32":
                return DataType.INT;
            case "float32":
                return DataType.FLOAT;
            case "float64":
                return DataType.DOUBLE;
            case "string":
            case "url":
                return DataType.STRING;
            default:
                return null;
        }
    }

    private static Attribute toAttribute(final DodsParser.Attr p_Attr) {
        final DataType type = toDataType(p_Attr.m_Type);
        if (type == null || p_Attr.m_Values.isEmpty()) {
            return null;
        }
        if (type == DataType.STRING) {
            return new Attribute(p_Attr.m_Name, String.join("\n", p_Attr.m_Values));
        }
        final List<Number> values = new ArrayList<>();
        try {
            for (final String value : p_Attr.m_Values) {
                switch (type) {
                    case BYTE:
                        values.add((byte) Integer.parseInt(value));
                        break;
                    case SHORT:
                        values.add((short) Integer.parseInt(value));
                        break;
                    case INT:
                        values.add((int) Long.parseLong(value));
                        break;
                    case FLOAT:
                        values.add(Float.parseFloat(value));
                        break;
                    default:
                        values.add(Double.parseDouble(value));
                        break;
                }
            }
        } catch (final NumberFormatException e) {
            log.warn("Bad value of attribute " + p_Attr.m_Name + ": " + p_Attr.m_Values);
            return null;
        }
        return new Attribute(p_Attr.m_Name, values);
    }

    @Override
    public String getFileTypeId() {
        return "OPeNDAP";
    }

    @Override
    public String getFileTypeDescription() {
        return "Open-source Project for a Network Data Access Protocol";
    }

    /** Reads the section of the variable from the server with a constrained ".dods" request. */
    @Override
    protected Array readData(final Variable p_Variable, final Section p_Section)
            throws IOException, InvalidRangeException {
        final DapVariable dap = m_DapVariables.get(p_Variable.getShortName());
        if (dap == null) {
            throw new IOException("Variable " + p_Variable.getShortName() + " is not in " + m_BaseUrl);
        }
        final Section section = p_Section == null ? p_Variable.getShapeAsSection()
                : Section.fill(p_Section, p_Variable.getShape());
        final StringBuilder constraint = new StringBuilder(dap.m_Path);
        for (final Range range : section.getRanges()) {
            constraint.append('[').append(range.first()).append(':').append(range.stride()).append(':')
                    .append(range.last()).append(']');
        }
        final String url = m_BaseUrl + ".dods?" + encode(constraint.toString());
        final byte[] answer = fetch(url);
        final int start = findData(answer);
        if (start < 0) {
            checkError(new String(answer, StandardCharsets.UTF_8));
            throw new IOException("No data in the answer to " + url);
        }
        final DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(answer, start, answer.length - start));
        final int[] shape = section.getShape();
        final int count = (int) section.computeSize();
        try {
            return Array.factory(p_Variable.getDataType(), shape,
                    readValues(in, dap.m_DapType, count, p_Variable.getRank() > 0));
        } catch (final EOFException e) {
            throw new IOException("Short data answer to " + url, e);
        }
    }

    private static String encode(final String p_Constraint) {
        final StringBuilder text = new StringBuilder();
        for (final char c : p_Constraint.toCharArray()) {
            if (Character.isLetterOrDigit(c) || "._-:%~".indexOf(c) >= 0) {
                text.append(c);
            } else {
                for (final byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) {
                    text.append('%').append(String.format("%02X", b & 0xff));
                }
            }
        }
        return text.toString();
    }

    /** The offset of the XDR data after the "Data:" line that ends the DDS of a ".dods" answer. */
    private static int findData(final byte[] p_Answer) {
        final byte[] marker = "Data:".getBytes(StandardCharsets.US_ASCII);
        outer: for (int i = 0; i + marker.length < p_Answer.length; i++) {
            for (int j = 0; j < marker.length; j++) {
                if (p_Answer[i + j] != marker[j]) {
                    continue outer;
                }
            }
            if (i > 0 && p_Answer[i - 1] != '\n') {
                continue;
            }
            int k = i + marker.length;
            if (k < p_Answer.length && p_Answer[k] == '\r') {
                k++;
            }
            if (k < p_Answer.length && p_Answer[k] == '\n') {
                return k + 1;
            }
        }
        return -1;
    }

    /**
     * Reads XDR values: an array of an atomic number type starts with its length twice (a String
     * array with it once); bytes are packed and padded to 4, 16-bit numbers take 4 bytes each.
     */
    private static Object readValues(final DataInputStream p_In, final String p_DapType, final int p_Count,
            final boolean p_IsArray) throws IOException {
        final String type = p_DapType.toLowerCase(Locale.ROOT);
        final boolean isString = type.equals("string") || type.equals("url");
        if (p_IsArray) {
            final int length = p_In.readInt();
            if (!isString) {
                p_In.readInt();
            }
            if (length != p_Count) {
                throw new IOException("Expected " + p_Count + " values but the server sent " + length);
            }
        }
        switch (type) {
            case "byte": {
                final byte[] values = new byte[p_Count];
                if (p_IsArray) {
                    p_In.readFully(values);
                    p_In.skipBytes((4 - p_Count % 4) % 4);
                } else {
                    values[0] = (byte) p_In.readInt();
                }
                return values;
            }
            case "int16":
            case "uint16": {
                final short[] values = new short[p_Count];
                for (int i = 0; i < p_Count; i++) {
                    values[i] = (short) p_In.readInt();
                }
                return values;
            }
            case "int32":
            case "uint32": {
                final int[] values = new int[p_Count];
                for (int i = 0; i < p_Count; i++) {
                    values[i] = p_In.readInt();
                }
                return values;
            }
            case "float32": {
                final float[] values = new float[p_Count];
                for (int i = 0; i < p_Count; i++) {
                    values[i] = p_In.readFloat();
                }
                return values;
            }
            case "float64": {
                final double[] values = new double[p_Count];
                for (int i = 0; i < p_Count; i++) {
                    values[i] = p_In.readDouble();
                }
                return values;
            }
            default: {
                final String[] values = new String[p_Count];
                for (int i = 0; i < p_Count; i++) {
                    final int length = p_In.readInt();
                    final byte[] bytes = new byte[length];
                    p_In.readFully(bytes);
                    p_In.skipBytes((4 - length % 4) % 4);
                    values[i] = new String(bytes, StandardCharsets.UTF_8);
                }
                return values;
            }
        }
    }
}
