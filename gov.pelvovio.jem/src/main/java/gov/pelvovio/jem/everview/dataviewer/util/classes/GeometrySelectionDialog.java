/*
 * Shows a modal dialog listing every shape of a GeometryModel in a check box table, with one
 * column per attribute, and returns a new model holding only the checked shapes. show() sets the
 * input before open(), createDialogArea builds the attribute combo, the table and four bulk-check
 * buttons from that input, and the table's "Use" column and the buttons all record check state in
 * m_Selections. okPressed() reads m_Selections and the combo to build the output model, which
 * show() returns only when the dialog closes with OK.
 */
package gov.pelvovio.jem.everview.dataviewer.util.classes;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import gov.pelvovio.jem.internal.collect.StructuredSelectionIterable;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerColumnData;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerData;
import gov.pelvovio.jem.internal.view.classes.tables.ReadOnlyTableViewerColumnData;
import gov.pelvovio.jem.internal.view.classes.tables.TableViewerUtil;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;
import gov.pelvovio.jem.spatial.model.GeometryModel;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.locationtech.jts.geom.Geometry;

/**
 * The <code>GeometrySelectionDialog</code> class is a dialog that 
 * selects a subset of the model's shapes.
 *
 */
public class GeometrySelectionDialog extends Dialog {
	
	////////////////
	// Attributes //
	////////////////
	
	/**
	 * Button.
	 */
	private static final String DESELECT_ALL_LABEL = "&Deselect All";
	
	/**
	 * Logging.
	 */
	private static final Logger log = Logger.getLogger(GeometrySelectionDialog.class);
	
	/**
	 * Button.
	 */
	private static final String SELECT_ALL_LABEL = "&Select All";
	
	///////////////////////////
	// Public static methods //
	///////////////////////////
	
	/**
	 * Shows the dialog and blocks until it is closed.
	 * 
	 * @param p_Model The model whose shapes can be selected.
	 * @return The model built from the checked shapes, or empty if the dialog was cancelled.
	 */
	public static Optional<GeometryModel> show(GeometryModel p_Model) {
		// The returned shell becomes the parent shell, which getInitialLocation uses to centre the
		// dialog.
		GeometrySelectionDialog dialog = new GeometrySelectionDialog(ViewUtil.getShell());
		dialog.setBlockOnOpen(true);
		// The input must be set before open(), because createDialogArea reads it while building
		// the widgets.
		dialog.m_Input = p_Model;
		// With blocking on, open() returns only after the dialog closes; m_Output is set only by a
		// successful okPressed, so Cancel or closing the window yields empty.
		if (dialog.open() == Dialog.OK) {
			return dialog.m_Output;
		}
		return Optional.empty();
	}
	
	////////////////
	// Attributes //
	////////////////
	
	/**
	 * Combo.
	 */
	private Combo m_AttributeCombo;
	
	/**
	 * Label.
	 */
	private Label m_AttributeLabel;
	
	/**
	 * Model.
	 */
	private GeometryModel m_Input;
	
	/**
	 * Model.
	 */
	private Optional<GeometryModel> m_Output = Optional.empty();
	
	/**
	 * Selections for the shapes.
	 */
	private final Map<Geometry, Boolean> m_Selections = Maps.newHashMap();
	
	/**
	 * Label.
	 */
	private Label m_ShapesLabel;
	
	/**
	 * View.
	 */
	private CheckboxTableViewer m_ShapesTableViewer;
	
	//////////////////
	// Constructors //
	//////////////////
	
	/**
	 * Constructor.
	 * 
	 * @param p_Parent The parent shell.
	 */
	public GeometrySelectionDialog(Shell p_Parent) {
		super(p_Parent);
	}
	
	//////////////////////
	// Internal methods //
	//////////////////////

	/**
	 * Adds selection buttons.
	 * 
	 * @param p_Composite The composite.
	 */
	private void addSelectionButtons(Composite p_Composite) {
		Composite buttonComposite = new Composite(p_Composite, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Starts at zero because Dialog.createButton adds one column to the parent's GridLayout
		// for each button it creates, giving four columns for the four buttons below.
		layout.numColumns = 0;
		layout.marginWidth = 5;
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(4);
		buttonComposite.setLayout(layout);
		buttonComposite.setLayoutData(new GridData(SWT.END, SWT.TOP, true, false));
		// Dialog.buttonPressed acts only on the OK and Cancel ids, so these ids trigger nothing
		// there and the listeners added here do all the work.
		Button checkSelectedButton = createButton(buttonComposite, IDialogConstants.SELECT_ALL_ID, "&Check Selected", false);
		SelectionListener listener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				// Acts on the rows highlighted in the table, not on their check boxes;
				// m_Selections must be updated too, since it is what the Use column and okPressed
				// read.
				StructuredSelectionIterable<Geometry> elems = StructuredSelectionIterable.of(((CheckboxTableViewer)m_ShapesTableViewer).getSelection());
				for (Geometry element : elems) {
					m_Selections.put(element, true);
					((CheckboxTableViewer)m_ShapesTableViewer).setChecked(element, true);
				}
			}
		};
		checkSelectedButton.addSelectionListener(listener);
		Button uncheckSelectedButton = createButton(buttonComposite, IDialogConstants.DESELECT_ALL_ID, "&Uncheck Selected", false);
		listener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				StructuredSelectionIterable<Geometry> elems = StructuredSelectionIterable.of(((CheckboxTableViewer)m_ShapesTableViewer).getSelection());
				for (Geometry element : elems) {
					m_Selections.put(element, false);
					((CheckboxTableViewer)m_ShapesTableViewer).setChecked(element, false);
				}
			}
		};
		uncheckSelectedButton.addSelectionListener(listener);
		Button selectButton = createButton(buttonComposite, IDialogConstants.SELECT_ALL_ID, SELECT_ALL_LABEL, false);
		listener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Marks every shape of the input, not only those highlighted, then checks all rows
				// of the viewer to match.
				for (Geometry shape : m_Input.getGeometry().keySet()) {
					m_Selections.put(shape, true);
				}
				((CheckboxTableViewer)m_ShapesTableViewer).setAllChecked(true);
			}
		};
		selectButton.addSelectionListener(listener);
		Button deselectButton = createButton(buttonComposite, IDialogConstants.DESELECT_ALL_ID, DESELECT_ALL_LABEL, false);
		listener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Stores false for every shape rather than clearing the map; both mean unchecked
				// to the Use column and to okPressed.
				for (Geometry shape : m_Input.getGeometry().keySet()) {
					m_Selections.put(shape, false);
				}
				((CheckboxTableViewer)m_ShapesTableViewer).setAllChecked(false);
			}
		};
		deselectButton.addSelectionListener(listener);
	}
	
	////////////////////
	// Overridden API //
	////////////////////
	
	@Override
	protected void configureShell(Shell p_Shell) {
		super.configureShell(p_Shell);
		p_Shell.setText("Select Geometry");
		Rectangle rect = p_Shell.getBounds();
		Rectangle bounds = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().getMonitor().getBounds();
		// Centres the shell on the monitor of the first workbench window; for a monitor at x 0,
		// 1920 wide, and an 800-wide shell, x is 0 + (1920 - 800) / 2 = 560.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		p_Shell.setLocation(x, y);
	}
	
	/**
	 * Creates and returns a column suitable for the specified attribute selection index.
	 * 
	 * @param p_AttributeSelectionIndex The attribute selection index.
	 * @return The column.
	 */
	protected ITableViewerColumnData<Geometry> createAttributeValueColumn(final int p_AttributeSelectionIndex) {
		return new ReadOnlyTableViewerColumnData<Geometry>() {
			
			@Override
			public String getText() {
				// The header and the cell values share p_AttributeSelectionIndex, which must be
				// valid both for the attribute names and for every shape's value list.
				return m_Input.getAttributeNames().get(p_AttributeSelectionIndex);
			}

			@Override
			public Object getValue(Geometry p_Element) {
				// Each shape maps to a list of strings in attribute order, so index i picks that
				// shape's value for attribute i.
				return m_Input.getGeometry().get(p_Element).get(p_AttributeSelectionIndex);
			}
		};
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite p_Parent) {
		createButton(p_Parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(p_Parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Control createDialogArea(Composite p_Parent) {
		Composite composite = (Composite)super.createDialogArea(p_Parent);
		composite.setLayout(new GridLayout(1, false));
		m_AttributeLabel = new Label(composite, SWT.NULL);
		m_AttributeLabel.setText("Attribute:");
		m_AttributeCombo = new Combo(composite, SWT.READ_ONLY);
		m_AttributeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The combo lists the attribute names in model order, so selection index i names attribute
		// i; with no names, select(0) selects nothing and getSelectionIndex() gives -1.
		m_AttributeCombo.setItems(m_Input.getAttributeNames().toArray(new String[0]));
		m_AttributeCombo.select(0);
		m_ShapesLabel = new Label(composite, SWT.NULL);
		m_ShapesLabel.setText("Shapes:");
		// The cast assumes TableViewerUtil returns a CheckboxTableViewer when SWT.CHECK is passed;
		// the button listeners rely on it too.
		m_ShapesTableViewer = (CheckboxTableViewer) TableViewerUtil.createTableViewer(composite, SWT.CHECK | SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL, new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1), createTableData());
		// Rows are the Geometry objects themselves, in the key set's iteration order, so
		// m_Selections and the table share the same keys.
		m_ShapesTableViewer.setInput(m_Input.getGeometry().keySet().toArray());
		addSelectionButtons(composite);
		return composite;
	}
	
    /**
     * Creates and returns the table data.
     * 
     * @return The table data.
     */
    private ITableViewerData<Geometry> createTableData() {
    	ITableViewerData<Geometry> tableViewerData = new AbstractTableViewerData<Geometry>() {
			
	        @Override
	        public ImmutableList<ITableViewerColumnData<Geometry>> getColumnData() {
	            ImmutableList.Builder<ITableViewerColumnData<Geometry>> builder = ImmutableList.builder();
	            // The Use column comes first, so attribute i is shown in table column i + 1.
	            builder.add(createUseColumn());
	        	for (int i = 0; i < m_Input.getAttributeNames().size(); i++) {
	        		builder.add(createAttributeValueColumn(i));
	        	}
	        	return builder.build();
	        }
		};
		return tableViewerData;
	}

    /**
     * Creates and returns the editable check box column that marks a shape for use.
     * 
     * @return The "Use" column.
     */
    private ITableViewerColumnData<Geometry> createUseColumn() {
    	return new AbstractTableViewerColumnData<Geometry>() {
    		
			@Override
			public boolean canEdit(Geometry p_Element) {
				return true;
			}
			
			@Override
			public CellEditor getCellEditor(Composite p_Parent, Geometry p_Element) {
				return new CheckboxCellEditor(p_Parent);
			}

			@Override
			public String getText() {
		        return "Use";
			}
			
			@Override
			public String getText(Geometry p_Element) {
				return "";
			}
			
			@Override
			public String getToolTipText(Geometry p_Element) {
		        return "Use this geometry?";
		    }

			@Override
			public Object getValue(Geometry p_Element) {
				// A shape with no entry, as every shape has when the dialog opens, reads as
				// unchecked.
				if (m_Selections.containsKey(p_Element) &&
						m_Selections.get(p_Element)) {
					return true;
				}
				return false;
			}

			@Override
			public int getWidth() {
		        return 40;
		    }

			@Override
			public boolean hasEditingSupport() {
		        return true;
		    }
			
			@Override
			public void setValue(Geometry p_Element, Object p_Value) {
				// The CheckboxCellEditor supplies a Boolean; the cast and unboxing would throw on
				// any other value, including null.
				boolean selected = Boolean.class.cast(p_Value);
				m_Selections.put(p_Element, selected);
			}
		};
	}
	
	@Override
	protected Point getInitialLocation(Point p_InitialSize) {
		Shell parent = getParentShell();
		Rectangle bounds = parent.getBounds();
		// Uses getInitialSize() rather than p_InitialSize; with a parent at x 100, 1200 wide, x is
		// 100 + (1200 - 800) / 2 = 300.
		int x = bounds.x + (bounds.width - getInitialSize().x) / 2;
		int y = bounds.y + (bounds.height - getInitialSize().y) / 2;
		return new Point(x, y);
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(800, 600);
	}
	
	@Override
	protected void okPressed() {
		GeometryModel.Builder builder = GeometryModel.builder();
		// Records which attribute the combo had selected, which is -1 when the model has no
		// attribute names.
		builder.withSelectedAttribute(m_AttributeCombo.getSelectionIndex());
		builder.withCRS(m_Input.getCRS());
		builder.withAttributeNames(m_Input.getAttributeNames());
		Map<Geometry, List<String>> inGeom = m_Input.getGeometry();
		Map<Geometry, List<String>> outGeom = Maps.newLinkedHashMap();
		// Iterates the HashMap, so the output shapes follow its order rather than the input's;
		// only shapes explicitly set to true are copied, with their attribute values taken from
		// the input.
		for (Map.Entry<Geometry, Boolean> entry : m_Selections.entrySet()) {
			
			// Only create the model with selected items.
			
			if (entry.getValue()) {
				Geometry geom = entry.getKey();
				outGeom.put(geom, inGeom.get(geom));
			}
		}
		builder.withGeometry(outGeom);
		try {
			m_Output = Optional.of(builder.build());
		} catch (Exception e) {
			String message = String.format("Unable to create geometry model.");
			log.error(message, e);
			// Returning before super.okPressed() keeps the dialog open and m_Output unchanged, so
			// the user can retry or cancel.
			return;
		}
		super.okPressed();
	}
}
