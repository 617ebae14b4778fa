/*
 * Registers the table's base cell look in a NatTable config registry. It registers a text painter
 * wrapped in a line border, a default style, one background-only style per color item keyed by
 * that color's text, and the default display converter. The color items are held from construction
 * and read only when configureRegistry runs, so the list must not be null by then.
 */
package gov.pelvovio.everview.dataviewer.util.nattable;

import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;

import java.util.List;

import org.eclipse.nebula.widgets.nattable.config.AbstractRegistryConfiguration;
import org.eclipse.nebula.widgets.nattable.config.CellConfigAttributes;
import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.data.convert.DefaultDisplayConverter;
import org.eclipse.nebula.widgets.nattable.painter.cell.ICellPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.TextPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.decorator.LineBorderDecorator;
import org.eclipse.nebula.widgets.nattable.style.BorderStyle;
import org.eclipse.nebula.widgets.nattable.style.CellStyleAttributes;
import org.eclipse.nebula.widgets.nattable.style.DisplayMode;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;
import org.eclipse.nebula.widgets.nattable.style.Style;
import org.eclipse.nebula.widgets.nattable.style.VerticalAlignmentEnum;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.jfree.swt.SWTUtils;

/**
 * A configuration class that defines the basic styles.
 */
public class TableStyleConfiguration extends AbstractRegistryConfiguration {

    private final Color m_BgColor = GUIHelper.COLOR_WHITE;

    private final BorderStyle m_BorderStyle = null;

    /**
     * One painter instance is both registered and returned by getCellPainter, so callers share it.
     */
    private final ICellPainter m_CellPainter = new LineBorderDecorator(new TextPainter());

    private final List<ColorItem> m_ColorItems;

    private final Color m_FgColor = GUIHelper.COLOR_BLACK;

    private final Font m_Font = GUIHelper.DEFAULT_FONT;

    private final HorizontalAlignmentEnum m_HAlign = HorizontalAlignmentEnum.LEFT;

    private final VerticalAlignmentEnum m_VAlign = VerticalAlignmentEnum.MIDDLE;

    /**
     * Constructor initializes table styles
     */
    public TableStyleConfiguration(List<ColorItem> p_ColorItems) {
        m_ColorItems = p_ColorItems;
    }

    @Override
    public void configureRegistry(IConfigRegistry p_ConfigRegistry) {
        // Registered without a display mode or label, this entry and the default style below are
        // the fallback for every cell.
        p_ConfigRegistry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER, m_CellPainter);

        Style cellStyle = new Style();
        cellStyle.setAttributeValue(CellStyleAttributes.BACKGROUND_COLOR, m_BgColor);
        cellStyle.setAttributeValue(CellStyleAttributes.FOREGROUND_COLOR, m_FgColor);
        cellStyle.setAttributeValue(CellStyleAttributes.FONT, m_Font);
        cellStyle.setAttributeValue(CellStyleAttributes.HORIZONTAL_ALIGNMENT, m_HAlign);
        cellStyle.setAttributeValue(CellStyleAttributes.VERTICAL_ALIGNMENT, m_VAlign);
        cellStyle.setAttributeValue(CellStyleAttributes.BORDER_STYLE, m_BorderStyle);
        p_ConfigRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE,
            cellStyle);

        /*
         * Register cell style associated with color items
         */
        for (ColorItem colorItem : m_ColorItems) {
            // Only the background is set, so cells carrying this label take font, alignment and
            // foreground from the unlabeled style above.
            Style cs = new Style();
            // SWTUtils converts the item's AWT color into an SWT color on the default display.
            cs.setAttributeValue(CellStyleAttributes.BACKGROUND_COLOR,
                SWTUtils.toSwtColor(Display.getDefault(), colorItem.getColor()));
            // The label is the color's toString text and applies only in NORMAL mode, so a cell
            // layer must attach that exact string as a label. An empty list leaves only the
            // defaults.
            p_ConfigRegistry.registerConfigAttribute(
                CellConfigAttributes.CELL_STYLE, cs, DisplayMode.NORMAL, colorItem
                    .getColor().toString());
        }

        p_ConfigRegistry.registerConfigAttribute(CellConfigAttributes.DISPLAY_CONVERTER,
            new DefaultDisplayConverter());
    }

    /**
     * @return Cell painter
     */
    public ICellPainter getCellPainter() {
        // Returns the same decorator registered as the CELL_PAINTER above.
        return m_CellPainter;
    }
}
