/*
 * Builds a 25-bin histogram over a data model's value range as a JFreeChart HistogramDataset,
 * either from raw values fed through addData or from precomputed per-bin counts in create. The
 * constructor lays out the bins, addData increments them, and finish publishes them. finish does
 * this by replacing the superclass's private series list, reached by reflection, with one series
 * map. Until finish runs, the chart sees no series.
 */
package gov.pelvovio.everview.dataviewer.util.charts;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.jem.internal.util.Logging;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.runtime.IProgressMonitor;
import org.jfree.data.statistics.HistogramBin;
import org.jfree.data.statistics.HistogramDataset;

import ucar.ma2.Array;
import ucar.ma2.MAMath;

public class HistogramDatasetExt
    extends HistogramDataset
    implements ITimeStepChartDataReceiver
{
    @SuppressWarnings("unused")
    private static final long serialVersionUID = -855536503920878653L;

    private static final String BIN_WIDTH = "bin width";
    private static final String BINS = "bins";
    private static final String KEY = "key";
    private static final String SIZE = "values.length";

    public static HistogramDatasetExt create(
        final IDataModel p_DataModel,
        final List<Integer> p_CacheValues,
        final IProgressMonitor p_Monitor)
        {
        // The 25 must match the bin count fixed in the constructor, since entry i becomes the
        // count of bin i.
        Preconditions.checkArgument(25 == p_CacheValues.size(),
            "Size mismatch between the number of cache value entries (%s) and the expected amount (%s)",
            p_CacheValues.size(), 25);

        Logging.beginTask(p_Monitor, "Categorizing values...", IProgressMonitor.UNKNOWN);

        HistogramDatasetExt dataset = new HistogramDatasetExt(p_DataModel);

        for (int binNum = 0; binNum < p_CacheValues.size(); ++binNum)
            {
            int count = p_CacheValues.get(binNum);
            HistogramBin bin = dataset.m_Bins.get(binNum);

            for (int i = 0; i < count; i++)
                {
                bin.incrementCount();
                }
            }

        dataset.finish();

        return dataset;
        }

    private final List<?> list; // the superclass's private series list, obtained by reflection
    private List<HistogramBin> m_Bins;
    private double m_BinWidth;
    private Comparable<?> m_FillValue;
    private double m_Max;
    private double m_Min;
    private int m_NumBins;
    private String m_SeriesName;
    private int m_Size;

    /**
     * Throws a RuntimeException if the superclass has no field named list, so every instance holds
     * the live list that internalUpdateSeries rewrites.
     */
    private HistogramDatasetExt()
        {
        try
            {
            Class<? extends HistogramDatasetExt> clazz = getClass();
            Class<?> superclass = clazz.getSuperclass();
            Field listField = superclass.getDeclaredField("list");
            listField.setAccessible(true);
            this.list = (List<?>) listField.get(this);
            } // try
        catch(Throwable t)
            {
            throw new RuntimeException("Unable to get histogram list member.", t);
            }
        }

    public HistogramDatasetExt(IDataModel p_DataModel)
        {
        this();

        m_FillValue = p_DataModel.getDataAccess().getFillValueNumber().doubleValue();

        Optional<MAMath.MinMax> dataRange = p_DataModel.getDataAccess().getDataRange();
        // The model must report a data range; an empty Optional makes get throw here. For example,
        // min 0 and max 100 give a width of (100 - 0) / 25 = 4.
        m_Min = dataRange.get().min;
        m_Max = dataRange.get().max;
        m_NumBins = 25;
        m_BinWidth = (m_Max - m_Min) / m_NumBins;
        m_SeriesName = p_DataModel.getDataAccess().getDateAsString(p_DataModel.getCurrentDateIndex());
        m_Bins = Lists.newArrayListWithCapacity(m_NumBins);

        m_Size = 1;

        // m_Size is the product of all data dimensions, that is the full grid cell count, not the
        // number of values actually binned.
        for (Integer dim : p_DataModel.getDataAccess().getDataDimensions().toMap().values())
            {
            m_Size *= dim;
            }

        double lower = m_Min;

        for (int binNum = 0; binNum < m_NumBins; ++binNum)
            {
            double upper;

            // The last bin's upper edge is set to m_Max exactly rather than computed, so rounding
            // in m_Min + 25 * width cannot leave it short of the range.
            if (binNum == m_NumBins - 1)
                {
                upper = m_Max;
                }
            else
                {
                upper = m_Min + (binNum + 1) * m_BinWidth;
                }

            HistogramBin bin = new HistogramBin(lower, upper);
            m_Bins.add(bin);

            lower = upper;
            }
        } // HistogramDatasetExt

    /* (non-Javadoc)
     * @see gov.pelvovio.everview.dataviewer.util.charts.ITimeStepChartDataReceiver#addData(ucar.ma2.Array)
     */
    @Override
    public void addData(Array p_Data)
        {
        for (Long index = 0L; index < p_Data.getSize(); ++index)
            {
            Double value = p_Data.getDouble(index.intValue());

            // NaN and values equal to the model's fill value are left out of every bin.
            if (!Double.isNaN(value) && !Objects.equal(value, m_FillValue))
                {
                // Values at or above m_Max go to the last bin. Below it, the index is
                // floor(fraction * 25), with values under m_Min clamped to bin 0. With a range of
                // 0..100, 10 gives fraction 0.1 and bin 2, -5 gives bin 0, and both 100 and 150
                // give bin 24.
                int binIndex = m_NumBins - 1;

                if (value < m_Max)
                    {
                    double fraction = (value - m_Min) / (m_Max - m_Min);

                    if (fraction < 0.0)
                        {
                        fraction = 0.0;
                        }

                    binIndex = (int)(fraction * m_NumBins);

                    if (binIndex >= m_NumBins)
                        {
                        binIndex = m_NumBins - 1;
                        }
                    }

                m_Bins.get(binIndex).incrementCount();
                }
            }
        }

    @Override
    public void finish()
        {
        internalUpdateSeries();
        }

    public List<HistogramBin> getBins()
        {
        // The list is an immutable copy, but it holds the same bin objects that addData keeps
        // incrementing.
        return ImmutableList.copyOf(m_Bins);
        }

    /**
     * @return The width of the bins in the histogram.
     */
    public double getBinWidth()
        {
        return m_BinWidth;
        }

    /**
     * @return The number of elements in the dataset.
     */
    public int getSize()
        {
        return m_Size;
        }

    private void internalUpdateSeries()
        {
        // These keys are the ones HistogramDataset reads from each series map. values.length
        // carries m_Size, which the superclass uses when scaling to relative frequency.
        Map<String, Object> map = Maps.newHashMap();
        map.put(KEY, m_SeriesName);
        map.put(BINS, m_Bins);
        map.put(SIZE, m_Size);
        map.put(BIN_WIDTH, new Double(m_BinWidth));

        // Clearing first keeps exactly one series however many times finish is called.
        list.clear();
        ((List)list).add(map);
        }
    }
