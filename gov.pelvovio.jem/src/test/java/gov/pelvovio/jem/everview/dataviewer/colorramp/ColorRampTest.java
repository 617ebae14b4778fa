/*
 * Checks ColorRamp behaviour: how a value maps to the colour of the item whose bounds hold it, and
 * when nothing is painted (above or below range, equal to the fill value, or NaN). It also checks
 * that overlapping items are refused and that items are kept in value order, how an automatic ramp
 * splits its range over a palette, and how a created palette blends between the given colours.
 */
package gov.pelvovio.jem.everview.dataviewer.colorramp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;

import java.awt.Color;

import org.junit.Test;

public class ColorRampTest {

	private static final Color LOW = new Color(0, 0, 255);
	private static final Color HIGH = new Color(255, 0, 0);

	/** [0, 10) low, [10, 20] high. */
	private static ColorRamp twoClasses() {
		// The items are given high first. The ordering test below shows the ramp keeps them sorted
		// by value anyway.
		return ColorRamps.createCustom(ImmutableList.of(
				new ColorItem("high", 10, true, 20, true, HIGH),
				new ColorItem("low", 0, true, 10, false, LOW)));
	}

	@Test
	public void valueTakesTheColorOfTheItemHoldingItAtAndBetweenBounds() {
		ColorRamp ramp = twoClasses();

		assertEquals(LOW, ramp.getColorForValue(0, null));
		assertEquals(LOW, ramp.getColorForValue(9.999, null));
		// A shared bound belongs to the item that includes it.
		assertEquals(HIGH, ramp.getColorForValue(10, null));
		assertEquals(HIGH, ramp.getColorForValue(20, null));
		// getColorItemForValue returns an Optional, which is empty when no item matches.
		assertEquals("low", ramp.getColorItemForValue(5, null).get().getName());
	}

	@Test
	public void fillOutsideAndNaNValuesAreNotPainted() {
		ColorRamp ramp = twoClasses();

		// 20.5 lies above the high item's closed top and -1 lies below the low item's bottom, so
		// neither falls in any item.
		assertEquals(ColorRampConstants.TRANSPARENT_COLOR, ramp.getColorForValue(20.5, null));
		assertEquals(ColorRampConstants.TRANSPARENT_COLOR, ramp.getColorForValue(-1, null));
		// The second argument is the fill value. A value equal to it is never painted, even though
		// 5 lies inside the low item.
		assertEquals(ColorRampConstants.TRANSPARENT_COLOR, ramp.getColorForValue(5, 5));
		assertEquals(ColorRampConstants.TRANSPARENT_COLOR, ramp.getColorForValue(Double.NaN, null));
		assertFalse(ramp.getColorItemForValue(5, 5).isPresent());
	}

	@Test
	public void overlappingItemIsRefusedAndItemsStayInValueOrder() {
		ColorRamp ramp = twoClasses();

		// [19, 30] shares 19 to 20 with the high item [10, 20], so it is refused and addColorItem
		// returns false.
		assertFalse(ramp.addColorItem(new ColorItem("", 19, true, 30, true, Color.GREEN)));
		// (20, 30] leaves out 20, which the high item holds, so the two share no value and the new
		// item is accepted.
		assertTrue(ramp.addColorItem(new ColorItem("", 20, false, 30, true, Color.GREEN)));
		// The new item starts at 20, above the others, so it sorts to the end.
		assertEquals(ImmutableList.of("low", "high", ""),
				ImmutableList.of(ramp.getColorItems().get(0).getName(), ramp.getColorItems().get(1).getName(),
						ramp.getColorItems().get(2).getName()));
		assertEquals(Color.GREEN, ramp.getColorForValue(25, null));
	}

	@Test
	public void automaticRampSpreadsThePaletteOverTheRange() {
		Palette palette = new Palette("four", new Color[] {Color.BLUE, Color.GREEN, Color.YELLOW, Color.RED});
		// A range of 0 to 100 spread over four colours gives items 25 wide: blue [0, 25), green
		// from 25, yellow up to just under 75, and red reaching 100 inclusive.
		ColorRamp ramp = ColorRamps.createAutomatic(palette, 0, 100);

		assertTrue(ramp.isAutoColorRamp());
		assertEquals(4, ramp.getColorItems().size());
		assertEquals(Color.BLUE, ramp.getColorForValue(0, null));
		assertEquals(Color.BLUE, ramp.getColorForValue(24.9, null));
		assertEquals(Color.GREEN, ramp.getColorForValue(25, null));
		assertEquals(Color.YELLOW, ramp.getColorForValue(74.9, null));
		assertEquals(Color.RED, ramp.getColorForValue(100, null));
		assertEquals(0.0, ramp.getRange().lowerEndpoint(), 0);
		assertEquals(100.0, ramp.getRange().upperEndpoint(), 0);
	}

	@Test
	public void createdPaletteBlendsBetweenGivenColors() {
		// Three colours are made from two. The middle one lies halfway between 0 and 255, which is
		// 127.5 and comes out as 128.
		Palette palette = Palette.createPalette("grey", new Color[] {Color.BLACK, Color.WHITE}, 3);

		assertEquals(Color.BLACK, palette.getColors()[0]);
		assertEquals(new Color(128, 128, 128), palette.getColors()[1]);
		assertEquals(Color.WHITE, palette.getColors()[2]);
	}
}
