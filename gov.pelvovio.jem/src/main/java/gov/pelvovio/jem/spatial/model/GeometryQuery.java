package gov.pelvovio.jem.spatial.model;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import org.locationtech.jts.geom.Geometry;

/**
 * A query for the cell geometries of a grid, optionally only those meeting a native geometry.
 */
public class GeometryQuery {

    private final Function<Optional<Geometry>, Stream<DataAccessGeometry>> m_Executor;
    private Optional<Geometry> m_NativeGeometry = Optional.empty();

    /**
     * @param p_Executor gives the cell geometries meeting the filter geometry (all when empty)
     */
    public GeometryQuery(Function<Optional<Geometry>, Stream<DataAccessGeometry>> p_Executor) {
        m_Executor = p_Executor;
    }

    /** Keeps only cells whose geometry intersects the native geometry. */
    public GeometryQuery forNativeGeometry(Geometry p_Geometry) {
        m_NativeGeometry = Optional.ofNullable(p_Geometry);
        return this;
    }

    public Stream<DataAccessGeometry> execute() {
        return m_Executor.apply(m_NativeGeometry);
    }
}
