/*
 * Builds a panel for choosing a color ramp: a row with min and max text fields for the color
 * range, and a single-selection table of palettes. The table has a text column for the palette
 * name and a column whose cells are painted from each palette by a PaintItem listener. The range
 * getters parse the two fields into optional bounds, and getColorRampRangeMinMax combines them
 * into a Guava Range. The constructor creates the table data description before createView, and
 * widgets exist only after createView. setPalettes must supply the table input before setPalette
 * searches it.
 */
package gov.pelvovio.everview.dataviewer.views.controls;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import gov.pelvovio.everview.dataviewer.views.classes.AbstractEverVIEWView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IColorRampPaletteEditor;
import gov.pelvovio.jem.everview.dataviewer.colorramp.Palette;
import gov.pelvovio.jem.everview.dataviewer.colorramp.PaletteUtil;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerColumnData;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerData;
import gov.pelvovio.jem.internal.view.classes.tables.ReadOnlyTableViewerColumnData;
import gov.pelvovio.jem.internal.view.classes.tables.TableViewerUtil;
import gov.pelvovio.jem.internal.view.interfaces.IView;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;
import gov.pelvovio.jem.internal.view.util.classes.NumberVerifyListener;

import java.awt.image.BufferedImage;
import java.util.Optional;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.jfree.swt.SWTUtils;

/**
 * {@link ColorRampPaletteEditor} provides a View that allows manipulation of
 * a palette from a list of available palettes.
 */
public class ColorRampPaletteEditor
	extends AbstractEverVIEWView
	implements IColorRampPaletteEditor
{
	/**
	 * Composite that bounds the color range UI elements
	 */
	private Composite m_ColorRangeComposite;
	
	/**
	 * Description label
	 */
	private Label m_ColorRangeDescriptionLabel;
	
	/**
	 * Label for color range
	 */
	private Label m_ColorRangeLabel;
	
	/**
	 * Color Range Max Text
	 */
	private Text m_ColorRangeMaxText;
	
	/**
	 * Color Range Min Text
	 */
	private Text m_ColorRangeMinText;
	
	/**
	 * Color Range Span Text (the "-" between min and max 
	 */
	private Label m_ColorRangeSpanLabel;
	
	/**
	 * Main Composite (parent to other UI elements in this View)
	 */
	private Composite m_MainComposite;
	
	/**
	 * Table Viewer that shows the Palettes
	 */
	private TableViewer m_PaletteTableViewer;
	
	/**
	 * Provides data descriptions for the Table
	 */
	private final ITableViewerData<Palette> m_PaletteTableViewerData;
	
	/**
	 * Label for Palette type
	 */
	private Label m_PaletteTypeLabel;
	
	/**
	 * Parent composite of this component
	 */
	private final Composite m_Parent;
	
	/**
	 * Style bitmask used to construct this Composite
	 */
	private final int m_Style;
	
	/**
	 * Creates the data description for the Palette table
	 */
	static private ITableViewerData<Palette> createPaletteTableViewerData() {
		// The column list defines the table, with Name at index 0 and Palette at index 1; the
		// index passed to createPaletteColumn must equal that column's position, because the paint
		// listener compares it with the painted cell's column.
		return new AbstractTableViewerData<Palette>() {
			
			/**
			 * Returns the column for the palette Name
			 * @return
			 */
			protected ITableViewerColumnData<Palette> createNameColumn() {
				// Read-only text column that shows each palette's name, 250 pixels wide.
				return new ReadOnlyTableViewerColumnData<Palette>() {
					@Override
					public String getText() {
						return "Name";
					}
					@Override
					public Object getValue(Palette p_Element) {
						return p_Element.getName();
					}
					@Override
					public int getWidth() {
						return 250;
					}
				};
			}

			/**
			 * Returns the column for the Palette image itself
			 * @param p_ColNum
			 * @return
			 */
			protected ITableViewerColumnData<Palette> createPaletteColumn(final int p_ColNum) {
				// The column reports itself editable with no cell editor, and hasEditingSupport
				// returns true, so getEditingSupport is called during table setup; that call is
				// where the paint listener gets attached. setValue ignores edits, so the palette
				// cannot be changed from the cell.
				return new AbstractTableViewerColumnData<Palette>() {
					@Override
					public boolean canEdit(Palette p_Element) {
						return true;
					}
					@Override
					public CellEditor getCellEditor(Composite p_Parent,
							Palette p_Element) {
						return null;
					}
					@Override
					public EditingSupport getEditingSupport(final TableViewer p_Viewer) {
						/* 
						 * Add a PaintItem Listener to the Table that draws the Palette image
						 * with a GC whenever a cell of the Palette column is painted
						 */
						p_Viewer.getTable().addListener(SWT.PaintItem, new Listener()
						{
							@Override
							public void handleEvent(Event p_Event) {
								// An empty result means the event does not map to a cell, and
								// nothing is drawn; otherwise x is the column index, checked
								// against this column's number.
								Optional<Point> pt = TableViewerUtil.getCellIndex(p_Event);
								if(pt.isPresent() && pt.get().x == p_ColNum) {
									p_Event.detail &= ~SWT.HOT; // Don't draw the hot (hover) state
									TableItem item = (TableItem)p_Event.item;
									GC gc = p_Event.gc;
									
									// Get the bounds of the Palette
									int width = item.getBounds(pt.get().x).width;
									// Width comes from the item's column bounds and height from
									// the event, so the image spans the whole cell; for example, a
									// 150-pixel column and a 20-pixel row give a 150x20 image.
									int height = p_Event.height;
									
									// Fill a BufferedImage from the Palette
									BufferedImage img = new BufferedImage(
										width, height, BufferedImage.TYPE_INT_ARGB);
									// The row's data is the Palette element the viewer bound to
									// it; the cast throws ClassCastException for anything else.
									PaletteUtil.fillPaletteImage(img, Palette.class.cast(item.getData()));
									
									// Add it to the GC and draw it
									Image image = new Image(Display.getDefault(),
										SWTUtils.convertAWTImageToSWT(img));
									// Drawn at the event's x and y, which is the cell's top-left
									// corner.
									gc.drawImage(image, p_Event.x, p_Event.y);
									
									// Clean up
									image.dispose();
								}
							}
						});
						
						// The listener stays on the table after this returns; the editing support
						// itself comes from the superclass.
						return super.getEditingSupport(p_Viewer);
					}
					@Override
					public String getText() {
						return "Palette";
					}
					@Override
					public Object getValue(Palette p_Element) {
						return "";  // Palette is blank by default, the GC we showed above
						            // in the PaintItem Listener is what will draw a Palette
					}
					@Override
					public int getWidth() {
						return 150;
					}
					@Override
					public boolean hasEditingSupport() {
						return true;
					}
					@Override
					public void setValue(Palette p_Element, Object p_Value) {
						/* NOP Do nothing, cannot set a Palette here */ 
					}
				};
			}
			
			/* (non-Javadoc)
			 * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData#getColumnData()
			 */
			@Override
			public ImmutableList<ITableViewerColumnData<Palette>> getColumnData() {
				ImmutableList.Builder<ITableViewerColumnData<Palette>> builder =
					ImmutableList.builder();
				
				builder.add(createNameColumn());
				// 1 matches this column's position in the list, as the paint listener requires.
				builder.add(createPaletteColumn(1));
				
				return builder.build();
			}
			
		};
	}
	
	/**
	 * Constructor
	 * @param p_Parent
	 * @param p_Style
	 */
	public ColorRampPaletteEditor(Composite p_Parent, int p_Style) {
		m_Parent = p_Parent;
		m_Style = p_Style;
		
		// Must run before createView, which passes this description to
		// TableViewerUtil.createTableViewer.
		m_PaletteTableViewerData = createPaletteTableViewerData();
		
		// Widgets are built right away, so the getters and setters work as soon as the object is
		// constructed.
		createView();
	}
	
	/**
	 * Add Listeners (such as the Listener that resizes the Palette column)
	 */
	private void addListeners() {
		final Table table = m_PaletteTableViewer.getTable();
		// Recomputes the palette column's width on every table resize so the two columns fill the
		// space beside the labels.
		table.addControlListener(new ControlAdapter()
		{
			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.ControlAdapter#controlResized(org.eclipse.swt.events.ControlEvent)
			 */
			@Override
			public void controlResized(ControlEvent p_Event) {
				final Rectangle area = m_MainComposite.getClientArea();
				final Point size = table.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				final ScrollBar vBar = table.getVerticalBar();
				// Client width minus the table trim, the vertical bar width and the width of the
				// "Palette Type" label, which sits in the grid's first column; for example, 600 -
				// 4 - 17 - 80 = 499.
				int width = area.width - table.computeTrim(0,0,0,0).width
					- vBar.getSize().x - m_PaletteTypeLabel.getSize().x;
				
				// When the rows' preferred height exceeds the visible height plus the header, one
				// more bar width is taken off; continuing the example, 499 - 17 = 482.
				if (size.y > area.height + table.getHeaderHeight()) {
					// Subtract the vertical scrollbar width from the total
					final Point vBarSize = vBar.getSize();
					width -= vBarSize.x;
				}
				
				TableColumn col1 = table.getColumns()[0];
				TableColumn col2 = table.getColumns()[1];
				// The palette column gets what the name column leaves; with the name column at
				// 250, 482 gives 232.
				col2.setWidth(width - col1.getWidth());
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see gov.pelvovio.jem.internal.view.interfaces.IView#createView()
	 */
	@Override
	public IView createView() {
		// The main composite takes the style given to the constructor; its two-column grid puts
		// labels on the left and controls on the right.
		m_MainComposite = new Composite(m_Parent, m_Style);
		m_MainComposite.setLayout(new GridLayout(2, false));
		
		m_ColorRangeLabel = new Label(m_MainComposite, SWT.NONE);
		m_ColorRangeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		m_ColorRangeLabel.setText("Color Range ");
		
		m_ColorRangeComposite = new Composite(m_MainComposite, SWT.NONE);
		m_ColorRangeComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Four columns hold min text, dash, max text and description; zero margins keep this
		// nested row aligned with the outer grid.
		GridLayout gl_m_ColorRangeComposite = new GridLayout(4, false);
		gl_m_ColorRangeComposite.marginHeight = 0;
		gl_m_ColorRangeComposite.marginWidth = 0;
		m_ColorRangeComposite.setLayout(gl_m_ColorRangeComposite);
		
		m_ColorRangeMinText = new Text(m_ColorRangeComposite, SWT.BORDER | SWT.CENTER);
		m_ColorRangeMinText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Each keystroke or paste is passed to NumberVerifyListener before it reaches the field.
		m_ColorRangeMinText.addListener(SWT.Verify, new NumberVerifyListener());
		
		m_ColorRangeSpanLabel = new Label(m_ColorRangeComposite, SWT.NONE);
		m_ColorRangeSpanLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		m_ColorRangeSpanLabel.setText("-");
		
		m_ColorRangeMaxText = new Text(m_ColorRangeComposite, SWT.BORDER | SWT.CENTER);
		m_ColorRangeMaxText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		m_ColorRangeMaxText.addListener(SWT.Verify, new NumberVerifyListener());
		
		m_ColorRangeDescriptionLabel = new Label(m_ColorRangeComposite, SWT.NONE);
		// A blank field reads back as an empty Optional, because parsing blank text throws and the
		// getters catch it.
		m_ColorRangeDescriptionLabel.setText("(default: Use Data Range)");
		
		m_PaletteTypeLabel = new Label(m_MainComposite, SWT.NONE);
		m_PaletteTypeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		m_PaletteTypeLabel.setText("Palette Type ");
		
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		// Sets a preferred height of 150 pixels; the table still fills and grabs extra space in
		// the grid.
		layoutData.heightHint = 150;
		// SINGLE selection means getPalette sees at most one element.
		m_PaletteTableViewer = TableViewerUtil.createTableViewer(m_MainComposite, 
			SWT.FULL_SELECTION | SWT.BORDER | SWT.SINGLE, layoutData, m_PaletteTableViewerData);
		
		// Must follow table creation, since addListeners reads m_PaletteTableViewer.
		addListeners();
		
		return this;
	}

	
	/* (non-Javadoc)
	 * @see gov.pelvovio.everview.dataviewer.views.interfaces.IColorRampPaletteEditor#getColorRampEditorComposite()
	 */
	@Override
	public Composite getColorRampEditorComposite() {
		return m_MainComposite;
	}
	
	/* (non-Javadoc)
	 * @see gov.pelvovio.everview.dataviewer.views.interfaces.IColorRampPaletteEditor#getColorRampRangeMax()
	 */
	@Override
	public Optional<Double> getColorRampRangeMax() {
		try {
			// Empty or non-numeric text throws NumberFormatException and yields empty; NaN,
			// infinities and plus or minus MAX_VALUE also count as unset, so "1e309", which parses
			// to Infinity, gives empty.
			double parseDouble = Double.parseDouble(m_ColorRangeMaxText.getText());
			if(Double.isNaN(parseDouble) || parseDouble <= -Double.MAX_VALUE
				|| parseDouble >= Double.MAX_VALUE) {
				return Optional.empty();
			} else {
				return Optional.of(parseDouble);
			}
		} catch(Exception e) {
			return Optional.empty();
		}
	}
	
	/* (non-Javadoc)
	 * @see gov.pelvovio.everview.dataviewer.views.interfaces.IColorRampPaletteEditor#getColorRampRangeMin()
	 */
	@Override
	public Optional<Double> getColorRampRangeMin() {
		try {
			// Same parsing rules as getColorRampRangeMax, applied to the min field.
			double parseDouble = Double.parseDouble(m_ColorRangeMinText.getText());
			if(Double.isNaN(parseDouble) || parseDouble <= -Double.MAX_VALUE
				|| parseDouble >= Double.MAX_VALUE) {
				return Optional.empty();
			} else {
				return Optional.of(parseDouble);
			}
		} catch(Exception e) {
			return Optional.empty();
		}
	}
	
	/* (non-Javadoc)
	 * @see gov.pelvovio.everview.dataviewer.views.interfaces.IColorRampPaletteEditor#getColorRampRangeMinMax()
	 */
	@Override
	public Range<Double> getColorRampRangeMinMax() {
		// Each bound is parsed on its own, so one field can be blank while the other is set.
		Optional<Double> minOpt = getColorRampRangeMin();
		Optional<Double> maxOpt = getColorRampRangeMax();
		
		// Our range is either:
		// Both present -> Closed range from min to max
		// Only min present -> Range at least min
		// Only max present -> Range at most max
		// Neither present -> un-bounded range
		if(minOpt.isPresent() && maxOpt.isPresent()) {
			// Free to swap values, if user puts in a max less than min, probably a mistake they are fixing
			Double min = Math.min(minOpt.get(), maxOpt.get());
			// Taking min and max of the two values orders them; min 10 and max 2 give the closed
			// range [2, 10], and equal values give a single-point range.
			Double max = Math.max(minOpt.get(), maxOpt.get());
			
			return Range.closed(min, max);
		
		} else if(minOpt.isPresent()) {
			return Range.atLeast(minOpt.get());
		
		} else if(maxOpt.isPresent()) {
			return Range.atMost(maxOpt.get());
			
		} else {
			// Both fields blank or invalid, so there is no bound on either side.
			return Range.all();
			
		}
	}
	
	/* (non-Javadoc)
	 * @see gov.pelvovio.everview.dataviewer.views.interfaces.IColorRampPaletteEditor#getPalette()
	 */
	@Override
	public Palette getPalette() {
		// The viewer's selection is cast to IStructuredSelection to read its elements as an array.
		IStructuredSelection sselection = (IStructuredSelection) m_PaletteTableViewer.getSelection();
		Object[] selections = sselection.toArray();
		
		// If there are any selections, return the first
		if(selections.length > 0) {
			// Elements come from the input set by setPalettes or from rows added by setPalette;
			// the cast throws if an element is not a Palette.
			return Palette.class.cast(selections[0]);
		}
		
		// Default to null
		return null;
	}
	
	/* (non-Javadoc)
	 * @see gov.pelvovio.everview.dataviewer.views.interfaces.IColorRampPaletteEditor#setColorRampRangeMax(java.util.Optional)
	 */
	@Override
	public void setColorRampRangeMax(Optional<Double> p_MaxValue) {
		// A null Optional, an empty one, NaN or plus or minus MAX_VALUE clears the field;
		// Double.equals compares bit patterns, so NaN matches NaN here. Other values are written
		// with toString, which the getter parses back to the same double.
		if(p_MaxValue == null || !p_MaxValue.isPresent()
			|| p_MaxValue.get().equals(Double.NaN) || p_MaxValue.get().equals(Double.MAX_VALUE)
			|| p_MaxValue.get().equals(-Double.MAX_VALUE)) {
			m_ColorRangeMaxText.setText("");
		} else {
			m_ColorRangeMaxText.setText(p_MaxValue.get().toString());
		}
	}
	

	/* (non-Javadoc)
	 * @see gov.pelvovio.everview.dataviewer.views.interfaces.IColorRampPaletteEditor#setColorRampRangeMin(java.util.Optional)
	 */
	@Override
	public void setColorRampRangeMin(Optional<Double> p_MinValue) {
		// Same rules as setColorRampRangeMax, applied to the min field.
		if(p_MinValue == null || !p_MinValue.isPresent()
			|| p_MinValue.get().equals(Double.NaN) || p_MinValue.get().equals(Double.MAX_VALUE)
			|| p_MinValue.get().equals(-Double.MAX_VALUE)) {
			m_ColorRangeMinText.setText("");
		} else {
			m_ColorRangeMinText.setText(p_MinValue.get().toString());
		}
	}
	
	/* (non-Javadoc)
	 * @see gov.pelvovio.everview.dataviewer.views.interfaces.IColorRampPaletteEditor#setPalette(gov.pelvovio.jem.everview.dataviewer.colorramp.Palette)
	 */
	@Override
	public void setPalette(Palette p_Palette) {
		// A null palette throws NullPointerException with this message.
		Preconditions.checkNotNull(p_Palette, "Palette cannot be null");
		
		// See if the Palette is currently in the List
		boolean found = false;
		// Searches the rows currently shown, including rows added by earlier calls.
		for(TableItem tableItem : m_PaletteTableViewer.getTable().getItems()) {
			Object item = tableItem.getData();
			// Matching uses equals, so an equal but distinct Palette instance counts as already
			// listed and is not added again.
			if(Objects.equal(item, p_Palette)) {
				found = true;
				break;
			}
		}
		
		// If not in the list currently, add it to the list and then select it	
		if(!found) {
			// Adds the row to the viewer without replacing the input array.
			m_PaletteTableViewer.add(p_Palette);
		}
		
		// Select the new value
		m_PaletteTableViewer.setSelection(new StructuredSelection(p_Palette));
		
		
		
	}
	
	/* (non-Javadoc)
	 * @see gov.pelvovio.everview.dataviewer.views.interfaces.IColorRampPaletteEditor#setPalettes(com.google.common.collect.ImmutableSet, gov.pelvovio.jem.everview.dataviewer.colorramp.Palette)
	 */
	@Override
	public void setPalettes(ImmutableSet<Palette> p_Palettes, Palette p_InitialSelection) {
		Preconditions.checkNotNull(p_Palettes);
		
		// Replaces all rows with an array built from the set, in the set's iteration order.
		m_PaletteTableViewer.setInput(p_Palettes.toArray());
		
		// A null initial selection skips selecting; setPalette itself rejects null.
		if(p_InitialSelection != null) {
			setPalette(p_InitialSelection);
		}
	}
	
}
