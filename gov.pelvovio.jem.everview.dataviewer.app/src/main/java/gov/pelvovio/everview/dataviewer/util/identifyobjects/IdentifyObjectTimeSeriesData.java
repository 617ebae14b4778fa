/*
 * Holds what is needed to draw a time series chart of identify objects: one TimeSeries per map
 * entry, where the key is the value list and the map value is the series name, plus the title,
 * axis labels, date formatter and value range. The constructor checks its input, builds the series
 * and widens the range bounds to cover every value, then derives padding for the y range as a
 * percentage of that span. All state is fixed at construction, and the getters return the stored
 * objects themselves.
 */
package gov.pelvovio.everview.dataviewer.util.identifyobjects;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import gov.pelvovio.everview.internal.constants.ChartConstants;
import gov.pelvovio.everview.internal.preferences.Pref;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

import ucar.ma2.MAMath;

public class IdentifyObjectTimeSeriesData
{
	private final SimpleDateFormat m_DateFormatter;
	private final MAMath.MinMax m_RangeBounds;
	private final double m_RangeBuffer;
	private final double m_RangeBufferPercent;
	private final int m_SeriesStrokeSize;
	private final TimeSeriesCollection m_TimeSeriesCollection;
	private final List< Date > m_TimeStamps;
	private final String m_Title;
	private final String m_XLabel;
	private final String m_YLabel;

	public IdentifyObjectTimeSeriesData(
		final String p_Title,
		final String p_XLabel,
		final String p_YLabel,
		final Map< List< Number >, String > p_IdentifyObjectData,
		final List< Date > p_TimeStamps,
		final SimpleDateFormat p_DateFormatter,
		final MAMath.MinMax p_RangeBounds,
		final double p_RangeBufferPercent )
	{
		// An empty map is rejected, and every value list must hold exactly one value per time
		// stamp.
		Preconditions.checkArgument( !p_IdentifyObjectData.isEmpty(),
			"Provided set contains no series." );

		MAMath.MinMax rangeBounds = p_RangeBounds;
		for ( final Map.Entry< List< Number >, String > entry : p_IdentifyObjectData.entrySet() )
		{
			Preconditions.checkArgument( entry.getKey().size() == p_TimeStamps.size(),
				"The number of time series values for %s does not match the number of time stamps provided (%s vs. %s)",
				entry.getValue(), entry.getKey().size(), p_TimeStamps.size() );

			// When no bounds are given, they start at the first value of the first series and are
			// widened in the loop below.
			if ( rangeBounds == null )
			{
				rangeBounds = new MAMath.MinMax( entry.getKey().get( 0 ).doubleValue(),
					entry.getKey().get( 0 ).doubleValue() );
			}
		}

		this.m_Title = p_Title;
		this.m_XLabel = p_XLabel;
		this.m_YLabel = p_YLabel;
		this.m_TimeStamps = p_TimeStamps;
		this.m_DateFormatter =
			Preconditions.checkNotNull( p_DateFormatter, "Date formatter required." );

		// The stroke size preference is used only when it lies within the allowed range; otherwise
		// the preference's default applies.
		this.m_SeriesStrokeSize =
			ChartConstants.ID_CHART_SERIES_STROKE_SIZE_RANGE
				.contains( Pref.ID_CHART_SERIES_STROKE_SIZE.get().getInteger() )
					? Pref.ID_CHART_SERIES_STROKE_SIZE.get().getInteger()
					: Pref.ID_CHART_SERIES_STROKE_SIZE.get().getDefaultInteger();

		this.m_TimeSeriesCollection = new TimeSeriesCollection();

		for ( final Map.Entry< List< Number >, String > entry : p_IdentifyObjectData.entrySet() )
		{
			final TimeSeries timeSeries = new TimeSeries( entry.getValue() );

			for ( int timeIndex = 0; timeIndex < p_TimeStamps.size(); timeIndex++ )
			{
				// Each time stamp is wrapped as a Millisecond in UTC, so the series is not shifted
				// by the local time zone.
				final Millisecond timestamp =
					new Millisecond( p_TimeStamps.get( timeIndex ), TimeZone.getTimeZone( "UTC" ),
						Locale.getDefault() );

				final Number value = entry.getKey().get( timeIndex );

				timeSeries.add(
					timestamp,
					value );

				// The bounds object is updated in place, so a MinMax passed in by the caller is
				// widened as well.
				if ( value.doubleValue() < rangeBounds.min )
				{
					rangeBounds.min = value.doubleValue();
				}
				if ( value.doubleValue() > rangeBounds.max )
				{
					rangeBounds.max = value.doubleValue();
				}
			}

			this.m_TimeSeriesCollection.addSeries( timeSeries );
		}

		this.m_RangeBounds = rangeBounds;
		// Negative percentages are clamped to zero. For example, bounds of 2 to 12 with 10 percent
		// give a buffer of 0.1 × 10 = 1.0.
		this.m_RangeBufferPercent = Math.max( 0, p_RangeBufferPercent );
		this.m_RangeBuffer = ( this.m_RangeBufferPercent / 100 )
			* ( this.m_RangeBounds.max - this.m_RangeBounds.min );
	}

	public SimpleDateFormat getDateFormatter()
	{
		return this.m_DateFormatter;
	}

	public MAMath.MinMax getRangeBounds()
	{
		return this.m_RangeBounds;
	}

	public double getRangeBuffer()
	{
		return this.m_RangeBuffer;
	}

	public double getRangeBufferPercent()
	{
		return this.m_RangeBufferPercent;
	}

	public int getSeriesStrokeSize()
	{
		return this.m_SeriesStrokeSize;
	}

	public TimeSeriesCollection getTimeSeriesCollection()
	{
		return this.m_TimeSeriesCollection;
	}

	public List< Date > getTimeStamps()
	{
		return this.m_TimeStamps;
	}

	public String getTitle()
	{
		return this.m_Title;
	}

	public String getXLabel()
	{
		return this.m_XLabel;
	}

	public String getYLabel()
	{
		return this.m_YLabel;
	}

	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper( this )
			.add( "title", m_Title )
			.add( "xLabel", m_XLabel )
			.add( "yLabel", m_YLabel )
			.add( "timeStamps", m_TimeStamps )
			.add( "rangeBounds", m_RangeBounds )
			.add( "data", m_TimeSeriesCollection )
			.toString();
	}
}
