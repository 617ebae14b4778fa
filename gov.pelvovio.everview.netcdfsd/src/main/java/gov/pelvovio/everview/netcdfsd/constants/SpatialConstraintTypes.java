/*
 * Lists the ways a spatial subset area can be defined. Each kind has a description and, for
 * file-based kinds, the file extension it uses. The bounding box kind has no file, so it reports
 * an empty Optional.
 */
package gov.pelvovio.everview.netcdfsd.constants;

import com.google.common.base.Preconditions;

import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public enum SpatialConstraintTypes {

	SPATIAL_BOUNDINGBOX("Spatial constraint defined by a bounding box constructed from user input.", null),
	SPATIAL_KML("Spatial constraint defined by a KML file.", ".kml"),
	SPATIAL_POINTFILE("Spatial constraint defined by a CSV file with a list of points.", ".csv"),
	SPATIAL_SHAPEFILE("Spatial constraint defined by an ESRI Shapefile.", ".shp");
	
	private final String m_Description;
	private final @Nullable String m_FileExtension;
	
	private SpatialConstraintTypes(final String p_Description, final @Nullable String p_FileType) {
		// A null description fails here, while the enum class initialises.
		Preconditions.checkNotNull(p_Description, "Description of spatial constraint cannot be null.");
		m_Description = p_Description;
		m_FileExtension = p_FileType;
	}
	
	public String getDescription() {
		return m_Description;
	}
	
	public @NonNull Optional<String> getFileExtension() {
		return Optional.ofNullable(m_FileExtension);
	}
}
