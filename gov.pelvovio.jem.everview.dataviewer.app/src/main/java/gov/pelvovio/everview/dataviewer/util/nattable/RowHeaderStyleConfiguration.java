/*
 * Registers how row-header cells are painted: a text painter plus one style with the widget
 * background and foreground colors, the default font, centered text and no border style. Both
 * settings are registered only for the NORMAL display mode of the ROW_HEADER region, like the
 * column header's own style configuration; the selected look comes from the selection style.
 */
package gov.pelvovio.everview.dataviewer.util.nattable;

import org.eclipse.nebula.widgets.nattable.config.AbstractRegistryConfiguration;
import org.eclipse.nebula.widgets.nattable.config.CellConfigAttributes;
import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.painter.cell.ICellPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.TextPainter;
import org.eclipse.nebula.widgets.nattable.style.CellStyleAttributes;
import org.eclipse.nebula.widgets.nattable.style.DisplayMode;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;
import org.eclipse.nebula.widgets.nattable.style.Style;
import org.eclipse.nebula.widgets.nattable.style.VerticalAlignmentEnum;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

class RowHeaderStyleConfiguration extends AbstractRegistryConfiguration {

   private final Color m_BgColor = GUIHelper.COLOR_WIDGET_BACKGROUND;
   private final ICellPainter m_CellPainter = new TextPainter();
   private final Color m_FgColor = GUIHelper.COLOR_WIDGET_FOREGROUND;
   private final Font m_Font = GUIHelper.DEFAULT_FONT;
   private final HorizontalAlignmentEnum m_HAlign = HorizontalAlignmentEnum.CENTER;
   private final VerticalAlignmentEnum m_VAlign = VerticalAlignmentEnum.MIDDLE;

   @Override
   public void configureRegistry(IConfigRegistry p_ConfigRegistry) {
      p_ConfigRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_PAINTER,
            m_CellPainter,
            DisplayMode.NORMAL,
            GridRegion.ROW_HEADER);

      Style cellStyle = new Style();
      cellStyle.setAttributeValue(CellStyleAttributes.BACKGROUND_COLOR, m_BgColor);
      cellStyle.setAttributeValue(CellStyleAttributes.FOREGROUND_COLOR, m_FgColor);
      cellStyle.setAttributeValue(CellStyleAttributes.HORIZONTAL_ALIGNMENT, m_HAlign);
      cellStyle.setAttributeValue(CellStyleAttributes.VERTICAL_ALIGNMENT, m_VAlign);
      cellStyle.setAttributeValue(CellStyleAttributes.BORDER_STYLE, null);
      cellStyle.setAttributeValue(CellStyleAttributes.FONT, m_Font);
      p_ConfigRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_STYLE,
            cellStyle,
            DisplayMode.NORMAL,
            GridRegion.ROW_HEADER);
   }

}
