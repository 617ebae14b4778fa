/*
 * Counts how many values fall into each class of a data model's color ramp and exposes the counts
 * as a JFreeChart pie dataset with matching slice colors. The counts live in m_PieSlices: each
 * ramp item starts at zero, and addData raises the counts or create sets them from a cache. finish
 * and rebuild turn them into named pie values and a name-to-color map, which setSectionPaints
 * copies onto a plot.
 */
package gov.pelvovio.everview.dataviewer.util.charts;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.internal.util.Logging;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

import ucar.ma2.Array;

public class PieChartDatasetExt
    extends DefaultPieDataset
    implements PieDataset, ITimeStepChartDataReceiver
{
    @SuppressWarnings("unused")
    private static final long serialVersionUID = -6990632050488084715L;

    private ColorRamp m_ColorRamp;
    private Number m_FillValue;
    /**
     * Insertion order follows the ramp, so getValues lines up with getColorItems as long as the
     * ramp's items stay the same.
     */
    private final Map<ColorItem, Integer> m_PieSlices = Maps.newLinkedHashMap();
    private final Map<String, Color> m_SectionPaints = Maps.newHashMap();

    public static PieChartDatasetExt create(
        IDataModel p_DataModel,
        List<Integer> p_CacheValues,
        IProgressMonitor p_Monitor)
        {
        List<ColorItem> colorItems = p_DataModel.getColorRamp().getColorItems();

        // There is one cached count per ramp item, matched by position: entry i is the count for
        // item i.
        Preconditions.checkArgument(colorItems.size() == p_CacheValues.size(),
            "Size mismatch between the number of cache value entries (%s) and the number of color items (%s)",
            p_CacheValues.size(), colorItems.size());

        Logging.beginTask(p_Monitor, "Categorizing values...", IProgressMonitor.UNKNOWN);

        PieChartDatasetExt dataset = new PieChartDatasetExt(p_DataModel);

        for (int colorItemNum = 0; colorItemNum < colorItems.size(); ++colorItemNum)
            {
            ColorItem colorItem = colorItems.get(colorItemNum);

            dataset.m_PieSlices.put(colorItem, p_CacheValues.get(colorItemNum));
            }

        dataset.finish();

        return dataset;
        }

    private PieChartDatasetExt()
        {
        // Intentionally empty
        }
    public PieChartDatasetExt(IDataModel p_DataModel)
        {
        this();

        m_FillValue = p_DataModel.getDataAccess().getFillValueNumber();
        m_ColorRamp = p_DataModel.getColorRamp();

        for (ColorItem colorItem : m_ColorRamp.getColorItems())
            {
            m_PieSlices.put(colorItem, 0);
            }
        } // PieChartDatasetExt

    /* (non-Javadoc)
     * @see gov.pelvovio.everview.dataviewer.util.charts.ITimeStepChartDataReceiver#addData(ucar.ma2.Array)
     */
    @Override
    public void addData(Array p_Data)
        {
        for (Long index = 0L; index < p_Data.getSize(); ++index)
            {
            ColorItem c = m_ColorRamp
                .getColorItemForValue(p_Data.getDouble(index.intValue()), m_FillValue)
                .orElse(null);

            // A value is not counted if it matches no item, or if its item carries the ramp's fill
            // or invalid color.
            if (null != c
                    && !c.getColor().equals(m_ColorRamp.getFillColor())
                    && !c.getColor().equals(m_ColorRamp.getInvalidColor()))
                {
                // c may also be an item the ramp gained after construction, whose count then
                // starts from zero.
                m_PieSlices.put(c, m_PieSlices.getOrDefault(c, 0) + 1);
                }
            }
        } // addData

    private void build()
        {
        for (ColorItem colorItem : m_ColorRamp.getColorItems())
            {
            // The displayed name depends on the current preference, so toggling it changes the pie
            // keys on the next rebuild. Two items with the same displayed name share one key, and
            // the later item's count and color win.
            String name = ColorItem.getDisplayedName(
                colorItem,
                Pref.SHOW_COLOR_RAMP_CLASS_NAMES.getBoolean());
            setValue(name, m_PieSlices.get(colorItem));
            m_SectionPaints.put(name, colorItem.getColor());
            }
        } // build

    @Override
    public void finish()
        {
        for (ColorItem colorItem : m_ColorRamp.getColorItems())
            {
            // Items the ramp gained after construction get a zero count, so build can read a count
            // for every item.
            if (!m_PieSlices.containsKey(colorItem))
                {
                m_PieSlices.put(colorItem, 0);
                }
            }

        build();
        } // finish

    public ImmutableList<ColorItem> getColorItems()
        {
        return ImmutableList.copyOf(m_ColorRamp.getColorItems());
        }

    public ImmutableList<Integer> getValues()
        {
        return ImmutableList.copyOf(m_PieSlices.values());
        }

    public void rebuild()
        {
        // Old keys and paints are cleared first so that changed names, for example after the
        // class-name preference flips, do not linger as extra slices.
        clear();
        m_SectionPaints.clear();
        build();
        }

    /**
     * Updates the section paints for a pie plot to reflect our section colors.
     * 
     * @param p_Plot the plot whose section paints are set
     */
    public void setSectionPaints(PiePlot p_Plot)
        {
        Preconditions.checkNotNull(p_Plot, "Null plot not permitted.");

        // The map is empty until finish or rebuild has run, so calling this earlier leaves the
        // plot's paints unchanged.
        for (Map.Entry<String, Color> entry : m_SectionPaints.entrySet())
            {
            p_Plot.setSectionPaint(entry.getKey(), entry.getValue());
            }
        } // setSectionPaints
    }
