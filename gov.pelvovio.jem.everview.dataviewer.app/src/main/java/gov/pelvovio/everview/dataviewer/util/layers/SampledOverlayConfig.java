/*
 * A configuration of type SAMPLED that keeps, for each image pixel, an array of integer indices in
 * a table fixed at width by height. Callers fill it with set and read it with get.
 */
package gov.pelvovio.everview.dataviewer.util.layers;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ArrayTable;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.Range;
import com.google.common.collect.Table;

class SampledOverlayConfig extends OverlayConfig {
	private final Table<Integer, Integer, Integer []> m_ImageIndices;

	SampledOverlayConfig(Integer p_Width, Integer p_Height) {
		super(p_Width, p_Height);
		// The x keys are fixed at 0 to width-1 and the y keys at 0 to height-1, and every cell
		// starts null.
		m_ImageIndices = ArrayTable.create(
			ContiguousSet.create(Range.closedOpen(0, p_Width), DiscreteDomain.integers()),
			ContiguousSet.create(Range.closedOpen(0, p_Height), DiscreteDomain.integers())
		);
	}

	Integer [] get(Integer p_XIndex, Integer p_YIndex) {
		// Unset cells, and keys outside the table, yield a new empty array instead of null.
		return MoreObjects.firstNonNull(m_ImageIndices.get(p_XIndex, p_YIndex), new Integer [0]);
	}

	@Override
	public OverlayType getType() { return OverlayType.SAMPLED; }

	void set(Integer p_XIndex, Integer p_YIndex, Integer [] p_Value) {
		// The caller's array is stored as given, not copied.
		m_ImageIndices.put(p_XIndex, p_YIndex, p_Value);
	}
}
