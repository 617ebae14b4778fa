/*
 * Bundles the inputs for building an analytic surface: a grid-point iterable, extreme values, an
 * output size, a sector, an altitude, a scale factor and shadow and outline flags. The static
 * helpers come first. getLayerDimension picks the pixel size from the model's data access type,
 * and createGridDataIterable wraps the model in an iterable for that size. Callers then pass both
 * results to the constructor. All fields are final and have only getters. The only public
 * constructor fixes the shadow and outline flags at false.
 */
package gov.pelvovio.everview.dataviewer.util.layers;

import gov.nasa.worldwind.geom.Sector;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;

import java.awt.Dimension;

/**
 * The Class AnalyticSurfaceParams.
 *
 * Encapsulates parameters used to generate analytic surfaces.
 *
 */
public class AnalyticSurfaceParams {

	/**
	 * Creates the grid data iterable.
	 *
	 * @param p_DataModel
	 *            the data model
	 * @param p_Dimension
	 *            the dimension
	 * @param p_IsInverted
	 *            the is inverted
	 * @return the grid point attributes iterable
	 */
	public static GridPointAttributesIterable createGridDataIterable(
			IDataModel p_DataModel, Dimension p_Dimension, Boolean p_IsInverted
	) {
		// A new iterable is built on every call. Its constructor reads the model's bounding
		// envelope at this moment to precompute pixel-center coordinates, so the grid reflects the
		// envelope as it is now.
		return new GridPointAttributesIterable(p_DataModel, p_Dimension, p_IsInverted);
	}

	/**
	 * Gets the layer dimension.
	 *
	 * @param p_DataModel
	 *            the data model
	 * @param p_IsTiled
	 *            the is tiled
	 * @return the layer dimension
	 */
	public static Dimension getLayerDimension(IDataModel p_DataModel, Boolean p_IsTiled) {
		// An untiled structured grid keeps its native resolution: 300 x coordinates and 200 y
		// coordinates give 300 by 200 pixels. Tiled structured grids and all unstructured grids
		// get a fixed 512 by 512.
		switch(p_DataModel.getDataAccessType()) {
		case STRUCTURED_GRID:
			// p_IsTiled is unboxed here, so passing null throws a NullPointerException for
			// structured grids.
			if(p_IsTiled)
				return new Dimension(512, 512);
			else
				return new Dimension(
					p_DataModel.getDataAccess().getXCoordinates().size(),
					p_DataModel.getDataAccess().getYCoordinates().size()
				);

		case UNSTRUCTURED_GRID:
			return new Dimension(512, 512);

		default:
			// Any access type other than the two grid kinds is rejected, so new types must be
			// added here before they can be displayed.
			throw new IllegalArgumentException("Unknown data access type.");
		}

	}

	/** The m_ extreme values. */
	private final double [] m_ExtremeValues;

	/** The m_ surface altitude. */
	private final Double m_SurfaceAltitude;

	/** The m_ scale factor. */
	private final Double m_ScaleFactor;

	/** The m_ dimension. */
	private final Dimension m_Dimension;

	/** The m_ sector. */
	private final Sector m_Sector;

	/** The m_ draw shadow. */
	private final Boolean m_DrawShadow;

	/** The m_draw outline. */
	private final Boolean m_DrawOutline;

	/** The m_ grid data. */
	private final GridPointAttributesIterable m_GridData;

	/**
	 * Instantiates a new analytic surface params.
	 *
	 * @param p_GridData
	 *            the grid data
	 * @param p_ExtremeValues
	 *            the extreme values
	 * @param p_Dimension
	 *            the dimension
	 * @param p_Sector
	 *            the sector
	 * @param p_SurfaceAltitude
	 *            the surface altitude
	 * @param p_ScaleFactor
	 *            the scale factor
	 */
	public AnalyticSurfaceParams(
		GridPointAttributesIterable p_GridData,
		double [] p_ExtremeValues, Dimension p_Dimension, Sector p_Sector,
		Double p_SurfaceAltitude, Double p_ScaleFactor
	) {
		// The eight-argument constructor is private and is called only here, so shadow and outline
		// always end up false.
		this(
			p_GridData, p_ExtremeValues, p_Dimension, p_Sector, p_SurfaceAltitude,
			p_ScaleFactor, false, false
		);
	}

	/**
	 * Instantiates a new analytic surface params.
	 *
	 * @param p_GridData
	 *            the grid data
	 * @param p_ExtremeValues
	 *            the extreme values
	 * @param p_Dimension
	 *            the dimension
	 * @param p_Sector
	 *            the sector
	 * @param p_SurfaceAltitude
	 *            the surface altitude
	 * @param p_ScaleFactor
	 *            the scale factor
	 * @param p_DrawShadow
	 *            the draw shadow
	 * @param p_DrawOutline
	 *            the draw outline
	 */
	private AnalyticSurfaceParams(
		GridPointAttributesIterable p_GridData, double [] p_ExtremeValues,
		Dimension p_Dimension, Sector p_Sector, Double p_SurfaceAltitude,
		Double p_ScaleFactor, Boolean p_DrawShadow, Boolean p_DrawOutline
	) {
		// Values are stored as given, with no null checks. The getters below then throw or return
		// null if a caller passed null.
		m_ExtremeValues = p_ExtremeValues;
		m_SurfaceAltitude = p_SurfaceAltitude;
		m_ScaleFactor = p_ScaleFactor;

		m_Dimension = p_Dimension;
		m_Sector = p_Sector;
		m_DrawShadow = p_DrawShadow;
		m_DrawOutline = p_DrawOutline;

		m_GridData = p_GridData;
	}

	/**
	 * Gets the altitude.
	 *
	 * @return the altitude
	 */
	public Double getAltitude() {
		return m_SurfaceAltitude;
	}

	/**
	 * Gets the draw outline.
	 *
	 * @return the draw outline
	 */
	public Boolean getDrawOutline() {
		return m_DrawOutline;
	}

	/**
	 * Gets the draw shadow.
	 *
	 * @return the draw shadow
	 */
	public Boolean getDrawShadow() {
		return m_DrawShadow;
	}

	/**
	 * Gets the extreme values.
	 *
	 * @return the extreme values
	 */
	public double [] getExtremeValues() {
		// Returns a copy, so changing the returned array does not alter the values held by these
		// params. A null array throws a NullPointerException here.
		return m_ExtremeValues.clone();
	}

	/**
	 * Gets the grid data.
	 *
	 * @return the grid data
	 */
	public GridPointAttributesIterable getGridData() {
		return m_GridData;
	}

	/**
	 * Gets the height.
	 *
	 * @return the height
	 */
	public Integer getHeight() {
		// Reads the stored Dimension at call time and autoboxes the int.
		return m_Dimension.height;
	}

	/**
	 * Gets the scale factor.
	 *
	 * @return the scale factor
	 */
	public Double getScaleFactor() {
		return m_ScaleFactor;
	}

	/**
	 * Gets the sector.
	 *
	 * @return the sector
	 */
	public Sector getSector() {
		return m_Sector;
	}

	/**
	 * Gets the width.
	 *
	 * @return the width
	 */
	public Integer getWidth() {
		return m_Dimension.width;
	}
}
