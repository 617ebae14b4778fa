package gov.pelvovio.jem.spatial.model;

/**
 * The axes of a grid. toIndex gives the axis's slot in x/y ordered arrays (x first).
 */
public enum Dim {
    X, Y, Z, T;

    public int toIndex() {
        return ordinal();
    }
}
