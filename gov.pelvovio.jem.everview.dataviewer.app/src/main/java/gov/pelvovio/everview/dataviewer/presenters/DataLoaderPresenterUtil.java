/*
 * Static helpers for data-loader presenters. They pick a converter for a file being loaded, build
 * the file-dialog filter lists, and load, import, save, clear and generate the color ramps shown
 * in a color-ramp configuration view. They also supply the editable table model for a ramp's color
 * items. Converters come from three built-ins plus callables registered per extension in a shared
 * static multimap; a path is matched against each converter's extension filters, and the user
 * chooses when several match. Ramp operations share one path: obtain a ramp, confirm through
 * handleViewClearColorRamp, run the caller's initializer, then push the result to the view with
 * handleColorRampRangeList.
 */
package gov.pelvovio.everview.dataviewer.presenters;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import gov.pelvovio.everview.dataviewer.api.converters.DataLoadConverterPreference;
import gov.pelvovio.everview.dataviewer.api.converters.FeaturedDataLoadConverterNoOp;
import gov.pelvovio.everview.dataviewer.api.converters.ShapefileToNetCDFConverter;
import gov.pelvovio.everview.dataviewer.api.converters.TimeseriesShapefileToNetCDFConverter;
import gov.pelvovio.everview.dataviewer.eventproperty.DataLoadCommandEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.DataLoaderViewEvent;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.models.classes.ColorRampModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.Images;
import gov.pelvovio.everview.dataviewer.util.Palettes;
import gov.pelvovio.everview.dataviewer.views.classes.ColorRampPresetDialog;
import gov.pelvovio.everview.dataviewer.views.interfaces.IColorRampConfigView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IColorRampPaletteEditor;
import gov.pelvovio.everview.dataviewer.views.interfaces.IColorRampPresetDialog;
import gov.pelvovio.everview.dataviewer.views.interfaces.IEverVIEWView;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IEverviewExtension;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IFeaturedDataLoadConverter;
import gov.pelvovio.jem.everview.dataviewer.api.util.FileExtension;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.everview.dataviewer.colorramp.Palette;
import gov.pelvovio.jem.everview.dataviewer.colorramp.io.ColorRampIO;
import gov.pelvovio.jem.everview.dataviewer.colorramp.io.ColorRampXML;
import gov.pelvovio.jem.internal.events.classes.Events;
import gov.pelvovio.jem.internal.io.FileUtil;
import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.presenter.classes.AbstractPresenter;
import gov.pelvovio.jem.internal.util.Logging;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.util.RunnableChecked;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerColumnData;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;
import gov.pelvovio.jem.internal.xml.XMLUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColorCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListDialog;
import org.jfree.swt.SWTUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ucar.ma2.MAMath;

/**
 * Holds only static state and methods; the private constructor prevents instances.
 */
public final class DataLoaderPresenterUtil {
    /**
     * Key under which each import choice stores the file to read, or the globe sentinel below.
     */
    private static final String FILE_PATH_KEY = "FilePath";
    /**
     * Sentinel file path marking an import choice that copies the ramp of a workbench section
     * instead of reading a file; the INDEX_KEY entry then holds the section id.
     */
    private static final String GLOBE_SECTION_VALUE = "$GlobeSection";
    /**
     * Key for the position of the ramp inside its file, or the section id when the path is the
     * globe sentinel.
     */
    private static final String INDEX_KEY = "Index";
    private static final Logger log = Logger.getLogger(DataLoaderPresenterUtil.class);
    /**
     * Key for the display label of an import choice.
     */
    protected static final String NAME_KEY = "Name";
    /**
     * Created once when the class loads and returned for every row of every remove column, so rows
     * share a single image.
     */
    static final Image REMOVE_IMAGE = Images.REMOVE.createImage();
    /**
     * Registered converter factories grouped by the extension that supplied them. As a
     * HashMultimap it keeps several callables per extension but stores an identical pair only
     * once. The factories are called again each time the converters are listed.
     */
    private static final Multimap<IEverviewExtension, Callable<IFeaturedDataLoadConverter>> s_DataConverters = HashMultimap.create();
    /**
     * The quoted Z is literal text, not a zone pattern, so the zone must be forced to UTC for the
     * suffix to be true; the static block below does that.
     */
    private static final DateFormat s_DateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
    
    static {
        // Runs after the field initializer above because static initializers execute in textual
        // order, so the format already exists here.
        getDateFormat().setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    /**
     * Adds a converter factory for an extension. The callable must be non-null or a
     * NullPointerException is thrown before anything is stored. The factory is not invoked here;
     * getFeaturedDataConverters() calls it on every listing.
     */
    public static void addDataLoadConverter(
            IEverviewExtension p_Extension,
            Callable<IFeaturedDataLoadConverter> p_DataConverter) {
        // Registration is not synchronized; the multimap is a plain HashMultimap.
        s_DataConverters.put(p_Extension, Preconditions.checkNotNull(p_DataConverter));
    }
    
    /**
     * Finds the converters whose filters match the file, lets the user pick one if needed, and
     * hands that single path to its convert method with the listener. If nothing matches or the
     * dialog is dismissed, no conversion runs and the listener is never called.
     */
    protected static void convertToNetCDF(
            Shell p_ViewShell,
            String p_FilePath,
            Consumer<List<String>> p_ConversionListener) {
        Preconditions
                .checkNotNull(p_ViewShell,
                        "Shell cannot be null.");
        Preconditions
                .checkNotNull(p_FilePath,
                        "File path cannot be null.");
        Preconditions
                .checkNotNull(p_ConversionListener,
                        "Callback method cannot be null.");
        
        final Set<IFeaturedDataLoadConverter> converters;
        final Optional<IFeaturedDataLoadConverter> selectedConverter;
        final File selectedFile;
        
        // The set keeps built-in order first (no-op, shapefile, timeseries shapefile), then
        // registered ones, so the dialog's default choice is the earliest matching converter.
        converters = getFeaturedDataConverters(p_FilePath);
        selectedFile = new File(p_FilePath);
        // May show a modal dialog, so this must be called on the UI thread when more than one
        // converter matches.
        selectedConverter = getFeaturedDataConverter(p_ViewShell, converters, selectedFile);
        
        if (selectedConverter.isPresent()) {
            log
                    .info(String.format("Using %s to load selected file %s",
                            selectedConverter.get().getDescription(),
                            p_FilePath));

            // The converter receives a one-element list; any output paths reach the caller only
            // through p_ConversionListener.
            selectedConverter.get().convert(Arrays.asList(p_FilePath), p_ConversionListener);
        }
    }
    
    /**
     * Builds the table model for editing a ramp's color items. The ramp is fetched from the
     * callable on every edit, so the table always works on whatever ramp the caller currently
     * supplies. Most value edits remove the item, build a changed copy, and add it back, restoring
     * the original if the ramp refuses the copy.
     */
    protected static ITableViewerData<ColorItem> createColorItemTableViewerData(
            Callable<ColorRamp> p_ColorRampCallable) {
        // Each column is an anonymous AbstractTableViewerColumnData; getColumnData fixes their
        // left-to-right order.
        return new AbstractTableViewerData<ColorItem>() {

            // Column showing and editing the item's name through a text editor.
            protected ITableViewerColumnData<ColorItem> createColorItemNameColumn() {
                return new AbstractTableViewerColumnData<ColorItem>() {

                    @Override
                    public boolean canEdit(ColorItem p_Element) {
                        return true;
                    }

                    // The editor is pre-filled with the current name so editing starts from the
                    // existing text.
                    @Override
                    public CellEditor getCellEditor(
                            Composite p_Parent,
                            ColorItem p_Element) {
                        TextCellEditor textCellEditor = new TextCellEditor(p_Parent);
                        textCellEditor.setValue(p_Element.getName());
                        return textCellEditor;
                    }

                    public String getText() {
                        return "Name";
                    }

                    @Override
                    public Object getValue(ColorItem p_Element) {
                        return p_Element.getName();
                    }

                    public int getWidth() {
                        return 150;
                    }

                    public boolean hasEditingSupport() {
                        return true;
                    }

                    // A null value becomes the empty string, so a cleared cell renames the item to
                    // "".
                    @Override
                    public void setValue(
                            ColorItem p_Element,
                            Object p_Value) {
                        // firstNonNull returns p_Value unless it is null; String.valueOf then
                        // yields its text.
                        String value =
                                String.valueOf(MoreObjects.firstNonNull(
                                        p_Value,
                                        ""));
                        // The item leaves the ramp while its name changes and goes back
                        // afterwards. Unlike the bound and value columns, the result of
                        // addColorItem is not checked here.
                        getColorRamp().removeColorItem(p_Element);
                        p_Element.setName(value);
                        getColorRamp().addColorItem(p_Element);
                    }
                };
            }

            // Column that paints the item's color and edits it with a color chooser; its cells
            // carry no text.
            protected ITableViewerColumnData<ColorItem> createColorValueColumn() {
                return new AbstractTableViewerColumnData<ColorItem>() {

                    @Override
                    public boolean canEdit(ColorItem p_Element) {
                        return true;
                    }

                    // Always reports the two items as equal, so sorting on this column leaves row
                    // order unchanged.
                    @Override
                    public int compare(
                            boolean p_IsNatural,
                            ColorItem p_Left,
                            ColorItem p_Right) {
                        return 0;
                    }

                    // Converts the item's AWT color into an SWT color held by the shared JFace
                    // color registry, which keeps one per RGB, for the cell background.
                    @Override
                    public Color getBackground(ColorItem p_Element) {
                        java.awt.Color awt = p_Element.getColor();
                        RGB rgb = new RGB(awt.getRed(), awt.getGreen(), awt.getBlue());
                        ColorRegistry registry = JFaceResources.getColorRegistry();
                        String key = DataLoaderPresenterUtil.class.getName() + rgb;
                        if (false == registry.hasValueFor(key)) {
                            registry.put(key, rgb);
                        }
                        Color background = registry.get(key);
                        return background;
                    }

                    @Override
                    public CellEditor getCellEditor(
                            Composite p_Parent,
                            ColorItem p_Element) {
                        ColorCellEditor colorCellEditor = new ColorCellEditor(p_Parent);
                        return colorCellEditor;
                    }

                    // Besides returning the default editing support, this registers a paint
                    // listener on the whole table that fills column 0 of every row with that row's
                    // color.
                    @Override
                    public EditingSupport getEditingSupport(TableViewer p_Viewer) {
                        // Paint the color swatch across the first column
                        p_Viewer.getTable().addListener(SWT.PaintItem, new Listener() {
                            // Fired for each cell SWT paints; it draws over column 0 whichever
                            // column is being painted.
                            public void handleEvent(Event p_Event) {
                                // Clearing the FOREGROUND bit stops SWT from drawing the cell's
                                // default foreground, so only the filled swatch shows.
                                p_Event.detail &= ~SWT.FOREGROUND;
                                Table table = Table.class.cast(p_Event.widget);
                                TableItem item = TableItem.class.cast(p_Event.item);
                                // Uses the width of the first column, so the color column must
                                // stay first in getColumnData or the swatch covers the wrong
                                // column.
                                int clientWidth = table.getColumns()[0].getWidth();
                                GC gc = p_Event.gc;
                                Color oldForeground = gc.getForeground();
                                Color oldBackground = gc.getBackground();
                                java.awt.Color colorItemColor =
                                        ColorItem.class.cast(item.getData()).getColor();
                                Color color = SWTUtils.toSwtColor(Display.getDefault(), colorItemColor);
                                gc.setBackground(color);
                                gc.setForeground(color);

                                // Fills from x = 0 across column 0 at the row's y and height, e.g.
                                // a row at y = 40 with height 18 gets the band 40..58.
                                gc.fillRectangle(0, p_Event.y, clientWidth, p_Event.height);

                                // The GC's colors are restored so later painting of other cells is
                                // not tinted.
                                gc.setForeground(oldForeground);
                                gc.setBackground(oldBackground);
                                color.dispose();
                            }
                        });

                        return super.getEditingSupport(p_Viewer);
                    }

                    public String getText() {
                        return "Color";
                    }

                    // Empty text keeps a label from being drawn on top of the swatch.
                    @Override
                    public String getText(ColorItem p_Element) {
                        return "";
                    }

                    // Returns an SWT RGB because ColorCellEditor works with RGB values.
                    @Override
                    public Object getValue(ColorItem p_Element) {
                        Color swtColor =
                                org.jfree.swt.SWTUtils.toSwtColor(Display.getDefault(),
                                        p_Element.getColor());
                        RGB rgb = swtColor.getRGB();
                        swtColor.dispose();
                        return rgb;
                    }

                    public int getWidth() {
                        return 120;
                    }

                    public boolean hasEditingSupport() {
                        return true;
                    }

                    // Values other than RGB are ignored. A color change keeps the item's position
                    // and bounds, so it updates in place instead of the remove-and-add used by
                    // other columns.
                    @Override
                    public void setValue(
                            ColorItem p_Element,
                            Object p_Value) {
                        if (p_Value instanceof RGB) {
                            RGB rgb = RGB.class.cast(p_Value);
                            // indexOf finds the item by equality; an item no longer in the ramp
                            // gives -1 and the edit is dropped.
                            int index = getColorRamp().getColorItems().indexOf(p_Element);
                            // The RGB is turned into an SWT color on the workbench display, then
                            // back into AWT for the ramp.
                            if (null != rgb && index >= 0) {
                                Color color =
                                        new Color(PlatformUI.getWorkbench().getDisplay(), rgb);
                                java.awt.Color awtColor = org.jfree.swt.SWTUtils.toAwtColor(color);
                                color.dispose();
                                getColorRamp().updateColorItem(
                                        index,
                                        awtColor);
                            }
                        }
                    }
                };
            }

            // Column toggling whether the upper bound is inclusive; the checkbox value true means
            // "<=" and false means "<".
            protected ITableViewerColumnData<ColorItem> createMaxValueBoundColumn() {
                return new AbstractTableViewerColumnData<ColorItem>() {

                    // Index 0 is shown for an exclusive bound and index 1 for an inclusive one.
                    private final String[] m_Choices = new String[] {"<", "<="};

                    @Override
                    public boolean canEdit(ColorItem p_Element) {
                        return true;
                    }

                    // Sorts on the inclusive flag; in natural order false comes before true, and
                    // p_IsNatural false reverses it.
                    @Override
                    public int compare(
                            boolean p_IsNatural,
                            ColorItem p_Left,
                            ColorItem p_Right) {
                        final ColorItem left = p_Left;
                        final ColorItem right = p_Right;
                        final int compare =
                                (p_IsNatural
                                        ? Ordering.natural()
                                        : Ordering.natural()
                                                .reverse())
                                        .compare(
                                                (Boolean) getValue(left),
                                                (Boolean) getValue(right));
                        return compare;
                    }

                    @Override
                    public CellEditor getCellEditor(
                            Composite p_Parent,
                            ColorItem p_Element) {
                        return new CheckboxCellEditor(p_Parent);
                    }

                    public String getText() {
                        return "</<=";
                    }

                    // For example, an item with getMaxValueIsLE() true shows "<=".
                    @Override
                    public String getText(ColorItem p_Element) {
                        return p_Element.getMaxValueIsLE()
                                ? m_Choices[1]
                                : m_Choices[0];
                    }

                    @Override
                    public Object getValue(ColorItem p_Element) {
                        return p_Element.getMaxValueIsLE();
                    }

                    public int getWidth() {
                        return 45;
                    }

                    public boolean hasEditingSupport() {
                        return true;
                    }

                    // Builds a new item with the same name, bounds and color but the new inclusive
                    // flag. If the ramp rejects it or construction throws, the original item is
                    // put back, so a refused edit leaves the ramp as before.
                    @Override
                    public void setValue(
                            ColorItem p_Element,
                            Object p_Value) {
                        // The checkbox editor supplies a Boolean; parsing its text gives the flag,
                        // and any text other than a case-insensitive "true" becomes false.
                        Boolean selected = Boolean.parseBoolean(p_Value.toString());
                        // Removal must come first so the ramp checks the new item without the old
                        // one it replaces.
                        getColorRamp().removeColorItem(p_Element);
                        try {
                            ColorItem newColorItem =
                                    new ColorItem(
                                            p_Element.getName(),
                                            p_Element.getMinValue(),
                                            p_Element.getMinValueIsGE(),
                                            p_Element.getMaxValue(),
                                            selected,
                                            p_Element.getColor());

                            // A false result means the ramp declined the new item; re-adding the
                            // old one undoes the removal above.
                            if (false == getColorRamp().addColorItem(newColorItem)) {
                                getColorRamp().addColorItem(p_Element);
                            }
                        } catch (Exception e) {
                            // Any failure while building or adding the item is logged and the
                            // original is restored.
                            log.error(e);
                            getColorRamp().addColorItem(p_Element);
                        }
                    }
                };
            }

            // Column editing the item's upper value as text; sorting uses the numeric form,
            // display uses the raw value.
            protected ITableViewerColumnData<ColorItem> createMaxValueColumn() {
                return new AbstractTableViewerColumnData<ColorItem>() {

                    @Override
                    public boolean canEdit(ColorItem p_Element) {
                        return true;
                    }

                    // Compares by getMaxValueAsDouble, so "10" sorts after "9" numerically rather
                    // than as text.
                    @Override
                    public int compare(
                            boolean p_IsNatural,
                            ColorItem p_Left,
                            ColorItem p_Right) {
                        final ColorItem left = p_Left;
                        final ColorItem right = p_Right;
                        final int compare =
                                (p_IsNatural
                                        ? Ordering.natural()
                                        : Ordering.natural()
                                                .reverse())
                                        .compare(
                                                left.getMaxValueAsDouble(),
                                                right.getMaxValueAsDouble());
                        return compare;
                    }

                    @Override
                    public CellEditor getCellEditor(
                            Composite p_Parent,
                            ColorItem p_Element) {
                        return new TextCellEditor(p_Parent);
                    }

                    public String getText() {
                        return "Max";
                    }

                    @Override
                    public String getText(ColorItem p_Element) {
                        return String.valueOf(p_Element.getMaxValue());
                    }

                    // Returns text because TextCellEditor edits strings.
                    @Override
                    public Object getValue(ColorItem p_Element) {
                        return String.valueOf(p_Element.getMaxValue());
                    }

                    public int getWidth() {
                        return 140;
                    }

                    public boolean hasEditingSupport() {
                        return true;
                    }

                    // Parses the entered text as a Double, then swaps in a copy of the item with
                    // the new upper value, restoring the original if the ramp refuses it or
                    // anything throws.
                    @Override
                    public void setValue(
                            ColorItem p_Element,
                            Object p_Value) {
                        // Text that is not a number, e.g. "abc", returns here before anything is
                        // removed, so the ramp is untouched.
                        Double value = null;
                        try {
                            value = new Double(String.valueOf(p_Value));
                        } catch (NumberFormatException e) {
                            return;
                        }

                        // The item is taken out before the copy is offered so the ramp judges the
                        // copy without the old item in place.
                        getColorRamp().removeColorItem(p_Element);
                        try {
                            // Copying keeps the original unchanged and available for restoring if
                            // the copy is refused.
                            ColorItem newColorItem = new ColorItem(p_Element);
                            newColorItem.setMaxValue(value);
                            // A false result means the copy was refused; putting the original back
                            // leaves the ramp as it was.
                            if (false == getColorRamp().addColorItem(newColorItem)) {
                                getColorRamp().addColorItem(p_Element);
                            }
                        } catch (Exception e) {
                            log.error(e);
                            getColorRamp().addColorItem(p_Element);
                        }
                    }
                };
            }

            // Column toggling whether the lower bound is inclusive; the checkbox value true means
            // ">=" and false means ">".
            protected ITableViewerColumnData<ColorItem> createMinValueBoundColumn() {
                return new AbstractTableViewerColumnData<ColorItem>() {

                    private final String[] m_Choices = new String[] {">", ">="};

                    @Override
                    public boolean canEdit(ColorItem p_Element) {
                        return true;
                    }

                    // Sorts on the inclusive flag with false before true, reversed when
                    // p_IsNatural is false.
                    @Override
                    public int compare(
                            boolean p_IsNatural,
                            ColorItem p_Left,
                            ColorItem p_Right) {
                        final ColorItem left = p_Left;
                        final ColorItem right = p_Right;
                        final int compare =
                                (p_IsNatural
                                        ? Ordering.natural()
                                        : Ordering.natural()
                                                .reverse())
                                        .compare(
                                                (Boolean) getValue(left),
                                                (Boolean) getValue(right));
                        return compare;
                    }

                    @Override
                    public CellEditor getCellEditor(
                            Composite p_Parent,
                            ColorItem p_Element) {
                        return new CheckboxCellEditor(p_Parent);
                    }

                    public String getText() {
                        return ">/>=";
                    }

                    // For example, an item with getMinValueIsGE() true shows ">=".
                    @Override
                    public String getText(ColorItem p_Element) {
                        return p_Element.getMinValueIsGE()
                                ? m_Choices[1]
                                : m_Choices[0];
                    }

                    @Override
                    public Object getValue(ColorItem p_Element) {
                        return p_Element.getMinValueIsGE();
                    }

                    public int getWidth() {
                        return 45;
                    }

                    public boolean hasEditingSupport() {
                        return true;
                    }

                    // Same swap as the upper-bound column but flips only the lower-bound flag; a
                    // refused or failing edit puts the original back.
                    @Override
                    public void setValue(
                            ColorItem p_Element,
                            Object p_Value) {
                        Boolean selected = Boolean.parseBoolean(p_Value.toString());
                        getColorRamp().removeColorItem(p_Element);
                        try {
                            // All other fields are copied from the existing item so only the
                            // inclusive flag changes.
                            ColorItem newColorItem =
                                    new ColorItem(
                                            p_Element.getName(),
                                            p_Element.getMinValue(),
                                            selected,
                                            p_Element.getMaxValue(),
                                            p_Element.getMaxValueIsLE(),
                                            p_Element.getColor());
                            // A false result means the ramp refused the new item, so the original
                            // returns.
                            if (false == getColorRamp().addColorItem(newColorItem)) {
                                getColorRamp().addColorItem(p_Element);
                            }
                        } catch (Exception e) {
                            log.error(e);
                            getColorRamp().addColorItem(p_Element);
                        }
                    }
                };
            }

            // Column editing the item's lower value; sorting uses getMinValueAsDouble.
            protected ITableViewerColumnData<ColorItem> createMinValueColumn() {
                return new AbstractTableViewerColumnData<ColorItem>() {

                    @Override
                    public boolean canEdit(ColorItem p_Element) {
                        return true;
                    }

                    // Numeric comparison, e.g. -5 sorts before 2 in natural order.
                    @Override
                    public int compare(
                            boolean p_IsNatural,
                            ColorItem p_Left,
                            ColorItem p_Right) {
                        final ColorItem left = p_Left;
                        final ColorItem right = p_Right;
                        final int compare =
                                (p_IsNatural
                                        ? Ordering.natural()
                                        : Ordering.natural()
                                                .reverse())
                                        .compare(
                                                left.getMinValueAsDouble(),
                                                right.getMinValueAsDouble());
                        return compare;
                    }

                    @Override
                    public CellEditor getCellEditor(
                            Composite p_Parent,
                            ColorItem p_Element) {
                        return new TextCellEditor(p_Parent);
                    }

                    public String getText() {
                        return "Min";
                    }

                    @Override
                    public String getText(ColorItem p_Element) {
                        return String.valueOf(p_Element.getMinValue());
                    }

                    // Text for the TextCellEditor, mirroring getText.
                    @Override
                    public Object getValue(ColorItem p_Element) {
                        return String.valueOf(p_Element.getMinValue());
                    }

                    public int getWidth() {
                        return 140;
                    }

                    public boolean hasEditingSupport() {
                        return true;
                    }

                    // Parses the text, then replaces the item with a copy carrying the new lower
                    // value; non-numeric input returns before any change, e.g. "12.5" gives a copy
                    // with lower value 12.5.
                    @Override
                    public void setValue(
                            ColorItem p_Element,
                            Object p_Value) {
                        Double value = null;
                        try {
                            value = new Double(String.valueOf(p_Value));
                        } catch (NumberFormatException e) {
                            return;
                        }

                        // Removal before the add lets the ramp check the changed copy on its own.
                        getColorRamp().removeColorItem(p_Element);
                        try {
                            ColorItem newColorItem = new ColorItem(p_Element);
                            newColorItem.setMinValue(value);
                            if (false == getColorRamp().addColorItem(newColorItem)) {
                                getColorRamp().addColorItem(p_Element);
                            }
                        } catch (Exception e) {
                            log.error(e);
                            getColorRamp().addColorItem(p_Element);
                        }
                    }
                };
            }

            // Column with a remove icon per row; activating its cell removes that row's item.
            protected ITableViewerColumnData<ColorItem> createRemoveEntryColumn() {
                return new AbstractTableViewerColumnData<ColorItem>() {

                    @Override
                    public boolean canEdit(ColorItem p_Element) {
                        return true;
                    }

                    // Removal happens when the editor is requested, and null is returned so no
                    // editor opens; the click itself deletes the item.
                    @Override
                    public CellEditor getCellEditor(
                            Composite p_Parent,
                            ColorItem p_Element) {
                        // Removes the item from the ramp held by the callable; the table reflects
                        // it only when it is refreshed from the ramp.
                        getColorRamp().removeColorItem(p_Element);
                        return null;
                    }

                    @Override
                    public Image getImage(ColorItem p_Element) {
                        return REMOVE_IMAGE;
                    }

                    public String getText() {
                        return " ";
                    }

                    @Override
                    public Object getValue(ColorItem p_Element) {
                        return " ";
                    }

                    public int getWidth() {
                        return 20;
                    }

                    public boolean hasEditingSupport() {
                        return true;
                    }

                    @Override
                    public void setValue(
                            ColorItem p_Element,
                            Object p_Value) {
                        // do nothing
                    }
                };
            }

            // Calls the callable on every use; any exception it throws is logged and rethrown as a
            // RuntimeException, so a failing supplier aborts the edit in progress.
            final ColorRamp getColorRamp() {
                try {
                    return p_ColorRampCallable.call();
                } catch (Exception e) {
                    log
                            .error("An error occurred while updating the color ramp.", e);
                    throw new RuntimeException("An error occurred while updating the color ramp.",
                            e);
                }
            }

            // Columns are created fresh on each call. Column 0 must stay the color column because
            // its paint listener fills the width of the first column.
            public ImmutableList<ITableViewerColumnData<ColorItem>> getColumnData() {
                // Build list of columns. This list order reflects the
                // table column order.
                ImmutableList.Builder<ITableViewerColumnData<ColorItem>> builder =
                        ImmutableList.builder();

                builder.add(createColorValueColumn());
                builder.add(createColorItemNameColumn());
                builder.add(createMinValueBoundColumn());
                builder.add(createMinValueColumn());
                builder.add(createMaxValueBoundColumn());
                builder.add(createMaxValueColumn());
                builder.add(createRemoveEntryColumn());

                return builder.build();
            }
        };
    }
    
    /**
     * Suffix test used to match file paths against filter extensions. Two nulls give true and a
     * single null gives false. For non-null input the tail of p_String is compared, e.g. "run.SHP"
     * with ".shp" and ignore-case checks offset 3 and matches.
     */
    private static boolean endsWith(
            String p_String,
            String p_Suffix,
            boolean p_IgnoreCase) {
        // Any null returns here, so the length arithmetic below only sees non-null strings.
        if (null == p_String || null == p_Suffix) {
            return null == p_String && null == p_Suffix
                    ? true
                    : false;
        }
        // A suffix longer than the string can never match; the check also keeps the offset below
        // from going negative.
        if (p_Suffix.length() > p_String.length()) {
            return false;
        }
        // An empty suffix gives an offset equal to the string length and matches any string.
        int strOffset = p_String.length() - p_Suffix.length();
        return p_String.regionMatches(p_IgnoreCase, strOffset, p_Suffix, 0, p_Suffix.length());
    }
    
    /**
     * Builds the list of ramps the user can import, each as Properties with FilePath, Index and
     * Name keys. The order is: valid globe sections, the source file's companion XML, then the
     * installed XML ramp files sorted by path. handleViewImportColorRamp reads the entry at the
     * view's selection index, so the view's list must be built from this same list in the same
     * order.
     */
    protected static ImmutableList<Properties> getColorRampImportSelections(
            String p_FilePath,
            String p_VariableName) {
        // Build options for selection
        final ImmutableList.Builder<Properties> builder =
                new ImmutableList.Builder<>();

        // One entry per in-use section whose data model is valid; it points at the section and
        // reads no file.
        List<IDataModel> dataModels = getDataModelsWithValidData();

        for (IDataModel dataModel : dataModels) {
            // Section ids are shown one-based, e.g. section 0 is labeled "Globe #1 Color Ramp".
            final Integer sectionID = dataModel.getSectionID();
            builder.add(new Properties(
                    FILE_PATH_KEY,
                    GLOBE_SECTION_VALUE,
                    INDEX_KEY,
                    sectionID,
                    NAME_KEY,
                    String
                            .format(
                                    "Globe #%s Color Ramp",
                                    sectionID + 1)));
        }

        // Installed ramp files live under this install-relative directory; they are listed only
        // when it exists as a directory.
        final String importDirectory =
                FileUtil.getInstallFilePath("/data/color_ramps");
        final boolean hasImportDirectory = false == Strings
                .isNullOrEmpty(importDirectory)
                && true == new File(importDirectory)
                        .isDirectory();
        {
            // Keeps only files with an xml extension, in any case, that ColorRampIO.checkType
            // accepts as ramp files.
            File[] importColorRampFiles = !hasImportDirectory ? new File[0] :
                    new File(importDirectory)
                            .listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File p_File) {
                                    if ((Files.getFileExtension(
                                            p_File.getAbsolutePath())
                                            .equalsIgnoreCase("xml"))
                                            && (true == ColorRampIO
                                                    .checkType(p_File.getAbsolutePath()))) {
                                        return true;
                                    }
                                    return false;
                                }
                            });

            // Sorting by path gives a stable order, so selection indexes stay consistent between
            // building this list and reading from it.
            Arrays.sort(importColorRampFiles);

            // Works out the companion ramp file next to the data file: same directory and base
            // name with an .xml extension.
            final File srcFile = new File(p_FilePath);
            // Splits only at the last dot, e.g. "run.2020.nc" gives "run.2020" and "nc"; a name
            // with no dot stays whole in tokens[0].
            final String[] tokens =
                    srcFile.getName().split("\\.(?=[^\\.]+$)");
            // Starts empty so a file with no parent directory still gets a path, just the
            // separator plus the base name.
            String crFilePath = "";
            if (null != srcFile.getParent()) {
                crFilePath += srcFile.getParent();
            }
            // For example "/data/run.nc" becomes "/data/run.xml".
            crFilePath += File.separator + tokens[0] + ".xml";
            final File crFile = new File(crFilePath);

            // The companion file is inserted first even if it does not exist; the loop below skips
            // it unless it exists and passes checkType.
            importColorRampFiles =
                    (File[]) ArrayUtils.add(importColorRampFiles, 0, crFile);

            // Each readable file contributes one entry per ramp it contains, keyed by its absolute
            // path and the ramp's position in the file.
            for (File file : importColorRampFiles) {
                final String colorRampFilePath = file.getAbsolutePath();
                // Installed files were already type-checked by the filter, but the companion file
                // is checked only here.
                if (true == file.exists() && true == ColorRampIO
                        .checkType(colorRampFilePath)) {
                    try {
                        List<String> crNames =
                                ColorRampIO.getColorRampNames(
                                        colorRampFilePath,
                                        null);

                        // The position i is stored as INDEX_KEY and later picks the same ramp from
                        // ColorRampIO.open.
                        for (int i = 0; i < crNames.size(); i++) {
                            String name = crNames.get(i);
                            // Unnamed ramps take the file name without its last four characters,
                            // which removes ".xml".
                            if (true == Strings.isNullOrEmpty(name)) {
                                name =
                                        file.getName().substring(
                                                0,
                                                file.getName().length() - 4);
                                // Numbering is added only when the file holds several ramps, e.g.
                                // "warm.xml" with two unnamed ramps gives "warm #1" and "warm #2".
                                if (crNames.size() > 1) {
                                    name += " #" + (i + 1);
                                }
                            }
                            builder.add(new Properties(FILE_PATH_KEY,
                                    colorRampFilePath,
                                    INDEX_KEY, i, NAME_KEY, name));
                        }
                    } catch (Exception e) {
                        // A file that cannot be read is logged and skipped; entries from other
                        // files are still returned.
                        log
                                .error(MoreObjects
                                        .toStringHelper("Could not import color ramps.")
                                        .add("file", p_FilePath)
                                        .add("variable", p_VariableName)
                                        .add("colorRampFile", colorRampFilePath)
                                        .toString(), e);
                    }
                }

            }
            // Contains the globe entries added before the directory check as well as the file
            // entries.
            return builder.build();
        }
    }
    
    /**
     * Collects, in section order, the data model of each in-use section whose model is valid.
     */
    private static ImmutableList<IDataModel> getDataModelsWithValidData() {
        ImmutableList.Builder<IDataModel> dataModels = ImmutableList.builder();

        WorkbenchManager workbenchManager = WorkbenchManager.getInstance();
        // Section indexes run over the whole in-use flag list; each index is also the key passed
        // to getModels.
        for (Integer i = 0; i < workbenchManager.getSectionsInUse().size(); i++) {
            List<IModel> models = workbenchManager.getModels(i);
            IDataModel dataModel = null;
            // If a section holds several data models, the last one in its list is the one kept.
            for (IModel model : models) {
                if (model instanceof IDataModel) {
                    dataModel = IDataModel.class.cast(model);
                }
            }
            // Sections that are not in use, have no data model, or hold an invalid one are
            // skipped, so indexes in the result need not match section ids.
            if (workbenchManager.getSectionsInUse().get(i) == false
                    || dataModel == null
                    || dataModel.isValid() == false) {
                // Don't add
            } else {
                dataModels.add(dataModel);
            }
        }

        return dataModels.build();
    }
    
    /**
     * Returns the single shared UTC instance, so any change a caller makes to it affects every
     * other user of it.
     */
    protected static DateFormat getDateFormat() {
        return s_DateFormat;
    }
    
    /**
     * Decides which converter loads p_File. With no choices it returns empty, and with one it
     * returns that one without asking. Otherwise it returns the remembered converter for the
     * extension when remembering is on, or else asks in a modal list dialog. Dismissing the dialog
     * returns empty.
     */
    protected static Optional<IFeaturedDataLoadConverter> getFeaturedDataConverter(
            Shell p_ViewShell,
            Set<IFeaturedDataLoadConverter> p_Choices,
            File p_File) {
        Preconditions
                .checkNotNull(
                        p_ViewShell,
                        "Shell cannot be null.");
        Preconditions
                .checkNotNull(
                        p_Choices,
                        "Choices set cannot be null.");
        Preconditions
                .checkNotNull(
                        p_File,
                        "Message cannot be null.");

        if (p_Choices.isEmpty()) {
            return Optional.empty();
        } else if (p_Choices
                .size() == 1) {
            // A single match is used directly; the remember preference is neither read nor written
            // in this case.
            return Optional
                    .of(Iterables.get(
                            p_Choices,
                            0));
        }

        // Empty when the file's extension is not a known FileExtension; then nothing is looked up
        // or remembered.
        final Optional<FileExtension> fileExtension = FileExtension.of(p_File);

        // Both the global remember flag and a known extension are needed to skip the dialog.
        if (Pref.DATA_LOAD_REMEMBER_CONVERTER.getBoolean()
                && fileExtension.isPresent()) {
            // A stored preference that yields nothing falls through to the dialog.
            final Optional<IFeaturedDataLoadConverter> preferredConverter = DataLoadConverterPreference.getPreferredConverter(fileExtension.get());
            if (preferredConverter.isPresent()) {
                return preferredConverter;
            }
        }

        // Show dialog
        final ListDialog converterDialog = new ListDialog(p_ViewShell) {
            // Extends the standard list area with a checkbox bound to the remember preference.
            @Override
            protected Control createDialogArea(Composite p_Container) {
                // Retrieve the parent dialog area
                final Control dialogControl =
                        super.createDialogArea(p_Container);

                // Add the checkbox button
                final Button checkButton =
                        new Button(
                                (dialogControl instanceof Composite)
                                    ? Composite.class.cast(dialogControl)
                                    : p_Container,
                                SWT.CHECK);
                // The checkbox is placed in the dialog area when that area is a Composite,
                // otherwise in the outer container.
                checkButton.setText(
                        "Remember converter selections (see Data Load preferences to reset)");
                // Starts unchecked whatever the stored preference is.
                checkButton.setSelection(false);
                // Each toggle writes the preference at once, so it changes even if the dialog is
                // later closed without a choice.
                checkButton.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent p_Event) {
                        final boolean selection = checkButton.getSelection();
                        Pref.DATA_LOAD_REMEMBER_CONVERTER.setBoolean(selection);
                    }
                });

                return dialogControl;
            }
        };
        // No cancel button, so OK is the usual exit; closing the window still yields a non-OK
        // result.
        converterDialog.setAddCancelButton(false);
        // The input array is shown one converter per row, labeled by its description.
        converterDialog.setContentProvider(new ArrayContentProvider());
        converterDialog.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object p_Element) {
                if (p_Element instanceof IFeaturedDataLoadConverter) {
                    return IFeaturedDataLoadConverter.class
                            .cast(p_Element)
                            .getDescription();
                }

                return super.getText(p_Element);
            }
        });
        // Rows follow the set's iteration order.
        converterDialog.setInput(p_Choices
                .toArray(new IFeaturedDataLoadConverter[0]));
        // Preselects the first converter, which keeps OK from returning an empty result when the
        // user does not click a row.
        converterDialog
                .setInitialSelections(new IFeaturedDataLoadConverter[] {Iterables.get(
                        p_Choices,
                        0)});
        converterDialog
                .setTitle("How should this file be loaded?");
        converterDialog
                .setMessage(String
                        .format("File: %s", p_File
                                .getName()));
        converterDialog
                .setBlockOnOpen(true);

        // Only OK yields a converter; any other close returns empty.
        if (converterDialog.open() == Window.OK) {
            // The list dialog returns its selection as an array; its first element is used.
            final IFeaturedDataLoadConverter converter = IFeaturedDataLoadConverter.class.cast(converterDialog.getResult()[0]);

            // Re-read here because the checkbox may have changed it while the dialog was open.
            final boolean remember =
                    Pref.DATA_LOAD_REMEMBER_CONVERTER
                            .getBoolean();
            // The chosen converter is stored for this extension only, e.g. all later ".shp" files
            // skip the dialog.
            if (remember && fileExtension.isPresent()) {
                DataLoadConverterPreference
                        .setPreferredConverter(
                                fileExtension.get(),
                                converter);
            }

            return Optional.of(converter);
        } else {
            return Optional.empty();
        }
    }
    
    /**
     * Lists every converter known right now: the no-op converter, the two shapefile converters,
     * then one per registered factory. Factories are called on every invocation, and a factory
     * that throws is logged and left out.
     */
    protected static ImmutableList<IFeaturedDataLoadConverter> getFeaturedDataConverters() {
        // A list rather than a set, so duplicates from factories are kept here; the path-based
        // overload removes them.
        final ImmutableList.Builder<IFeaturedDataLoadConverter> converters = ImmutableList.builder();

        // Add the noop converter
        converters.add(new FeaturedDataLoadConverterNoOp());

        // Add expected converters
        converters.add(new ShapefileToNetCDFConverter());
        converters.add(new TimeseriesShapefileToNetCDFConverter());

        // Add converters
        for (Entry<IEverviewExtension, Callable<IFeaturedDataLoadConverter>> entry : getFeaturedDataConvertersMap().entries()) {
            // A failing factory does not stop the others.
            try {
                converters.add(entry.getValue().call());
            } catch (Exception e) {
                // Names the extension whose factory failed so the failure can be traced.
                log.error("Unable to get converter for extension: " + entry.getKey().getIdentifier(), e);
            }
        }

        // Built-ins come first, which makes them earlier in the match set and the dialog.
        return converters.build();
    }
    
    /**
     * Returns, in listing order, each converter with at least one filter extension matching the
     * end of the path, ignoring case. The linked set keeps that order and drops equal converters.
     */
    protected static Set<IFeaturedDataLoadConverter> getFeaturedDataConverters(String p_FilePath) {
        final Set<IFeaturedDataLoadConverter> converterSet = Sets.newLinkedHashSet();

        for (IFeaturedDataLoadConverter converter : getFeaturedDataConverters()) {
            boolean added = false;
            // Keys are filter names and values are extension patterns such as "*.shp;*.SHP".
            final ImmutableMap<String, String> fileFilters = converter.getFileFilters();

            for (Entry<String, String> entry : fileFilters.entrySet()) {
                // Once a converter matched through one filter its remaining filters are skipped.
                if (added) break;
                final String filterExtension = entry.getValue();

                // Splits on ";" and trims asterisks from both ends, e.g. "*.shp;*.nc" gives ".shp"
                // and ".nc", and "*.*" gives ".". A bare "*" gives "", which matches every path.
                final List<String> extensions = Lists
                        .newArrayList(Splitter.on(";") //
                        .trimResults(CharMatcher.is('*')) //
                        .split(filterExtension));

                // The first matching extension adds the converter and stops this filter's loop.
                for (String extension : extensions) {
                    // endsWith ignores case here, so "RUN.SHP" matches ".shp".
                    if (endsWith(p_FilePath, extension, true) == true) {
                        converterSet.add(converter);
                        added = true;
                        break;
                    }
                }
            }
        }

        // Empty when nothing matches; callers then get no converter and convert nothing.
        return converterSet;
    }
    
    /**
     * Iterating over a copy means a registration made during a listing does not affect that loop.
     */
    private static ImmutableMultimap<IEverviewExtension, Callable<IFeaturedDataLoadConverter>> getFeaturedDataConvertersMap() {
        return ImmutableMultimap.copyOf(s_DataConverters);
    }
    
    /**
     * Builds parallel arrays of filter names and extension patterns for a file dialog: an "All
     * Supported" entry first, then each distinct pattern, then "All Files". Index i of the names
     * always belongs to index i of the extensions.
     */
    protected static Entry<String[], String[]> getFeaturedDataFilters() {
        final List<String> filterNames = Lists.newArrayList();
        final List<String> filterExtensions = Lists.newArrayList();
        final List<IFeaturedDataLoadConverter> converters = getFeaturedDataConverters();
        for (IFeaturedDataLoadConverter converter : converters) {
            final ImmutableMap<String, String> fileFilters = converter.getFileFilters();
            // Patterns are de-duplicated by exact text; the first converter supplying a pattern
            // names it, and later filter names for the same text are dropped.
            for (Entry<String, String> entry : fileFilters.entrySet()) {
                final String filterName = entry.getKey();
                final String filterExtension = entry.getValue();
                // Comparison is case-sensitive, so "*.shp" and "*.SHP" would both be listed.
                if (filterExtensions.contains(filterExtension) == false) {
                    filterNames.add(filterName);
                    filterExtensions.add(filterExtension);
                }
            }
        }
        // Joined with ";" so one entry accepts every supported pattern, e.g. "*.shp;*.nc".
        final String allExtensions = Joiner.on(";").join(filterExtensions);
        // The label shows the joined patterns abbreviated to 30 characters, e.g. a longer string
        // becomes its first 27 characters plus "...".
        filterNames.add(0, String.format("All Supported (%s)", StringUtils.abbreviate(allExtensions, 30)));
        filterExtensions.add(0, allExtensions);
        // Appended last so the catch-all appears at the bottom of the dialog's list.
        filterNames.add("All Files (*.*)");
        filterExtensions.add("*.*");
        // Returned as a pair: the key holds the names and the value the extensions.
        return Maps.immutableEntry(filterNames.toArray(new String[0]), filterExtensions.toArray(new String[0]));
    }
    
    /**
     * Adds p_ColorItem to the ramp in a background job. An automatic ramp is first replaced by a
     * new initialized ramp shown in the view, and the item goes into that ramp rather than
     * p_ColorRamp. If the ramp refuses the item, the view is asked to edit it.
     */
    protected static void handleColorRampRangeAdded(
            final IColorRampConfigView p_View,
            final ColorRamp p_ColorRamp,
            final Function<ColorRamp, ColorRamp> p_ColorRampInitializer,
            final ColorItem p_ColorItem) {
        // Upper limit on items per ramp; the same 128 bounds the preset dialog's number of color
        // classes.
        final int limit = 128;
        final ColorRamp tmpColorRamp;
        // An automatic ramp is not given the item; a new ramp from ColorRampModel.of() passed
        // through the initializer is used and pushed to the view.
        if (p_ColorRamp.isAutoColorRamp() == true) {
            ColorRamp colorRamp = p_ColorRampInitializer.apply(ColorRampModel.of());
            tmpColorRamp = colorRamp;
            handleColorRampRangeList(p_View, tmpColorRamp);
        } else {
            tmpColorRamp = p_ColorRamp;
        }

        final ColorRamp colorRamp = tmpColorRamp;
        // With 127 items one more may be added; at 128 the error message is shown instead.
        if (colorRamp.getColorItems().size() < limit) {
            // Adding happens off the UI thread; only the edit request goes back through the UI
            // thread.
            new Job("Adding range to color ramp.") {
                @Override
                protected IStatus run(final IProgressMonitor p_Monitor) {

                    // A false result means the ramp did not accept the item, so the view opens it
                    // for editing.
                    if (false == colorRamp.addColorItem(p_ColorItem)) {
                        p_View.runInSyncUIThread(new RunnableChecked() {
                            @Override
                            public void runChecked() throws Exception {
                                p_View.setColorItemToEdit(p_ColorItem);
                            }
                        });
                    }
                    // Clears the job's name after its work is done.
                    setName("");
                    return Status.OK_STATUS;
                }
            }.schedule();
        } else {
            // Nothing is added when the limit is reached.
            p_View.setErrorMessage("Can't add more than " + limit + " custom colors.");
        }
    }
    
    /**
     * Pushes a ramp's state to the view, synchronously on the UI thread. Automatic ramps show
     * their palette and range with an empty item list; custom ramps show their items. Either way,
     * saving is enabled only when the ramp has items.
     */
    protected static void handleColorRampRangeList(
            final IColorRampConfigView p_View,
            final ColorRamp p_ColorRamp) {
        Preconditions.checkNotNull(p_ColorRamp, "Color ramp cannot be null.");

        // runInSyncUIThread makes this safe to call from background jobs, which
        // updatePresetColorRamp and handleColorRampRangeAdded rely on.
        p_View.runInSyncUIThread(new RunnableChecked() {

            @Override
            public void runChecked() throws Exception {
                Palette palette;
                // Automatic ramps are described by palette and range rather than by explicit
                // items.
                if (p_ColorRamp.isAutoColorRamp()) {
                    // A palette of one color or none is not shown; the first preset palette is
                    // shown instead.
                    final int colorCount = p_ColorRamp.getPalette().getColorCount();
                    if (colorCount > 1) {
                        palette = p_ColorRamp.getPalette();
                        p_View.setPalette(palette);
                    } else {
                        // getPresetPalettes is an ImmutableSet, so the first element is the same
                        // each time.
                        palette = Palettes.getPresetPalettes().iterator().next();
                        p_View.setPalette(palette);
                    }

                    // Clears any custom items from the view while the automatic mode is shown.
                    p_View.setColorItems(new Vector<ColorItem>());

                    // Each open side becomes an empty Optional, e.g. Range.atLeast(0.0) gives min
                    // 0.0 and an empty max.
                    Range<Double> range = p_ColorRamp.getRange();
                    Optional<Double> min = Optional.ofNullable(range.hasLowerBound()
                            ? range.lowerEndpoint()
                            : null);
                    Optional<Double> max = Optional.ofNullable(range.hasUpperBound()
                            ? range.upperEndpoint()
                            : null);
                    p_View.setColorRampRangeMin(min);
                    p_View.setColorRampRangeMax(max);

                    p_View.setAutomaticColorRampSelected();
                } else {
                    // Custom ramps are described entirely by their items.
                    p_View.setColorItems(p_ColorRamp.getColorItems());
                    p_View.setCustomColorRampSelected();
                }

                // Based on the ramp's items, so an automatic ramp with no items cannot be saved.
                p_View.setColorRampSaveEnabled(!p_ColorRamp.getColorItems().isEmpty());
            }
        });
    }
    
    /**
     * Returns whether the caller may go on replacing the ramp. Only a custom ramp with items
     * triggers a confirmation; confirming clears p_ColorRamp and returns true, declining returns
     * false and changes nothing.
     */
    protected static boolean handleViewClearColorRamp(
            IEverVIEWView p_View,
            ColorRamp p_ColorRamp) {
        // Empty or automatic ramps are replaced without asking.
        if (!p_ColorRamp.getColorItems().isEmpty() && !p_ColorRamp.isAutoColorRamp()) {
            String header = "Clear Color Ramp";
            String message = "Are you sure you want to clear the existing color ramp?";
            boolean answer = p_View.openQuestion(header, message);
            // The passed ramp is cleared before the caller installs the new one.
            if (answer) {
                p_ColorRamp.clear();
                return true;
            } else {
                return false;
            }
        } else {
            // No prompt was needed, so the caller proceeds.
            return true;
        }
    }
    
    /**
     * Publishes the file-information request as a DataLoadCommandEvent; whichever listener is
     * registered for it acts on the path.
     */
    protected static void handleViewFileInfo(String p_FilePath) {
        Events.firePropertyChange(DataLoadCommandEvent.class, DataLoadCommandEvent.FILE_INFORMATION_CLICKED, p_FilePath);
    }
    
    /**
     * Imports the choice at the view's selection index from the list built by
     * getColorRampImportSelections. It copies a section's ramp for the globe sentinel, or reads
     * the indexed ramp from the file. After confirmation the ramp is initialized and shown.
     * Failures are logged and reported in the view.
     */
    protected static void handleViewImportColorRamp(
            IColorRampConfigView p_View,
            final ColorRamp p_ColorRamp,
            ImmutableList<Properties> p_ColorRampChoices,
            Function<ColorRamp, ColorRamp> p_ColorRampInitializer) {
        // The index must point into p_ColorRampChoices; it is used directly without a range check.
        Integer selectionIndex = p_View.getColorRampImportSelectionIndex();
        Properties props = p_ColorRampChoices.get(selectionIndex);
        String filePath = props.getRequiredCast(FILE_PATH_KEY);
        Integer index = props.getRequiredCast(INDEX_KEY);

        try {
            ColorRamp colorRamp = null;

            // The sentinel path means the index is a section id, not a position in a file.
            if (Objects.equal(filePath, GLOBE_SECTION_VALUE)) {
                // Takes the last data model in the section, as the selection list does, and
                // copies its ramp through ColorRampModel.of.
                IDataModel dataModel = null;
                for (IModel model : WorkbenchManager.getInstance().getModels(index)) {
                    if (model instanceof IDataModel) {
                        dataModel = IDataModel.class.cast(model);
                    }
                }
                if (null != dataModel) {
                    colorRamp = ColorRampModel.of(dataModel.getColorRamp());
                }
            } else {
                // Reopens the file and takes the ramp at the stored position, which matches the
                // order in which getColorRampImportSelections listed it.
                List<ColorRamp> colorRamps = ColorRampIO.open(filePath);
                colorRamp = ColorRampModel.of(colorRamps.get(index));
            }

            // The ramp is read before the prompt, so a read failure reports an error without
            // asking the user.
            if (false == handleViewClearColorRamp(p_View, p_ColorRamp)) {
                return;
            }

            // The caller's initializer may return a different ramp; the returned one is what the
            // view shows.
            colorRamp = p_ColorRampInitializer.apply(colorRamp);
            handleColorRampRangeList(p_View, colorRamp);
        } catch (Exception e) {
            String message = "Unable to import color ramp.";
            // Logs the path, ramp position and selection index, enough to find the entry that
            // failed.
            log.error(MoreObjects
                    .toStringHelper(message)
                    .add("file", filePath)
                    .add("index", index)
                    .add("selectionIndex", selectionIndex)
                    .toString(), e);
            // The exception message is appended so the user sees the cause.
            p_View.setErrorMessage(message + " Cause: " + e.getMessage());
        }
    }
    
    /**
     * Lets the user pick a ramp file and load one ramp from it. A file with several ramps triggers
     * a choice dialog and a file with one ramp is used directly. After confirmation the ramp is
     * copied, initialized and shown.
     */
    protected static void handleViewLoadColorRamp(
            IColorRampConfigView p_View,
            ColorRamp p_ColorRamp,
            final Function<ColorRamp, ColorRamp> p_ColorRampInitializer) {
        final int style = SWT.OPEN;
        final String title = "Choose Color Ramp File";
        // Limits the open dialog to the color-ramp file type.
        final String[] filterNames = { FileExtension.CR.getFilterName() };
        final String[] filterExtensions = { FileExtension.CR.getFilterExtension() };
        // Starts in the last used directory; an empty or null result means the prompt was
        // cancelled.
        final String path =
                p_View.showFilePrompt(title, style, filterNames, filterExtensions, AbstractPresenter.getLastFilterPath());
        // Ensure we have a non-empty name
        if (Strings.isNullOrEmpty(path)) {
            return; // No operation
        }

        // Stored before loading, so a failed load still moves the next prompt to this directory.
        AbstractPresenter.setLastFilterPath(path);

        // See if we can load the color ramp
        ColorRamp colorRamp = null;
        try {
            // Attempt to open the color ramp list
            List<ColorRamp> colorRamps = ColorRampIO.open(path);

            // The choice dialog may return null when cancelled, which the check below treats as
            // "do nothing".
            if (colorRamps.size() > 1) {
                // If more than one color ramp is present in the list prompt the user for one
                colorRamp = p_View.showChoiceDialog(colorRamps.toArray(new ColorRamp[0]));
            } else if (colorRamps.size() == 1) {
                // If there is only one color ramp in the loaded list just use it
                colorRamp = colorRamps.get(0);
            } else {
                // An empty file leaves colorRamp null, so the method returns after this message.
                p_View.setErrorMessage("No color ramps found.");
            }

            // Confirmation is asked only once a ramp is in hand; declining leaves the view
            // unchanged.
            if (colorRamp == null
                    || false == handleViewClearColorRamp(p_View, p_ColorRamp)) {
                return;
            }

            // Working on a copy keeps the ramp object from the file separate from what the
            // initializer changes.
            colorRamp = ColorRampModel.of(colorRamp);
            colorRamp = p_ColorRampInitializer.apply(colorRamp);
            handleColorRampRangeList(p_View, colorRamp);
        } catch (Exception e) {
            // A read or parse failure is logged with the path and shown to the user.
            log.error(MoreObjects
                    .toStringHelper("Unable to open color ramp file.")
                    .add("file", path)
                    .toString(), e);
            p_View.setErrorMessage("Unable to open color ramp file: " + e.getMessage());
        }
    }
    
    /**
     * Opens the preset dialog and, when OK is clicked, turns its palette, class count and optional
     * bounds into a range. That range goes to p_ColorRampMinMaxInitializer, and then
     * updatePresetColorRamp builds and shows the preset ramp. Cancel only closes the dialog.
     */
    protected static void handleViewPresetColorRamp(
            final IColorRampConfigView p_View,
            final ColorRamp p_ColorRamp,
            final Function<ColorRamp, ColorRamp> p_ColorRampInitializer,
            final Callable<MAMath.MinMax> p_CurrentMinMax,
            final Consumer<Range<Double>> p_ColorRampMinMaxInitializer,
            final Consumer<Runnable> p_MinMaxCalculator) {

        // Create the preset dialog
        final IColorRampPresetDialog presetDialog = new ColorRampPresetDialog();

        // Listen for dialog events
        final PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
            // Receives every property change from the dialog; the checks below limit which ones
            // act.
            @Override
            public void propertyChange(PropertyChangeEvent p_Event) {
                Object s = p_Event.getSource();
                // Only events whose source is the dialog itself or the DataLoaderViewEvent class
                // are handled.
                if (s.equals(presetDialog) //
                        || s.equals(DataLoaderViewEvent.class)) {
                    DataLoaderViewEvent event = null;
                    // valueOf throws for names outside the enum; those are logged in debug mode
                    // and ignored.
                    try {
                        event = DataLoaderViewEvent.valueOf(p_Event.getPropertyName());
                    } catch (IllegalArgumentException e) {
                        if (Debug.debug()) {
                            log.debug(String.format("%s is not a handled property.",
                                    p_Event.getPropertyName()));
                        }
                    }

                    // Unrecognized property names end here without effect.
                    if (event == null) {
                        return;
                    }

                    // Only OK and Cancel act; any other enum value is logged as a warning.
                    switch (event) {
                        case OK_CLICKED:
                            final Palette palette = presetDialog.getPalette();
                            final Integer numColorClasses = presetDialog.getNumberOfColorClasses();
                            final Optional<Double> minOpt = presetDialog.getColorRampRangeMin();
                            final Optional<Double> maxOpt = presetDialog.getColorRampRangeMax();
                            Range<Double> colorRampRange;
                            // Bounds given in reverse are swapped, e.g. min 10 and max 2 give the
                            // closed range [2, 10].
                            if (minOpt.isPresent() && maxOpt.isPresent()) {
                                // With one bound missing, the range is open on that side and
                                // updatePresetColorRamp fills it from the data's min or max.
                                Double min = Math.min(minOpt.get(), maxOpt.get());
                                Double max = Math.max(minOpt.get(), maxOpt.get());
                                colorRampRange = Range.closed(min, max);
                            } else if (minOpt.isPresent()) {
                                colorRampRange = Range.atLeast(minOpt.get());
                            } else if (maxOpt.isPresent()) {
                                colorRampRange = Range.atMost(maxOpt.get());
                            } else {
                                colorRampRange = Range.all();
                            }
                            // The caller sees the chosen range before the dialog closes and before
                            // the ramp is built.
                            p_ColorRampMinMaxInitializer.accept(colorRampRange);

                            // Close the preset dialog
                            presetDialog.close();

                            // Update the color ramp
                            updatePresetColorRamp(
                                    p_View,
                                    p_ColorRamp,
                                    palette,
                                    numColorClasses,
                                    colorRampRange,
                                    p_ColorRampInitializer,
                                    p_CurrentMinMax,
                                    p_MinMaxCalculator);
                            break;
                        // Nothing is changed on the ramp or the view.
                        case CANCEL_CLICKED:
                            // Only need to close the dialog
                            presetDialog.close();
                            break;
                        // Other events are only logged.
                        default:
                            log.warn(String.format("Unhandled event type: %s", event));
                    }
                }
            }
        };

        // Open the preset dialog
        presetDialog.open();
        // The listener is attached right after open; events are handled only once it is attached.
        presetDialog.addPropertyChangeListener(propertyChangeListener);

        // Update the boxes
        updatePaletteOptions(presetDialog);
        // Class counts from 1 to 128; the starting value comes from the preset-colors preference.
        presetDialog.setNumberOfColorClassesRange(1, 128);
        presetDialog
                .setNumberOfColorClasses(Pref.COLOR_RAMP_PRESET_COLORS.getInteger());
    }
    
    /**
     * Writes the ramp to an XML file the user picks. The ramp is renamed to the file's base name,
     * and the selected variable is passed to ColorRampXML as a hint when there is one. Success and
     * failure are both reported in the view.
     */
    protected static void handleViewSaveColorRamp(
            IEverVIEWView p_View,
            Optional<String> p_SelectedVariable,
            ColorRamp p_ColorRamp) {
        final int style = SWT.SAVE;
        final String title = "Choose Color Ramp File";
        final String[] filterNames = { FileExtension.CR.getFilterName() };
        final String[] filterExtensions = { FileExtension.CR.getFilterExtension() };
        final String path =
                p_View.showFilePrompt(title, style, filterNames, filterExtensions, AbstractPresenter.getLastFilterPath());
        if (Strings.isNullOrEmpty(path)) {
            return; // No operation
        }

        AbstractPresenter.setLastFilterPath(path);
        try {
            // A null document fails immediately with a NullPointerException that the catch below
            // reports.
            final Document document =
                    Preconditions.checkNotNull(XMLUtil.newDocument(), "Couldn't create XML document.");
            // Splits at the last dot only, e.g. "/x/warm.v2.xml" names the ramp "warm.v2".
            final String colorRampName = new File(path).getName().split("\\.(?=[^\\.]+$)")[0];
            // The rename is made on the caller's ramp and stays even if writing fails afterwards.
            p_ColorRamp.setName(colorRampName);
            // The variable hint is optional; with no selected variable, null properties are
            // passed.
            Properties properties =
                    p_SelectedVariable.isPresent() ? new Properties(ColorRampXML.Hint.VARIABLE_NAME, p_SelectedVariable.get()) : null;
            // The ramp element becomes the document's root.
            final Element colorRampElem = new ColorRampXML().of(document, p_ColorRamp, properties);
            document.appendChild(colorRampElem);
            // Write the file to the disk
            Preconditions.checkState(XMLUtil.saveXMLDocument(path, document),
                    "An error occurred while saving the XML file!");
            // Reached only after saveXMLDocument returned true.
            p_View.setInfoMessage("Color Ramp saved successfully.");
        } catch (Exception e) {
            // A false from saveXMLDocument throws IllegalStateException, which lands here along
            // with any other failure.
            log.error(MoreObjects
                    .toStringHelper("Error saving color ramp to file.")
                    .add("file", path)
                    .toString(), e);
            p_View.setErrorMessage("Error saving file " + path + ": " + e.getMessage());
        }
    }

    /**
     * True when either side is open, e.g. Range.all() and Range.atLeast(0.0) are unbounded while
     * Range.closed(1.0, 2.0) is not.
     */
    public static boolean isUnbounded(Range<?> p_Range) {
        return !p_Range.hasLowerBound() || !p_Range.hasUpperBound();
    }
    
    /**
     * Offers all preset palettes with the first one selected.
     */
    protected static void updatePaletteOptions(IColorRampPaletteEditor p_View) {
        ImmutableSet<Palette> presetPalettes = Palettes.getPresetPalettes();
        // getPresetPalettes is an ImmutableSet, which keeps its order, so the default is the same
        // each time.
        Palette selectedPalette = presetPalettes.iterator().next();
        p_View.setPalettes(presetPalettes, selectedPalette);
    }

    /**
     * Builds and shows a preset ramp from a palette, a class count and a range. Open sides of the
     * range come from the data's current min and max. When the range is open and no min/max is
     * known yet, the work goes to p_MinMaxCalculator instead of running now.
     */
    private static void updatePresetColorRamp(
            final IColorRampConfigView p_View,
            final ColorRamp p_ColorRamp,
            final Palette p_Palette,
            final Integer p_NumColorClasses,
            final Range<Double> p_ColorRampRange,
            final Function<ColorRamp, ColorRamp> p_ColorRampInitializer,
            final Callable<MAMath.MinMax> p_CurrentMinMax,
            final Consumer<Runnable> p_MinMaxCalculator) {
        // A one-element array so the anonymous Runnable can store a new value in a variable it
        // captures, which Java requires to be effectively final.
        final MAMath.MinMax[] currentMinMax = new MAMath.MinMax[1];
        // A failure leaves the slot null, which below makes an unbounded range wait for the
        // calculator.
        try {
            currentMinMax[0] = p_CurrentMinMax.call();
        } catch (Exception e) {
            // Leave as null
        }

        // Works out the bounds and palette, then builds the ramp in a background job; it may run
        // now or later through p_MinMaxCalculator.
        final Runnable updatePresetColorRampRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Read again so a min/max computed since the first attempt is used; a failure
                    // keeps the earlier value.
                    currentMinMax[0] = p_CurrentMinMax.call();
                } catch (Exception e) {
                    // Keep the previous value
                }

                // Given bounds win over the data, e.g. Range.atLeast(0.0) with data min/max of -3
                // and 40 gives min 0 and max 40.
                double min = p_ColorRampRange.hasLowerBound() ? p_ColorRampRange.lowerEndpoint() : currentMinMax[0].min;
                double max = p_ColorRampRange.hasUpperBound() ? p_ColorRampRange.upperEndpoint() : currentMinMax[0].max;
                final MAMath.MinMax minMax = new MAMath.MinMax(min, max);

                // Spreads the chosen palette's colors over the requested number of classes in a
                // palette named "Preset".
                final Palette palette = Palette.createPalette("Preset", p_Palette.getColors(), p_NumColorClasses);

                // Determine the presets 
                final Job rangePresetJob = new Job("Determining color ramp presets.") {
                    // Builds the preset over minMax, passes it through the initializer, and shows
                    // it with handleColorRampRangeList, which itself switches to the UI thread.
                    @Override
                    protected IStatus run(IProgressMonitor p_Monitor) {
                        // Update the progress monitor
                        Logging.beginTask(p_Monitor, "Determining color ramp presets...", IProgressMonitor.UNKNOWN);

                        // Compute the range
                        handleColorRampRangeList(
                                p_View,
                                p_ColorRampInitializer.apply(
                                        ColorRampModel.createPreset(
                                                palette,
                                                minMax.min,
                                                minMax.max)));

                        // Clears the job's name once the work is done.
                        setName("");
                        // Return the OK status
                        return Status.OK_STATUS;
                    }
                };
                // SHORT priority, as used for quick jobs.
                rangePresetJob.setPriority(Job.SHORT);
                rangePresetJob.schedule();
            }
        };

        // Check if the current color ramp will be cleared
        if (false == handleViewClearColorRamp(p_View, p_ColorRamp)) {
            // A declined confirmation leaves both the ramp and the view unchanged.
            return;
        }

        // Only an open range without a known min/max waits for p_MinMaxCalculator; otherwise the
        // runnable runs now on the calling thread.
        if (isUnbounded(p_ColorRampRange) == true
                && currentMinMax[0] == null) {
            // Compute min/max range
            p_MinMaxCalculator.accept(updatePresetColorRampRunnable);
        } else {
            // Already have min/max range
            updatePresetColorRampRunnable.run();
        }
    }
    
    /**
     * Private Constructor.
     */
    private DataLoaderPresenterUtil() {
        // Do nothing
    }
}
