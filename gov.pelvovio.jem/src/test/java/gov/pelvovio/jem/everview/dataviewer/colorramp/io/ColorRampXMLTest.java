/*
 * Round-trip tests for colour ramp XML. A custom ramp is saved to a file and read back through
 * ColorRampIO by name and items. An automatic ramp and its palette are written as separate
 * elements, parsed again without a file, and rebuilt through ColorRampIO.getColorRamp into the
 * same items.
 */
package gov.pelvovio.jem.everview.dataviewer.colorramp.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamps;
import gov.pelvovio.jem.everview.dataviewer.colorramp.Palette;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLUtil;

import java.awt.Color;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ColorRampXMLTest {

	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@Test
	public void savedRampFileOpensWithTheSameNameAndItems() throws Exception {
		// The two items share the bound 10.5, which is not a whole number, and the high colour has
		// alpha 128. So decimal bounds, bound inclusion and transparency must all survive the
		// file.
		ColorRamp ramp = ColorRamps.createCustom(ImmutableList.of(
				new ColorItem("low", 0, true, 10.5, false, new Color(0, 0, 255)),
				new ColorItem("high", 10.5, true, 20, true, new Color(255, 0, 0, 128))));
		ramp.setName("salinity");

		Document document = XMLUtil.newDocument();
		// The Properties carry a VARIABLE_NAME hint into the written element.
		document.appendChild(new ColorRampXML().of(document, ramp,
				new Properties(ColorRampXML.Hint.VARIABLE_NAME, "sal")));
		String path = new File(m_Folder.getRoot(), "salinity.xml").getPath();
		assertTrue(XMLUtil.saveXMLDocument(path, document));

		// checkType recognises the saved file as a colour ramp file before anything is read.
		assertTrue(ColorRampIO.checkType(path));
		assertEquals(ImmutableList.of("salinity"), ColorRampIO.getColorRampNames(path, null));
		ColorRamp read = ColorRampIO.open(path).get(0);
		assertEquals("salinity", read.getName());
		// The item lists are compared with equals, covering bounds, inclusion flags and colours.
		assertEquals(ramp.getColorItems(), read.getColorItems());
		assertFalse(read.isAutoColorRamp());
		// The low item leaves out 10.5, so the value falls to the high item, and the colour comes
		// back with its alpha 128.
		assertEquals(new Color(255, 0, 0, 128), read.getColorForValue(10.5, null));
	}

	@Test
	public void automaticRampIsRebuiltFromItsRangeAndPalette() throws Exception {
		Palette palette = new Palette("rb", new Color[] {Color.BLUE, Color.RED});
		ColorRamp ramp = ColorRamps.createAutomatic(palette, -5, 5);

		Document document = XMLUtil.newDocument();
		// An automatic ramp is stored with its range as a MIN_MAX hint, and its palette goes into
		// an element of its own.
		Element rampElement = new ColorRampXML().of(document, ramp,
				new Properties(ColorRampXML.Hint.MIN_MAX, ramp.getRange()));
		Element paletteElement = new PaletteXML().of(document, ramp.getPalette());

		ColorRampXML rampXML = new ColorRampXML().of(rampElement);
		assertTrue(rampXML.isAutoGen());
		// The bounds -5 and 5 come back as a closed range of doubles.
		assertEquals(Range.closed(-5.0, 5.0), rampXML.getMinMax().get());

		// The ramp is rebuilt from the stored range and palette rather than from stored items, yet
		// its items must equal the original's.
		ColorRamp read = ColorRampIO.getColorRamp(rampXML, new PaletteXML().of(paletteElement));
		assertTrue(read.isAutoColorRamp());
		assertEquals(palette, read.getPalette());
		assertEquals(ramp.getColorItems(), read.getColorItems());
	}
}
