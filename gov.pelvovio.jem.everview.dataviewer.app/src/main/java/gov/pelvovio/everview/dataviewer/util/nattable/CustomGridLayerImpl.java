/*
 * Assembles a NatTable grid of four data layers (body, column header, row header and corner)
 * around one data model, and tags every body cell with a color label taken from the model's color
 * ramp. The constructor chooses a plain or lazy body data provider depending on whether an updater
 * is supplied. It builds the header and corner providers from the same model and passes four
 * DataLayers to init, which stacks the body, wires the headers to the body and selection layers
 * and registers all four with the grid. Because the grid is the body stack's config label
 * accumulator, each cell label lookup calls back into getColorLabel. dispose releases the body
 * provider reference and disposes the updater when the table is dropped.
 */
package gov.pelvovio.everview.dataviewer.util.nattable;

import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.internal.constants.TableConstants;
import gov.pelvovio.jem.spatial.model.DataAccess;

import java.awt.Color;

import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.data.DefaultCornerDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.layer.ColumnHeaderLayer;
import org.eclipse.nebula.widgets.nattable.grid.layer.CornerLayer;
import org.eclipse.nebula.widgets.nattable.grid.layer.RowHeaderLayer;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;
import org.eclipse.nebula.widgets.nattable.layer.IUniqueIndexLayer;
import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.viewport.ViewportLayer;

/**
 * This class is an implementation of CustomGridLayer. It utilizes a variety of
 * providers and classes to provide features like Lazy Loading.
 * 
 * 
 */
public class CustomGridLayerImpl extends CustomGridLayer {

	/**
	 * This function combines default configLabels with the color of each cell
	 * value. The color of each value is retrieved from the color ramp of the
	 * dataModel.
	 */
	public void accumulateConfigLabels(	final LabelStack p_ConfigLabels,
										final int p_ColumnPosition,
										final int p_RowPosition)
	{
		// Adding the label on top puts the color label ahead of any labels already on the stack,
		// so a style registered for that color string wins over earlier labels for the same cell.
		p_ConfigLabels.addLabelOnTop(
				this.getColorLabel(
						p_ColumnPosition,
						p_RowPosition));
	}

	/**
	 * This function should be called when the table is not required anymore.
	 * It destroys the LazyCellUpdater and the BodyDataProvider.
	 */
	@Override
	public void dispose() {
		// Only the grid's field is cleared; the body DataLayer built in the constructor still
		// holds its own reference to the provider.
		this.m_BodyDataProvider = null;

		// The updater is null for a non-lazy grid, so the guard lets dispose serve both kinds of
		// grid.
		if (this.m_LazyCellUpdater != null) {
			this.m_LazyCellUpdater.dispose();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.nebula.widgets.nattable.grid.layer.GridLayer#
	 * getBodyDataLayer()
	 */
	@Override
	public IUniqueIndexLayer getBodyDataLayer() {
		return this.m_BodyDataLayer;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.nebula.widgets.nattable.grid.layer.GridLayer#
	 * getBodyLayer()
	 */
	@Override
	public BodyLayerStack getBodyLayer() {
		// The cast holds because init always installs a BodyLayerStack as the body layer; the
		// header and corner getters below rely on the same pairing with init.
		return (BodyLayerStack) super.getBodyLayer();
	}

	/**
	 * This function retrieves a Label denoting a color String of a cell.
	 * 
	 * @param p_ColumnPosition
	 *            Position of the column
	 * @param p_RowPosition
	 *            Position of the row
	 * @return String denoting the color of the cell value.
	 */
	private String getColorLabel(
			final int p_ColumnPosition,
			final int p_RowPosition)
	{
		Color color;
		// The value is read through the body stack by position, so a lazy cell that is not loaded
		// yet comes back as the "Loading..." string, fails the Number test and takes the fill
		// color.
		if (this.m_BodyLayerStack.getDataValueByPosition(
				p_ColumnPosition,
				p_RowPosition) instanceof Number) {
			final Number value = (Number) this.m_BodyLayerStack.getDataValueByPosition(
					p_ColumnPosition,
					p_RowPosition);
			// Numeric cells are colored by the ramp from their value, with the dataset's fill
			// value passed along to the ramp.
			color = this.m_DataModel
					.getColorRamp()
					.getColorForValue(
							value,
							this.m_DataAccess.getFillValueNumber());
		}
		else {
			// Any non-numeric content, including the lazy placeholder text and null, gets the
			// ramp's fill color.
			color = this.m_DataModel.getColorRamp().getFillColor();
		}
		// The label is the Color's string form, so any style configuration keyed on these labels
		// must build its keys the same way with String.valueOf on the Color; a null color gives
		// the label "null".
		return String.valueOf(color);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.nebula.widgets.nattable.grid.layer.GridLayer#
	 * getColumnHeaderDataLayer()
	 */
	@Override
	public IUniqueIndexLayer getColumnHeaderDataLayer() {
		return this.m_ColumnHeaderDataLayer;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.nebula.widgets.nattable.grid.layer.GridLayer#
	 * getColumnHeaderLayer()
	 */
	@Override
	public ColumnHeaderLayer getColumnHeaderLayer() {
		return (ColumnHeaderLayer) super.getColumnHeaderLayer();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.nebula.widgets.nattable.grid.layer.GridLayer#
	 * getCornerDataLayer()
	 */
	@Override
	public IUniqueIndexLayer getCornerDataLayer() {
		return this.m_CornerDataLayer;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.nebula.widgets.nattable.grid.layer.GridLayer#
	 * getCornerLayer()
	 */
	@Override
	public CornerLayer getCornerLayer() {
		return (CornerLayer) super.getCornerLayer();
	}

	/**
	 * Returns the LazyCellUpdater associated with this class.
	 * 
	 * @return this.m_LazyCellUpdater
	 */
	@SuppressWarnings("javadoc")
	@Override
	public ILazyCellUpdater getLazyCellUpdater() {
		return this.m_LazyCellUpdater;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gov.pelvovio.everview.dataviewer.util.nattable.CustomGridLayer#
	 * getMissingDataValue()
	 */
	@Override
	public Object getMissingDataValue() {
		// The missing-data marker is the raw fill value from the model's data access, in whatever
		// type that access reports.
		return this.m_DataAccess.getFillValue();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse
	 * .nebula.widgets.nattable.grid.layer.GridLayer#getRowHeaderDataLayer()
	 */
	@Override
	public IUniqueIndexLayer getRowHeaderDataLayer() {
		return this.m_RowHeaderDataLayer;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.nebula.widgets.nattable.grid.layer.GridLayer#
	 * getRowHeaderLayer()
	 */
	@Override
	public RowHeaderLayer getRowHeaderLayer() {
		return (RowHeaderLayer) super.getRowHeaderLayer();
	}

	/**
	 * Returns the SelectionLayer associated with this class.
	 * 
	 * @return this.m_SelectionLayer
	 */
	@SuppressWarnings("javadoc")
	@Override
	public SelectionLayer getSelectionLayer() {
		return this.m_SelectionLayer;
	}

	@Override
	public ViewportLayer getViewportLayer() {
		// The viewport is taken from the body stack rather than a field, so it is always the one
		// that stack built.
		return this.m_BodyLayerStack.getViewportLayer();
	}

	@Override
	public Boolean isLazy() {
		// Every data source that is not local is reported as lazy.
		if (this.m_DataModel.isLocalDataSource()) {
			return false;
		}
		return true;
	}

	/**
	 * The data layers are assigned in init, not directly in the constructor, and are kept so the
	 * GridLayer getters can return them.
	 */
	private IUniqueIndexLayer m_BodyDataLayer;
	private BodyDataProvider m_BodyDataProvider;
	private BodyLayerStack m_BodyLayerStack;
	private IUniqueIndexLayer m_ColumnHeaderDataLayer;
	private IUniqueIndexLayer m_CornerDataLayer;
	private final DataAccess m_DataAccess;
	private final IDataModel m_DataModel;
	/**
	 * Null for a non-lazy grid; the constructor uses its presence to choose the provider type.
	 */
	private final ILazyCellUpdater m_LazyCellUpdater;
	private IUniqueIndexLayer m_RowHeaderDataLayer;
	private SelectionLayer m_SelectionLayer;

	public CustomGridLayerImpl(final IDataModel p_DataModel,
								final CustomGridLayerParams p_LayerParams,
								ILazyCellUpdater p_LazyCellUpdater)
	{
		this.m_DataModel = p_DataModel;
		this.m_DataAccess = this.m_DataModel.getDataAccess();
		this.m_LazyCellUpdater = p_LazyCellUpdater;
		this.m_BodyDataProvider = null;
		// Without an updater, a plain BodyDataProvider is used and no scheduling is started.
		if (p_LazyCellUpdater == null) {
			this.m_BodyDataProvider = new BodyDataProvider(p_DataModel);
		}
		else {
			// With an updater, the lazy provider is started at once with an initial delay of 100
			// and a period of 50 in the TableConstants time unit. The updater itself is neither
			// started nor given a NatTable here; those calls are left to the caller.
			this.m_BodyDataProvider = new LazyBodyDataProvider(
					p_DataModel,
					this.m_LazyCellUpdater);
			((LazyBodyDataProvider) this.m_BodyDataProvider).start(
					100,
					50,
					TableConstants.LAZYDATAPROVIDER_SCHEDULING_TIMEUNIT);
		}
		final IDataProvider columnHeaderDataProvider = new ColumnHeaderDataProvider(
				this.m_DataModel);
		final IDataProvider rowHeaderDataProvider = new RowHeaderDataProvider(
				p_DataModel);
		// The corner provider is derived from both header providers, so its dimensions follow
		// theirs.
		final IDataProvider cornerDataProvider =
				new DefaultCornerDataProvider(
						columnHeaderDataProvider,
						rowHeaderDataProvider);

		// Each header DataLayer shares one dimension with the body: column headers use the cell
		// width and row headers the cell height, so header cells line up with body cells. The
		// corner layer uses DataLayer's default sizes. A null size in the params is unboxed here
		// and throws NullPointerException.
		init(
				new DataLayer(
						this.m_BodyDataProvider,
						p_LayerParams.getCellWidth(),
						p_LayerParams.getCellHeight()),
				new DataLayer(
						columnHeaderDataProvider,
						p_LayerParams.getCellWidth(),
						p_LayerParams.getColumnHeaderHeight()),
				new DataLayer(
						rowHeaderDataProvider,
						p_LayerParams.getRowHeaderWidth(),
						p_LayerParams.getCellHeight()),
				new DataLayer(cornerDataProvider));

	}

	private void init(
			IUniqueIndexLayer p_BodyDataLayer,
			IUniqueIndexLayer p_ColumnHeaderDataLayer,
			IUniqueIndexLayer p_RowHeaderDataLayer,
			IUniqueIndexLayer p_CornerDataLayer)
	{

		this.m_BodyDataLayer = p_BodyDataLayer;
		this.m_BodyLayerStack = new BodyLayerStack(p_BodyDataLayer);
		// Registering this grid as the label accumulator is what routes every body cell through
		// accumulateConfigLabels and getColorLabel.
		this.m_BodyLayerStack.setConfigLabelAccumulator(this);
		// Both headers are given the stack's own selection layer, so header and body share one
		// selection object.
		this.m_SelectionLayer = this.m_BodyLayerStack.getSelectionLayer();

		// Build the column header layer
		this.m_ColumnHeaderDataLayer = p_ColumnHeaderDataLayer;
		// The false argument turns off ColumnHeaderLayer's default configuration, and the
		// configuration added below takes its place.
		final ColumnHeaderLayer columnHeaderLayer = new ColumnHeaderLayer(
				p_ColumnHeaderDataLayer,
				this.m_BodyLayerStack,
				this.m_SelectionLayer,
				false);
		columnHeaderLayer.addConfiguration(new ColumnHeaderLayerConfiguration());

		// Build the row header layer
		this.m_RowHeaderDataLayer = p_RowHeaderDataLayer;
		final RowHeaderLayer rowHeaderLayer =
				new RowHeaderLayer(
						p_RowHeaderDataLayer,
						this.m_BodyLayerStack,
						this.m_SelectionLayer);
		rowHeaderLayer.addConfiguration(new RowHeaderLayerConfiguration());

		// Build corner layer
		this.m_CornerDataLayer = p_CornerDataLayer;
		// The corner is built after both headers because it takes them as the layers that set its
		// width and height.
		final ILayer cornerLayer =
				new CornerLayer(p_CornerDataLayer, rowHeaderLayer,
						columnHeaderLayer);

		// The four layers are handed to the GridLayer only after all of them are built, so each
		// setter receives a fully wired layer.
		setBodyLayer(this.m_BodyLayerStack);
		setColumnHeaderLayer(columnHeaderLayer);
		setRowHeaderLayer(rowHeaderLayer);
		setCornerLayer(cornerLayer);
	}

}
