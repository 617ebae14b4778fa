/*
 * Registers how selected cells look. Selected body cells take the platform's list selection
 * colors; the selection anchor keeps the selection colors and gets a dotted border; header cells of
 * selected rows and columns are shown in the widget shadow color with a bold font, and headers of
 * fully selected rows or columns in the list selection color. The colors are the display's system
 * colors, so the configuration is built on the UI thread.
 */
package gov.pelvovio.everview.dataviewer.util.nattable;

import org.eclipse.nebula.widgets.nattable.config.AbstractRegistryConfiguration;
import org.eclipse.nebula.widgets.nattable.config.CellConfigAttributes;
import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.style.BorderStyle;
import org.eclipse.nebula.widgets.nattable.style.CellStyleAttributes;
import org.eclipse.nebula.widgets.nattable.style.DisplayMode;
import org.eclipse.nebula.widgets.nattable.style.SelectionStyleLabels;
import org.eclipse.nebula.widgets.nattable.style.Style;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

class SelectionStyleConfiguration extends AbstractRegistryConfiguration {

   private final BorderStyle m_AnchorBorderStyle;
   private final Color m_FullySelectedHeaderBgColor;
   private final Color m_SelectedHeaderBgColor;
   private final Font m_SelectedHeaderFont;
   private final Color m_SelectionBgColor;
   private final Color m_SelectionFgColor;
   private final Font m_SelectionFont = GUIHelper.DEFAULT_FONT;

   /**
    * Reads the system colors of the current display, so it must run on the UI thread.
    */
   SelectionStyleConfiguration() {
      Display display = Display.getCurrent();
      m_SelectionBgColor = display.getSystemColor(SWT.COLOR_LIST_SELECTION);
      m_SelectionFgColor = display.getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT);
      m_SelectedHeaderBgColor = display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
      m_FullySelectedHeaderBgColor = m_SelectionBgColor;
      m_AnchorBorderStyle = new BorderStyle(1, display.getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW),
            BorderStyle.LineStyleEnum.DOTTED);

      FontData[] fontData = GUIHelper.DEFAULT_FONT.getFontData();
      m_SelectedHeaderFont = GUIHelper.getFont(new FontData(fontData[0].getName(),
            fontData[0].getHeight(), SWT.BOLD));
   }

   @Override
   public void configureRegistry(IConfigRegistry p_ConfigRegistry) {
      // Selected body cells.
      Style selectionStyle = new Style();
      selectionStyle.setAttributeValue(CellStyleAttributes.BACKGROUND_COLOR, m_SelectionBgColor);
      selectionStyle.setAttributeValue(CellStyleAttributes.FOREGROUND_COLOR, m_SelectionFgColor);
      selectionStyle.setAttributeValue(CellStyleAttributes.FONT, m_SelectionFont);
      p_ConfigRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_STYLE,
            selectionStyle,
            DisplayMode.SELECT);

      // The anchor cell, in both normal and selected mode.
      Style anchorStyle = new Style();
      anchorStyle.setAttributeValue(CellStyleAttributes.BORDER_STYLE, m_AnchorBorderStyle);
      p_ConfigRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_STYLE,
            anchorStyle,
            DisplayMode.NORMAL,
            SelectionStyleLabels.SELECTION_ANCHOR_STYLE);

      Style selectedAnchorStyle = new Style();
      selectedAnchorStyle.setAttributeValue(CellStyleAttributes.BACKGROUND_COLOR, m_SelectionBgColor);
      selectedAnchorStyle.setAttributeValue(CellStyleAttributes.FOREGROUND_COLOR, m_SelectionFgColor);
      selectedAnchorStyle.setAttributeValue(CellStyleAttributes.FONT, m_SelectionFont);
      selectedAnchorStyle.setAttributeValue(CellStyleAttributes.BORDER_STYLE, m_AnchorBorderStyle);
      p_ConfigRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_STYLE,
            selectedAnchorStyle,
            DisplayMode.SELECT,
            SelectionStyleLabels.SELECTION_ANCHOR_STYLE);

      // Headers of rows and columns that hold a selection.
      Style headerStyle = new Style();
      headerStyle.setAttributeValue(CellStyleAttributes.BACKGROUND_COLOR, m_SelectedHeaderBgColor);
      headerStyle.setAttributeValue(CellStyleAttributes.FOREGROUND_COLOR, GUIHelper.COLOR_WIDGET_FOREGROUND);
      headerStyle.setAttributeValue(CellStyleAttributes.FONT, m_SelectedHeaderFont);
      p_ConfigRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_STYLE,
            headerStyle,
            DisplayMode.SELECT,
            GridRegion.COLUMN_HEADER);
      p_ConfigRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_STYLE,
            headerStyle,
            DisplayMode.SELECT,
            GridRegion.CORNER);
      p_ConfigRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_STYLE,
            headerStyle,
            DisplayMode.SELECT,
            GridRegion.ROW_HEADER);

      // Headers of rows and columns that are selected as a whole.
      Style fullySelectedHeaderStyle = new Style();
      fullySelectedHeaderStyle.setAttributeValue(CellStyleAttributes.BACKGROUND_COLOR,
            m_FullySelectedHeaderBgColor);
      fullySelectedHeaderStyle.setAttributeValue(CellStyleAttributes.FOREGROUND_COLOR, m_SelectionFgColor);
      fullySelectedHeaderStyle.setAttributeValue(CellStyleAttributes.FONT, m_SelectedHeaderFont);
      p_ConfigRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_STYLE,
            fullySelectedHeaderStyle,
            DisplayMode.SELECT,
            SelectionStyleLabels.COLUMN_FULLY_SELECTED_STYLE);
      p_ConfigRegistry.registerConfigAttribute(
            CellConfigAttributes.CELL_STYLE,
            fullySelectedHeaderStyle,
            DisplayMode.SELECT,
            SelectionStyleLabels.ROW_FULLY_SELECTED_STYLE);
   }

}
