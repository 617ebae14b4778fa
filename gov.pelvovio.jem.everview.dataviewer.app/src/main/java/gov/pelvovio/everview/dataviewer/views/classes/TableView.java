/*
 * Shows a gridded dataset in a NatTable placed in a FormLayout composite, next to a data-info
 * floating view and a bottom floating view. createPartControl builds the composite and a one-cell
 * placeholder table. setConfiguration later replaces that table with a supplied CustomGridLayer
 * and style, and starts the lazy cell updater when the layer is lazy. A layer listener turns cell
 * selections into identify events that carry the x/y coordinate read from the header cells.
 * selectCell and triggerUpdate set m_ConsumeCellEvents around their own selections, which makes
 * the listener log those events as consumed. resetTable and partClosed dispose the table and the
 * floating composites.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.events.IdentifyEvent;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.nattable.CustomGridLayer;
import gov.pelvovio.everview.dataviewer.util.nattable.TableStyleConfiguration;
import gov.pelvovio.everview.dataviewer.views.controls.DataInfoFloatingView;
import gov.pelvovio.everview.dataviewer.views.controls.GenericBottomFloatingView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IFloatingCompositeInternal;
import gov.pelvovio.everview.dataviewer.views.interfaces.ITableViewPart;
import gov.pelvovio.everview.internal.constants.TableConstants;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.CommonViewImageParam;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ComparableUtil;

import java.util.Objects;
import java.util.Set;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.command.StructuralRefreshCommand;
import org.eclipse.nebula.widgets.nattable.coordinate.PositionCoordinate;
import org.eclipse.nebula.widgets.nattable.grid.command.ClientAreaResizeCommand;
import org.eclipse.nebula.widgets.nattable.grid.data.DummyBodyDataProvider;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;
import org.eclipse.nebula.widgets.nattable.layer.ILayerListener;
import org.eclipse.nebula.widgets.nattable.layer.event.ILayerEvent;
import org.eclipse.nebula.widgets.nattable.selection.command.ClearAllSelectionsCommand;
import org.eclipse.nebula.widgets.nattable.selection.event.CellSelectionEvent;
import org.eclipse.nebula.widgets.nattable.viewport.ViewportLayer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.locationtech.jts.geom.Coordinate;

public class TableView
	extends AbstractEverVIEWViewPart
	implements ITableViewPart {

	/**
	 * The static identifier for the view.
	 */
	private static final String ID =
			TableView.class.getName();

	/** Flag for consuming selection events internally. */
	private boolean m_ConsumeCellEvents = false;

    /** The grid table. */
    private NatTable m_GridTable;

    /** The grid layer. */
    private CustomGridLayer m_GridLayer;

    /**
	 * Retrieve the static identifier for the view.
	 * @return the string identifier
	 */
	public static String getBaseViewID() {
		return ID;
	}

	/** Layer listener for Grid Table */
	private ILayerListener m_LayerListener = new ILayerListener() {

		// Only CellSelectionEvents are handled and every other layer event is ignored. Any
		// exception from the lookups or the parsing is logged here rather than thrown back into
		// NatTable's event dispatch.
		@Override
		public void handleLayerEvent(ILayerEvent p_Event) {

			if (p_Event instanceof CellSelectionEvent) {
				try {
					CellSelectionEvent cellEvent = (CellSelectionEvent) p_Event;

					// Position 0 on either axis is the header column or header row of the grid, so
					// selections there are skipped. For example, a click at grid column 3, row 2
					// passes this check.
					if (cellEvent.getColumnPosition() > 0
							&& cellEvent.getRowPosition() > 0) {
						if (m_ConsumeCellEvents) {
							log.info("Consuming cell event.");
							return;
						}
						// The header layers are indexed without the header offset, so one is
						// subtracted for them, while the body lookup below uses the grid positions
						// unchanged. The click at column 3, row 2 reads column header 2 and row
						// header 1.
						int colPosition = cellEvent.getColumnPosition() - 1;
						int rowPosition = cellEvent.getRowPosition() - 1;
						Object value = m_GridLayer
								.getDataValueByPosition(
										cellEvent.getColumnPosition(),
										cellEvent.getRowPosition());
						Object fv = m_GridLayer.getMissingDataValue();
						// Cells holding the layer's missing-data value, or the "Loading..." text,
						// fire no identify event.
						if (!value.equals(fv) && !value.equals("Loading...")) {

							// Read the coordinates from the column and row headers
							double x = ComparableUtil.parseDouble(m_GridLayer
									.getColumnHeaderLayer()
									.getDataValueByPosition(colPosition, 0));
							// x comes from row 0 of the column header and y from column 0 of the
							// row header, each parsed with ComparableUtil.parseDouble.
							double y = ComparableUtil.parseDouble(m_GridLayer
									.getRowHeaderLayer()
									.getDataValueByPosition(0, rowPosition));

							firePropertyChange(
									DataViewEvent.IDENTIFY_OBJECT_COORDS_ADDED,
									new IdentifyEvent(this,
											new Coordinate(x, y)));
						}
					}
				} catch (Exception e) {
					log.error(MoreObjects.toStringHelper("Unable to process cell selection.")
							.add("event", p_Event)
							.toString(), e);
				}
			}
		}
	};

	/** The main composite. */
	private Composite m_MainComposite;

	/**
	 * Creates the grid table.
	 */
	private void createGridTable() {

		// Autoconfiguration is off, so the style configuration added in setConfiguration and the
		// explicit configure() call decide how the table looks.
		m_GridTable = new NatTable(m_MainComposite, false) {
		};
		// The table fills the main composite's FormLayout with a 5-pixel inset on every side.
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, 5);
		formData.left = new FormAttachment(0, 5);
		formData.bottom = new FormAttachment(100, -5);
		formData.right = new FormAttachment(100, -5);
		m_GridTable.setLayoutData(formData);

		// Until setConfiguration supplies a grid layer, a one-by-one dummy data layer stands in so
		// the table has something to draw.
		if (m_GridLayer == null) {
			m_GridTable.setLayer(new DataLayer(
					new DummyBodyDataProvider(1, 1)));
		} else {
			m_GridTable.setLayer(m_GridLayer);
		}
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	@Override
	public void createPartControl(Composite p_Parent) {
		// The main composite must exist before the floating views and the table are created,
		// because all of them are parented to it.
		super.createPartControl(p_Parent);

		m_MainComposite = new Composite(p_Parent, SWT.NONE);
		m_MainComposite.setLayout(new FormLayout());

		m_DataComposite = new DataInfoFloatingView(m_MainComposite, this);
		m_BottomFloatingView = new GenericBottomFloatingView(m_MainComposite, this);

		// Take some time to initialize our grid
		createGridTable();

		createActions();
		initializeToolBar();
		initializeMenu();

		setPartName("Table");
	}

	@Override
	public void deselectAllCells() {
		// Selections are cleared first, and the structural refresh afterwards redraws the table
		// without them.
		m_GridTable.doCommand(new ClearAllSelectionsCommand());
		m_GridTable.doCommand(new StructuralRefreshCommand());
	}

	@Override
	public IFloatingCompositeInternal[] getFloatingComposites() {
		// A new array is built on each call, and partClosed walks it to dispose both composites.
		return new IFloatingCompositeInternal[] {
				m_DataComposite,
				m_BottomFloatingView
		};
	}

	@Override
	public Composite getFloatingWidgetComposite() {
		return m_MainComposite;
	}

	@Override
	public String getID() {
		return getBaseViewID();
	}

	public Image getImage() {
		ImmutableSet<CommonViewImageParam> empty = ImmutableSet.of();
		return getImage(empty);
	}

	public Image getImage(Set<CommonViewImageParam> p_Params) {
		// The parameter set is not read. The image is always taken from the whole main composite,
		// floating views included.
		return getImage(m_MainComposite);
	}

	@Override
	protected void initializeToolBar() {
		// Add global component
		super.initializeToolBar();

		// Get the local toolbar manager
		IToolBarManager toolbarManager =
				getViewSite().getActionBars().getToolBarManager();

		// Buttons are added in this order, with a separator between the identify/animate pair and
		// the sync buttons.
		toolbarManager.add(
				getActionButton(ActionButtonType.IDENTIFY));
		toolbarManager.add(
				getActionButton(ActionButtonType.ANIMATE));
		toolbarManager.add(new Separator());
		toolbarManager.add(
				getActionButton(ActionButtonType.SYNC_CHANNEL_A));
		toolbarManager.add(
				getActionButton(ActionButtonType.SYNC_CHANNEL_B));
		toolbarManager.add(
				getActionButton(ActionButtonType.DATE_SYNC_CHANNEL_A));
	}

	@Override
	public boolean isIdentifyModeSupported() {
		return true;
	}

	@Override
	public void partClosed(IWorkbenchPart p_Part) {
		super.partClosed(p_Part);

		if (p_Part instanceof IViewPart) {
			IViewPart view = (IViewPart) p_Part;
			// partClosed runs for every part that closes. The grid table is disposed only when
			// both the primary and the secondary view IDs match this view's. Objects.equals lets a
			// null secondary ID match another null.
			if (view.getViewSite().getId().equals(getViewSite().getId()) &&
					Objects.equals(view.getViewSite().getSecondaryId(),
							getViewSite().getSecondaryId())) {
				// This view is being closed, destroy what we created
				if (Debug.debug()) {
					log.debug("Disposing grid table.");
				}
				if (!m_GridTable.isDisposed()) {
					m_GridTable.dispose();
				}
				if (Debug.debug()) {
					log.debug("Disposing of floating composites.");
				}
				// This step runs only when the ID check matches, and skips composites that are
				// already disposed.
				for (IFloatingCompositeInternal fComp : getFloatingComposites()) {
					if (!fComp.getComposite().isDisposed()) {
						fComp.getComposite().dispose();
					}
				}
			}
		}
	}

	@Override
	public void resetTable() {
		if (Debug.debug()) {
			log.debug("Reset table.");
		}
		// A lazy layer's updater is stopped before the table it was given in setConfiguration is
		// disposed. The layout is then redone so the composite no longer reserves space for the
		// table.
		if (m_GridTable != null) {
			if (m_GridLayer != null && m_GridLayer.isLazy()) {
				m_GridLayer.getLazyCellUpdater().stop();
			}
			m_GridTable.dispose();

			// Make sure we clean everything up and update the layout...
			m_MainComposite.layout();
		}
	}

	@Override
	public void selectCell(final Integer p_Column,
			final Integer p_Row) {
		// Select the cell while flagging the resulting events as internal
		m_ConsumeCellEvents = true;
		// The flag is true only while this call runs, so selection events raised during it are
		// logged by the listener as consumed.
		m_GridLayer.getSelectionLayer().selectRegion(
				p_Column,
				p_Row,
				1, 1);
		m_ConsumeCellEvents = false;
	}

	@Override
	public void setCenterIndices(final Integer p_Column,
			final Integer p_Row) {
		ViewportLayer viewportLayer = m_GridLayer.getViewportLayer();
		// The indices are shifted by one before being moved into the viewport. For example, column
		// 4, row 7 becomes positions 5 and 8.
		viewportLayer.moveCellPositionIntoViewport(p_Column + 1, p_Row + 1);
		m_GridTable.doCommand(new StructuralRefreshCommand());

		// Clear the current selection
		m_GridLayer.getSelectionLayer().clear();
	}

    @Override
	public void setConfiguration(
    		CustomGridLayer p_DataProvider,
    		TableStyleConfiguration p_StyleConfig) {

    	// Dispose of the old table
    	resetTable();

    	// Now set store new data layer and set the styler
    	m_GridLayer = p_DataProvider;
    	// m_GridLayer is assigned before this call, so createGridTable installs the new layer
    	// rather than the dummy. resetTable has already disposed the previous table.
    	createGridTable();
    	m_GridTable.addConfiguration(p_StyleConfig);

    	// Re-Config...
    	m_GridTable.configure();

    	// Only a lazy layer that has an updater starts one. The updater is handed the new table
    	// and then started with two 100 values and the time unit from TableConstants.
    	if (p_DataProvider.isLazy()) {
    		// Set up the data layer for lazy loading and start the updater
    		if (p_DataProvider.getLazyCellUpdater() != null) {
    			p_DataProvider.getLazyCellUpdater().setNatTable(
    					m_GridTable);
    			p_DataProvider.getLazyCellUpdater().start(
    					100L,
    					100L,
    					TableConstants.LAZYCELLUPDATER_SCHEDULING_TIMEUNIT);
    		}
    	}

        // Otherwise, something will be messed up
		m_MainComposite.getParent().layout(true, true);

		// For the identify method
		m_GridTable.addLayerListener(m_LayerListener);

		// Make sure we can all see it!
    	m_GridTable.doCommand(
    			new ClientAreaResizeCommand(m_GridTable));
    	// The client-area resize sizes the layers to the table's area, and this refresh then
    	// redraws them.
    	m_GridTable.doCommand(
    			new StructuralRefreshCommand());
    }

	@Override
	public void triggerUpdate() {
		// The guards make this a no-op before any configuration and after the table has been
		// disposed.
		if (m_GridTable != null &&
				m_GridLayer != null &&
				!m_GridTable.isDisposed()) {
			// Save what we have currently selected
			PositionCoordinate[] selectedCells = m_GridLayer.getSelectionLayer().getSelectedCellPositions();

			// Trigger an update
			m_GridTable.doCommand(new StructuralRefreshCommand());

			// Now re-select it
			m_ConsumeCellEvents = true;
			// Positions were captured before the refresh and are reselected one cell at a time,
			// with the consume flag set while this runs.
			for (PositionCoordinate selectedCell : selectedCells) {
				m_GridLayer.getSelectionLayer().selectRegion(
						selectedCell.getColumnPosition(),
						selectedCell.getRowPosition(),
						1,
						1);
			}
			m_ConsumeCellEvents = false;
		}
	}
}
