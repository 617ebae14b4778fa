/*
 * Holds the four pixel sizes the grid uses for its data layers: body cell width and height, column
 * header height and row header width. A constructor sets the values once through init, and after
 * that they are only read; the grid reuses the body sizes for the headers so that rows and columns
 * line up.
 */
package gov.pelvovio.everview.dataviewer.util.nattable;

/**
 * Parameter class that generalizes different dimensions of UI elements in the
 * table.
 * 
 * 
 */
public class CustomGridLayerParams {
	/**
	 * Boxed Integers accept null and store it as given; the grid unboxes them when it builds its
	 * DataLayers, where a null throws NullPointerException.
	 */
	private Integer m_CellHeight;
	private Integer m_CellWidth;
	private Integer m_ColumnHeaderHeight;
	private Integer m_RowHeaderWidth;

	public CustomGridLayerParams() {
		// The defaults follow init's parameter order: cells 65 wide and 20 high, a column header
		// 20 high and a row header 65 wide.
		init(65, 20, 20, 65);
	}

	/**
	 * Constructs CustomGridLayerParam with the given parameters.
	 * 
	 * @param p_CellWidth
	 *            The width of each cell in the body layer
	 * @param p_CellHeight
	 *            The height of each cell in the body layer
	 * @param p_ColumnHeaderHeight
	 *            The height of the column header
	 * @param p_RowHeaderWidth
	 *            The width of the row header
	 */
	public CustomGridLayerParams(
			final Integer p_CellWidth,
			final Integer p_CellHeight,
			final Integer p_ColumnHeaderHeight,
			final Integer p_RowHeaderWidth)
	{
		// Arguments are stored unchecked, so zero or negative sizes pass straight through to the
		// layers.
		init(
				p_CellWidth,
				p_CellHeight,
				p_ColumnHeaderHeight,
				p_RowHeaderWidth);
	}

	/**
	 * Returns the height of each cell in the body layer.
	 * 
	 * @return cell height in pixels
	 */
	public Integer getCellHeight() {
		return this.m_CellHeight;
	}

	/**
	 * Returns the width of each cell in the body layer.
	 * 
	 * @return cell width in pixels
	 */
	public Integer getCellWidth() {
		return this.m_CellWidth;
	}

	/**
	 * Returns the height of the column header.
	 * 
	 * @return column header height in pixels
	 */
	public Integer getColumnHeaderHeight() {
		return this.m_ColumnHeaderHeight;
	}

	/**
	 * Returns the width of the row header.
	 * 
	 * @return row header width in pixels
	 */
	public Integer getRowHeaderWidth() {
		return this.m_RowHeaderWidth;
	}

	/**
	 * Sets all necessary parameters.
	 * 
	 * @param p_CellWidth
	 *            The width of each cell in the body layer
	 * @param p_CellHeight
	 *            The height of each cell in the body layer
	 * @param p_ColumnHeaderHeight
	 *            The height of the column header
	 * @param p_RowHeaderWidth
	 *            The width of the row header
	 */
	private void init(
			Integer p_CellWidth,
			Integer p_CellHeight,
			Integer p_ColumnHeaderHeight,
			Integer p_RowHeaderWidth)
	{
		// Each field is written once per instance, since only the constructors call this private
		// method and the class has no setters.
		this.m_CellWidth = p_CellWidth;
		this.m_CellHeight = p_CellHeight;
		this.m_ColumnHeaderHeight = p_ColumnHeaderHeight;
		this.m_RowHeaderWidth = p_RowHeaderWidth;
	}

}
