/*
 * Abstract base holding an overlay image's width and height. Subclasses report which OverlayType
 * they are. The constructor is package-private, so only classes in this package can extend it.
 */
package gov.pelvovio.everview.dataviewer.util.layers;

/**
 * Configuration information for an image overlay, giving the image size and
 * the plotting algorithm used for the image.
 */
public abstract class OverlayConfig {
	private final Integer m_Height;
	private final Integer m_Width;

	OverlayConfig(Integer p_Width, Integer p_Height) {
		m_Width = p_Width;
		m_Height = p_Height;
	}

	public Integer getHeight() { return m_Height; }

	public abstract OverlayType getType();

	public Integer getWidth() { return m_Width; }
}
