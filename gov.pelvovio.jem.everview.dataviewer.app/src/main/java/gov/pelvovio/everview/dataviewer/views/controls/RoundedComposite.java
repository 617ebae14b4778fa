/*
 * Clips a composite to a rectangle with rounded corners of radius 10 and recomputes the clip shape
 * whenever the composite is resized. The shape is the union of two overlapping bands and four
 * corner circles, each built as a polygon. On GTK the composite is not clipped.
 */
package gov.pelvovio.everview.dataviewer.views.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class RoundedComposite extends Composite {

  private final Listener m_ResizeListener;

  /**
   * Approximates a circle around (p_OffsetX, p_OffsetY) with a polygon. For each integer x from
   * -radius to radius, y is the truncated square root of radius² - x², placed above and below the
   * centre. For radius 10 and x 6, y is 8.
   */
  private static int[] createCircleRegion(final int p_Radius,
      final int p_OffsetX, final int p_OffsetY) {
    int[] polygon = new int[8 * p_Radius + 4];
    // x^2 + y^2 = radius^2
    // y = sqrt(radius^2 - x^2)
    for (int i = 0; i < 2 * p_Radius + 1; i++) {
      final int x = i - p_Radius;
      final int y = (int) Math.sqrt(p_Radius * p_Radius - x * x);
      // Account for one half of the circle
      polygon[2 * i] = p_OffsetX + x;
      polygon[2 * i + 1] = p_OffsetY + y;
      // Account for the other half of the circle, in reverse order
      polygon[8 * p_Radius - 2 * i - 2] = p_OffsetX + x;
      polygon[8 * p_Radius - 2 * i - 1] = p_OffsetY - y;
    }
    return polygon;
  }

  private static Region defineRoundedRegion(final int p_Radius,
      final int p_Width, final int p_Height) {

    int radius = p_Radius;
    Region region = new Region();

    // Create polygon for the full-height vertical band
    int[] verticalBand = new int[8];
    // This band runs from x = radius to width - radius over the full height. Array slots left
    // unset stay 0 and form the top edge.
    verticalBand[0] = radius;
    verticalBand[2] = p_Width - radius;
    verticalBand[4] = p_Width - radius;
    verticalBand[5] = p_Height;
    verticalBand[6] = radius;
    verticalBand[7] = p_Height;
    region.add(verticalBand);

    // Create polygon for the full-width horizontal band
    int[] horizontalBand = new int[8];
    // This band runs across the full width from y = radius to height - radius. The corner squares
    // left out by both bands are filled by the circles.
    horizontalBand[1] = radius;
    horizontalBand[2] = p_Width;
    horizontalBand[3] = radius;
    horizontalBand[4] = p_Width;
    horizontalBand[5] = p_Height - radius;
    horizontalBand[7] = p_Height - radius;
    region.add(horizontalBand);

    // Create circles for the corners
    region.add(createCircleRegion(radius, p_Width - radius, radius));
    region.add(createCircleRegion(radius, p_Width - radius, p_Height
        - radius));
    region.add(createCircleRegion(radius, radius, radius));
    region.add(createCircleRegion(radius, radius, p_Height - radius));

    // Return the final region
    return region;
  }

  RoundedComposite(Composite parent, int style) {
    super(parent, style | SWT.NO_SCROLL);
    // The composite is clipped once for its initial size, and the resize listener keeps the clip
    // in step afterwards.
    this.updateRegion();
    m_ResizeListener = new Listener() {
      @Override
      public void handleEvent(Event e) {
        RoundedComposite.this.updateRegion();
      }
    };

    this.addListener(SWT.Resize, m_ResizeListener);
    this.addListener(SWT.Dispose, new Listener() {
      @Override
      public void handleEvent(Event e) {
        Region current = RoundedComposite.this.getRegion();
        if (current != null) {
          current.dispose();
        }
      }
    });
  }

  private void updateRegion() {
    // On GTK a composite with a region draws none of its children, so it stays unclipped there.
    if ("gtk".equals(SWT.getPlatform())) {
      return;
    }

    // Get the sizes
    int h = this.getSize().y;
    int w = this.getSize().x;
    int radius = 10;

    // Get the region of the rounded composite
    Region old = this.getRegion();
    Region r = defineRoundedRegion(radius, w, h);
    this.setRegion(r);
    if (old != null) {
      old.dispose();
    }
  }


}
