/*
 * Stand-in for a THREDDS Data Server (catalog and OPeNDAP/DAP2 services), which no registry serves:
 * a small HTTP server on 127.0.0.1 for trying the viewer's remote data job. It reads the NetCDF
 * files of one folder with NetCDF-Java and computes every answer from them:
 *   /thredds/catalog.xml                 a THREDDS catalog listing the folder's .nc files as OPeNDAP datasets
 *   /thredds/dodsC/NAME.nc.dds / .das    the dataset's DAP2 descriptor and attributes
 *   /thredds/dodsC/NAME.nc.dods?PROJ     the DAP2 data of the projected variables (var[start:stride:stop]...,
 *                                        or grid.member[...] for a Grid's array or map), comma-separated
 * Variables whose type DAP2 has no atomic type for (char, long, structures) are left out.
 *
 *   java thredds.server.StandInServer PORT FOLDER
 */
package thredds.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.IndexIterator;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.ma2.Section;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public final class StandInServer {

    private static final String CATALOG = "/thredds/catalog.xml";

    private static final String DODS = "/thredds/dodsC/";

    private final File m_Folder;

    private final HttpServer m_Server;

    /** Starts serving the folder on 127.0.0.1 at the port (0 picks a free one). */
    public StandInServer(final int p_Port, final File p_Folder) throws IOException {
        m_Folder = p_Folder;
        m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", p_Port), 0);
        m_Server.createContext("/", this::handle);
        m_Server.start();
    }

    public static void main(final String[] p_Args) throws IOException {
        if (p_Args.length != 2 || !new File(p_Args[1]).isDirectory()) {
            System.err.println("usage: StandInServer PORT FOLDER");
            System.exit(2);
        }
        final StandInServer server = new StandInServer(Integer.parseInt(p_Args[0]), new File(p_Args[1]));
        System.out.println("Serving " + p_Args[1] + " at http://127.0.0.1:" + server.getPort() + CATALOG);
    }

    public int getPort() {
        return m_Server.getAddress().getPort();
    }

    public void stop() {
        m_Server.stop(0);
    }

    private void handle(final HttpExchange p_Exchange) throws IOException {
        final String path = p_Exchange.getRequestURI().getPath();
        final String query = p_Exchange.getRequestURI().getRawQuery();
        try {
            if (path.equals(CATALOG)) {
                send(p_Exchange, 200, "text/xml", null, text(catalog()));
                return;
            }
            if (path.startsWith(DODS)) {
                final String request = path.substring(DODS.length());
                final int dot = request.lastIndexOf('.');
                final File file = dot < 0 ? null : new File(m_Folder, request.substring(0, dot));
                if (file != null && file.isFile() && file.getParentFile().equals(m_Folder)) {
                    try (NetcdfFile nc = NetcdfFile.open(file.getPath())) {
                        // Only the .dds, .das and .dods suffixes are answered here. The .ascii,
                        // .html and .info forms that a THREDDS Data Server's OPeNDAP service also
                        // offers fall through to the 404 below.
                        final String suffix = request.substring(dot + 1);
                        if (suffix.equals("dds")) {
                            send(p_Exchange, 200, "text/plain", "dods-dds", text(dds(nc, variables(nc, ""), false)));
                            return;
                        } else if (suffix.equals("das")) {
                            send(p_Exchange, 200, "text/plain", "dods-das", text(das(nc)));
                            return;
                        } else if (suffix.equals("dods")) {
                            final String constraint = query == null ? "" : URLDecoder.decode(query, "UTF-8");
                            final List<Projection> projections = variables(nc, constraint);
                            final ByteArrayOutputStream answer = new ByteArrayOutputStream();
                            answer.write(text(dds(nc, projections, true) + "Data:\n"));
                            final DataOutputStream out = new DataOutputStream(answer);
                            for (final Projection projection : projections) {
                                writeData(out, projection.m_Variable, projection.m_Variable.read(projection.m_Section));
                            }
                            send(p_Exchange, 200, "application/octet-stream", "dods-data", answer.toByteArray());
                            return;
                        }
                    }
                }
            }
            sendError(p_Exchange, 404, "No such resource: " + path);
        } catch (final IOException | InvalidRangeException | IllegalArgumentException e) {
            sendError(p_Exchange, 400, e.getMessage());
        }
    }

    private static byte[] text(final String p_Text) {
        return p_Text.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(final HttpExchange p_Exchange, final int p_Code, final String p_Type,
            final String p_Description, final byte[] p_Body) throws IOException {
        p_Exchange.getResponseHeaders().set("Content-Type", p_Type);
        if (p_Description != null) {
            p_Exchange.getResponseHeaders().set("Content-Description", p_Description);
            p_Exchange.getResponseHeaders().set("XDODS-Server", "dods/2.0");
        }
        p_Exchange.sendResponseHeaders(p_Code, p_Body.length);
        try (OutputStream out = p_Exchange.getResponseBody()) {
            out.write(p_Body);
        }
    }

    private static void sendError(final HttpExchange p_Exchange, final int p_Code, final String p_Message)
            throws IOException {
        final String message = String.valueOf(p_Message).replace("\"", "'");
        send(p_Exchange, p_Code, "text/plain", "dods-error",
                text("Error {\n    code = " + p_Code + ";\n    message = \"" + message + "\";\n};\n"));
    }

    private String catalog() {
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<catalog xmlns=\"http://www.unidata.ucar.edu/namespaces/thredds/InvCatalog/v1.0\" name=\""
                + escape(m_Folder.getName()) + "\" version=\"1.0.1\">\n"
                + "  <service name=\"odap\" serviceType=\"OPENDAP\" base=\"" + DODS + "\"/>\n");
        final String[] names = m_Folder.list((p_Dir, p_Name) -> p_Name.endsWith(".nc"));
        Arrays.sort(names);
        for (final String name : names) {
            xml.append("  <dataset name=\"").append(escape(name)).append("\" ID=\"").append(escape(name))
                    .append("\" urlPath=\"").append(escape(name)).append("\" serviceName=\"odap\"/>\n");
        }
        return xml.append("</catalog>\n").toString();
    }

    private static String escape(final String p_Text) {
        return p_Text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** A variable to answer with, the section of it asked for, and the name it was asked by. */
    private static final class Projection {
        final String m_Name;
        final Variable m_Variable;
        final Section m_Section;

        Projection(final String p_Name, final Variable p_Variable, final Section p_Section) {
            m_Name = p_Name;
            m_Variable = p_Variable;
            m_Section = p_Section;
        }
    }

    /** The projections of the constraint, or every variable DAP2 can carry when it is empty. */
    private static List<Projection> variables(final NetcdfFile p_File, final String p_Constraint)
            throws InvalidRangeException {
        final List<Projection> projections = new ArrayList<>();
        if (p_Constraint.isEmpty()) {
            for (final Variable variable : p_File.getVariables()) {
                if (dapType(variable.getDataType()) != null) {
                    projections.add(new Projection(variable.getShortName(), variable, variable.getShapeAsSection()));
                }
            }
            return projections;
        }
        // DAP2 constraints may add selection clauses after '&', but this code reads each
        // comma-separated item only as a projection. For example, "temp&x>1" is looked up whole as
        // a variable name, so such a query is in general answered with a 400 "No variable" error.
        for (final String item : p_Constraint.split(",")) {
            final int bracket = item.indexOf('[');
            final String name = bracket < 0 ? item.trim() : item.substring(0, bracket).trim();
            final Variable variable = p_File.findVariable(name.substring(name.lastIndexOf('.') + 1));
            if (variable == null || dapType(variable.getDataType()) == null) {
                throw new IllegalArgumentException("No variable " + name);
            }
            final List<Range> ranges = new ArrayList<>();
            if (bracket >= 0) {
                for (final String hyperslab : item.substring(bracket + 1, item.lastIndexOf(']')).split("\\]\\s*\\[")) {
                    final String[] parts = hyperslab.trim().split(":");
                    final int first = Integer.parseInt(parts[0].trim());
                    final int last = Integer.parseInt(parts[parts.length - 1].trim());
                    final int stride = parts.length == 3 ? Integer.parseInt(parts[1].trim()) : 1;
                    ranges.add(new Range(first, last, stride));
                }
            }
            projections.add(new Projection(name, variable,
                    Section.fill(ranges.isEmpty() ? null : new Section(ranges), variable.getShape())));
        }
        return projections;
    }

    /** A variable is a Grid when it has dimensions and each has its own coordinate variable. */
    private static boolean isGrid(final NetcdfFile p_File, final Variable p_Variable) {
        if (p_Variable.getRank() == 0 || p_Variable.isCoordinateVariable()) {
            return false;
        }
        for (final Dimension dim : p_Variable.getDimensions()) {
            final Variable map = p_File.findVariable(dim.getShortName());
            if (map == null || !map.isCoordinateVariable() || dapType(map.getDataType()) == null) {
                return false;
            }
        }
        return true;
    }

    private static String dds(final NetcdfFile p_File, final List<Projection> p_Projections, final boolean p_Data) {
        final StringBuilder dds = new StringBuilder("Dataset {\n");
        for (final Projection projection : p_Projections) {
            final Variable variable = projection.m_Variable;
            final String name = variable.getShortName();
            // Grids are declared only in the .dds answer. In a .dods answer, a variable asked for
            // by its own name is sent as a bare array without its maps, whereas a DAP2 server
            // answers a projected Grid with the Grid and its maps, each cut to the same hyperslab.
            if (!p_Data && isGrid(p_File, variable)) {
                dds.append("    Grid {\n     ARRAY:\n        ").append(declaration(variable, projection.m_Section))
                        .append("     MAPS:\n");
                for (final Dimension dim : variable.getDimensions()) {
                    final Variable map = p_File.findVariable(dim.getShortName());
                    dds.append("        ").append(declaration(map, map.getShapeAsSection()));
                }
                dds.append("    } ").append(name).append(";\n");
            } else if (projection.m_Name.contains(".")) {
                dds.append("    Structure {\n        ").append(declaration(variable, projection.m_Section))
                        .append("    } ").append(projection.m_Name, 0, projection.m_Name.indexOf('.'))
                        .append(";\n");
            } else {
                dds.append("    ").append(declaration(variable, projection.m_Section));
            }
        }
        return dds.append("} ").append(new File(p_File.getLocation()).getName()).append(";\n").toString();
    }

    private static String declaration(final Variable p_Variable, final Section p_Section) {
        final StringBuilder text = new StringBuilder(dapType(p_Variable.getDataType())).append(' ')
                .append(p_Variable.getShortName());
        for (int i = 0; i < p_Variable.getRank(); i++) {
            text.append('[').append(p_Variable.getDimension(i).getShortName()).append(" = ")
                    .append(p_Section.getShape(i)).append(']');
        }
        return text.append(";\n").toString();
    }

    private static String das(final NetcdfFile p_File) {
        final StringBuilder das = new StringBuilder("Attributes {\n");
        attributes(das, "NC_GLOBAL", p_File.getGlobalAttributes());
        for (final Variable variable : p_File.getVariables()) {
            if (dapType(variable.getDataType()) != null) {
                attributes(das, variable.getShortName(), variable.getAttributes());
            }
        }
        return das.append("}\n").toString();
    }

    private static void attributes(final StringBuilder p_Das, final String p_Container,
            final List<Attribute> p_Attributes) {
        p_Das.append("    ").append(p_Container).append(" {\n");
        for (final Attribute attribute : p_Attributes) {
            final String type = attribute.isString() ? "String" : dapType(attribute.getDataType());
            if (type == null || attribute.getLength() == 0) {
                continue;
            }
            p_Das.append("        ").append(type).append(' ').append(attribute.getShortName()).append(' ');
            for (int i = 0; i < attribute.getLength(); i++) {
                p_Das.append(i > 0 ? ", " : "");
                if (attribute.isString()) {
                    p_Das.append('"').append(attribute.getStringValue(i).replace("\\", "\\\\").replace("\"", "\\\""))
                            .append('"');
                } else {
                    p_Das.append(attribute.getNumericValue(i));
                }
            }
            p_Das.append(";\n");
        }
        p_Das.append("    }\n");
    }

    /** The DAP2 atomic type of the NetCDF data type, or null where DAP2 has none. */
    private static String dapType(final DataType p_Type) {
        switch (p_Type) {
            case BYTE:
                return "Byte";
            case SHORT:
                return "Int16";
            case INT:
                return "Int32";
            case FLOAT:
                return "Float32";
            case DOUBLE:
                return "Float64";
            case STRING:
                return "String";
            default:
                return null;
        }
    }

    /**
     * XDR data of one variable: an array starts with its length (twice for numbers); bytes are
     * packed and padded to 4, 16-bit numbers take 4 bytes, strings are counted and padded.
     */
    private static void writeData(final DataOutputStream p_Out, final Variable p_Variable, final Array p_Data)
            throws IOException {
        final DataType type = p_Variable.getDataType();
        final int count = (int) p_Data.getSize();
        if (p_Variable.getRank() > 0) {
            p_Out.writeInt(count);
            if (type != DataType.STRING) {
                p_Out.writeInt(count);
            }
        }
        final IndexIterator values = p_Data.getIndexIterator();
        while (values.hasNext()) {
            switch (type) {
                case BYTE:
                    if (p_Variable.getRank() > 0) {
                        p_Out.writeByte(values.getByteNext());
                    } else {
                        p_Out.writeInt(values.getByteNext());
                    }
                    break;
                case SHORT:
                case INT:
                    p_Out.writeInt(values.getIntNext());
                    break;
                case FLOAT:
                    p_Out.writeFloat(values.getFloatNext());
                    break;
                case DOUBLE:
                    p_Out.writeDouble(values.getDoubleNext());
                    break;
                default:
                    final byte[] bytes = String.valueOf(values.getObjectNext()).getBytes(StandardCharsets.UTF_8);
                    p_Out.writeInt(bytes.length);
                    p_Out.write(bytes);
                    p_Out.write(new byte[(4 - bytes.length % 4) % 4]);
                    break;
            }
        }
        if (type == DataType.BYTE && p_Variable.getRank() > 0) {
            p_Out.write(new byte[(4 - count % 4) % 4]);
        }
    }
}
