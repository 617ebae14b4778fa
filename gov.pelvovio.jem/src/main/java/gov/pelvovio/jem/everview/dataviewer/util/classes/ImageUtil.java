package gov.pelvovio.jem.everview.dataviewer.util.classes;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import java.awt.image.BufferedImage;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Conversions between SWT and AWT images and screen captures of controls. The caller disposes
 * every Image returned.
 */
public final class ImageUtil {

	/**
	 * An SWT image of the same pixels, alpha included.
	 */
	public static Image convertToSWTImage(BufferedImage p_Image) {
		checkNotNull(p_Image, "argument cannot be null.");
		int width = p_Image.getWidth();
		int height = p_Image.getHeight();
		ImageData data = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0x00FF00, 0x0000FF));
		data.alphaData = new byte[width * height];
		for(int y = 0; y < height; y++) {
			for(int x = 0; x < width; x++) {
				int argb = p_Image.getRGB(x, y);
				data.setPixel(x, y, argb & 0xFFFFFF);
				data.alphaData[y * width + x] = (byte)(argb >>> 24);
			}
		}
		return new Image(Display.getDefault(), data);
	}

	/**
	 * A capture of what the control shows on screen, at its size.
	 *
	 * @throws IllegalArgumentException when the control has no area
	 */
	public static Image getImage(Control p_Control) {
		checkNotNull(p_Control, "argument cannot be null.");
		Point size = p_Control.getSize();
		checkArgument(size.x > 0 && size.y > 0, "Control has no area to capture.");

		Image image = new Image(p_Control.getDisplay(), size.x, size.y);
		GC gc = new GC(p_Control);
		try {
			gc.copyArea(image, 0, 0);
		} finally {
			gc.dispose();
		}
		return image;
	}

	/**
	 * The descriptor's image, scaled smoothly to the given size when asked to resize.
	 */
	public static Image getImage(ImageDescriptor p_Descriptor, boolean p_Resize, int p_Width, int p_Height) {
		checkNotNull(p_Descriptor, "argument cannot be null.");
		ImageData data = p_Descriptor.getImageData(100);
		checkArgument(data != null, "Image descriptor has no image: %s", p_Descriptor);
		if(!p_Resize || (data.width == p_Width && data.height == p_Height)) {
			return p_Descriptor.createImage();
		}
		checkArgument(p_Width > 0 && p_Height > 0, "Size must be positive.");

		Display display = Display.getDefault();
		// Drawing through a GC loses transparency, so an image with any is scaled as pixel data.
		if(data.alphaData != null || data.transparentPixel != -1 || data.alpha != -1) {
			return new Image(display, data.scaledTo(p_Width, p_Height));
		}

		Image source = p_Descriptor.createImage();
		Image scaled = new Image(display, p_Width, p_Height);
		GC gc = new GC(scaled);
		try {
			gc.setAntialias(SWT.ON);
			gc.setInterpolation(SWT.HIGH);
			gc.drawImage(source, 0, 0, data.width, data.height, 0, 0, p_Width, p_Height);
		} finally {
			gc.dispose();
			source.dispose();
		}
		return scaled;
	}

	private ImageUtil() {
	}
}
