/*
 * Each method opens the dataset file itself, answers one question and closes it. Finding data
 * variables takes two passes over the variables: the first collects the names of mesh variables
 * from the mesh role attributes, the second keeps the numeric, non-coordinate, non-mesh variables
 * that the structured or unstructured grid tests accept. Dates come from the variable's time axis,
 * and the CRS check defers to the CRS factory.
 */
package gov.pelvovio.jem.spatial.model;

import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;

/**
 * The data variables of a dataset and their dates.
 */
public final class Variables {

    private Variables() {
    }

    /**
     * Role names that are both default mesh variable names and the attributes whose values name
     * other mesh variables.
     */
    private static final List<String> MESH_ROLES = Arrays.asList(UnstructuredGridDataAccess.CONNECTIONS,
        UnstructuredGridDataAccess.CELL_MAP, UnstructuredGridDataAccess.LOCATIONS);

    /**
     * The data variables: numeric variables that are no coordinate or mesh variable and lie on a
     * structured or unstructured grid.
     */
    public static List<Variable> getDataVariables(String p_FilePath) throws IOException {
        List<Variable> variables = new ArrayList<>();
        try (NetcdfFile file = NetcdfDataset.openFile(p_FilePath, null)) {
            // The default role names count as mesh variables even when no attribute names them. A
            // separate first pass is needed because the attribute may sit on a variable listed
            // after the mesh variable it names.
            Set<String> meshVariables = new HashSet<>(MESH_ROLES);
            for (Variable variable : file.getVariables()) {
                for (String role : MESH_ROLES) {
                    Attribute attribute = variable.findAttribute(role);
                    if (attribute != null && attribute.isString()) {
                        meshVariables.add(attribute.getStringValue().trim());
                    }
                }
            }
            for (Variable variable : file.getVariables()) {
                String name = NetcdfUtil.getName(variable);
                if (!variable.getDataType().isNumeric() || variable.isCoordinateVariable()
                    || meshVariables.contains(name)) {
                    continue;
                }
                if (StructuredGridDataAccess.isStructured(file, name)
                    || UnstructuredGridDataAccess.isUnstructured(file, name)) {
                    variables.add(variable);
                }
            }
        }
        return variables;
    }

    /** The dates of the variable's time axis (empty without one). */
    public static List<Date> getDates(String p_FilePath, String p_VariableName) throws Exception {
        try (NetcdfFile file = NetcdfDataset.openFile(p_FilePath, null)) {
            Variable time = NetcdfVarReader.getTimeVariable(file, p_VariableName);
            // No time variable, or one without units, gives an empty list.
            if (time == null || time.getUnitsString() == null) {
                return Collections.emptyList();
            }
            // Copied into an ArrayList, so the caller gets a list it can change.
            return new ArrayList<>(Arrays.asList(NetcdfVarReader.getDates(file, NetcdfUtil.getName(time))));
        }
    }

    /** True when a supported CRS can be made for the variable. */
    public static boolean hasValidCRS(NetcdfDataset p_Dataset, String p_VariableName) {
        return CerpCRSFactory.hasCerpCRS(p_Dataset, p_VariableName);
    }
}
