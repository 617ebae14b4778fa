/*
 * Wraps a ColorRamp built by ColorRamps and forwards every call to it, adding property-change
 * support on top. Instances come only from the static factories, since both constructors are
 * private. Calls that change the list of color items fire RANGE_LIST_CHANGED after forwarding,
 * while name and palette changes and all reads pass straight through without an event. Equality
 * and hashing defer to the wrapped ramp.
 */
package gov.pelvovio.everview.dataviewer.models.classes;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import gov.pelvovio.everview.dataviewer.eventproperty.ColorRampEvent;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamps;
import gov.pelvovio.jem.everview.dataviewer.colorramp.Palette;

import java.awt.Color;
import java.util.List;
import java.util.Optional;

/**
 * This is a jem color ramp that decorates PropertyChangeSupport instead of
 * implementing it.
 */
public class ColorRampModel extends AbstractEverVIEWModel implements ColorRamp
{

	public final static String IMPORT_DIRECTORY = "/data/color_ramps";

	private final ColorRamp m_CR;

	public static ColorRamp createPreset(
			Palette p_Palette,
			Number p_MinValue,
			Number p_MaxValue
	)
	{
		// Built with createPreset, while of(Palette, Number, Number) uses createAutomatic for the
		// same arguments.
		ColorRamp colorRamp = new ColorRampModel(
				ColorRamps.createPreset(p_Palette, p_MinValue, p_MaxValue));
		return colorRamp;
	}

	public static ColorRamp of()
	{
		return new ColorRampModel();
	}

	public static ColorRamp of(ColorRamp p_ColorRamp)
	{
		// A ColorRampModel is unwrapped first, so the copy is taken of its inner ramp and the
		// result wraps a plain ramp rather than another model.
		if(p_ColorRamp instanceof ColorRampModel)
		{
			ColorRampModel cast = (ColorRampModel)p_ColorRamp;
			ColorRamp colorRamp = new ColorRampModel(
					ColorRamps.createCopy(cast.m_CR));
			return colorRamp;
		}
		else
		{
			ColorRamp colorRamp = new ColorRampModel(
					ColorRamps.createCopy(p_ColorRamp));
			return colorRamp;
		}
	}

	public static ColorRamp of(ImmutableList<ColorItem> p_ColorItems)
	{
		// A null list fails here with NullPointerException before createCustom is reached.
		Preconditions.checkNotNull(p_ColorItems);
		ColorRamp colorRamp = new ColorRampModel(
				ColorRamps.createCustom(p_ColorItems));
		return colorRamp;
	}

	public static ColorRamp of(
			Palette p_Palette,
			Number p_MinValue,
			Number p_MaxValue
	)
	{
		ColorRamp colorRamp = new ColorRampModel(
				ColorRamps.createAutomatic(p_Palette, p_MinValue, p_MaxValue));
		return colorRamp;
	}

	/************************************************************************/

	private ColorRampModel()
	{
		// The no-argument factory wraps an empty ramp with no color items.
		m_CR = ColorRamps.createEmpty();
	}

	private ColorRampModel(ColorRamp p_ColorRamp)
	{
		m_CR = p_ColorRamp;
	}


	@Override
	public boolean addColorItem(ColorItem p_ColorItem)
	{

		try
		{
			return m_CR.addColorItem(p_ColorItem);
		}
		finally
		{
			// Runs in finally, so listeners are told of a change even when the wrapped add returns
			// false or throws.
			fireRangeListChanged();
		}
	}


	@Override
	public void clear()
	{
		m_CR.clear();
		fireRangeListChanged();
	}


	@Override
	public boolean equals(Object p_Obj)
	{
		if(this == p_Obj)
		{
			return true;
		}

		// Only another ColorRampModel can be equal; a plain ColorRamp with identical contents is
		// not.
		if(!(p_Obj instanceof ColorRampModel))
		{
			return false;
		}

		ColorRampModel item = (ColorRampModel)p_Obj;

		return Objects.equal(m_CR, item.m_CR);
	}


	private void fireRangeListChanged()
	{
		// Fires with the event name alone, so listeners must read the new items from the model.
		firePropertyChange(ColorRampEvent.RANGE_LIST_CHANGED);
	}


	@Override
	public Color getColorForValue(Number p_Value, Number p_FillValue)
	{
		return m_CR.getColorForValue(p_Value, p_FillValue);
	}


	@Override
	public Optional<ColorItem> getColorItemForValue(
			Number p_Value,
			Number p_FillValue
	)
	{
		return m_CR.getColorItemForValue(p_Value, p_FillValue);
	}

	@Override
	public List<ColorItem> getColorItems()
	{
		return m_CR.getColorItems();
	}

	@Override
	public List<ColorItem> getColorItems(boolean p_CloneList)
	{
		return m_CR.getColorItems(p_CloneList);
	}


	@Override
	public Color getFillColor()
	{
		return m_CR.getFillColor();
	}


	@Override
	public Color getInvalidColor()
	{
		return m_CR.getInvalidColor();
	}


	@Override
	public String getName()
	{
		return m_CR.getName();
	}


	@Override
	public Palette getPalette()
	{
		return m_CR.getPalette();
	}


	@Override
	public Range<Double> getRange()
	{
		return m_CR.getRange();
	}


	@Override
	public int hashCode()
	{
		// Delegates to the wrapped ramp, matching equals, which also compares only the wrapped
		// ramps.
		return m_CR.hashCode();
	}

	@Override
	public boolean isAutoColorRamp()
	{
		return m_CR.isAutoColorRamp();
	}

	@Override
	public Boolean isValid()
	{
		return m_CR.isValid();
	}


	@Override
	public void removeColorItem(ColorItem p_ColorItem)
	{
		m_CR.removeColorItem(p_ColorItem);
		fireRangeListChanged();
	}

	@Override
	public void removeColorItem(int p_Index)
	{
		m_CR.removeColorItem(p_Index);
		// Index-based removal fires the same event as removal by item.
		fireRangeListChanged();
	}


	@Override
	public void setName(String p_Name)
	{
		// A name change fires no event.
		m_CR.setName(p_Name);
	}


	@Override
	public void setPalette(Palette p_Palette) throws IllegalStateException
	{
		// A palette change fires no event; any IllegalStateException from the wrapped ramp passes
		// to the caller.
		m_CR.setPalette(p_Palette);
	}

	@Override
	public String toString()
	{
		return m_CR.toString();
	}


	@Override
	public void updateColorItem(int p_Index, Color p_NewColor)
	{
		m_CR.updateColorItem(p_Index, p_NewColor);
		// Changing one item's color counts as a range-list change and notifies listeners.
		fireRangeListChanged();
	}


	@Override
	public void validateModel() throws Exception
	{
		// Validation is forwarded unchanged, and any exception from the wrapped ramp reaches the
		// caller.
		m_CR.validateModel();
	}

}
