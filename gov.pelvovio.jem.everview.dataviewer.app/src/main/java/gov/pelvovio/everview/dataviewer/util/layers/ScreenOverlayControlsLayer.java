/*
 * Draws a small row of on-screen buttons that step through a group of legend layers, keeping one
 * shown at a time, and lets the user hide or show that one. Callers register one data legend and
 * any number of supporting legends; every change ends in updateState, which enables only
 * m_CurrentLayer among them and enables this layer whenever any legend exists. The buttons are
 * built on the first render and repositioned when the viewport changes. Clicks reach
 * handleLayerSelected through the select listener registered on the window, which either steps
 * m_CurrentLayer with getNextLayer or toggles its visibility.
 */
package gov.pelvovio.everview.dataviewer.util.layers;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.nasa.worldwind.WorldWindow;
import gov.nasa.worldwind.avlist.AVKey;
import gov.nasa.worldwind.avlist.AVList;
import gov.nasa.worldwind.event.SelectEvent;
import gov.nasa.worldwind.event.SelectListener;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.RenderableLayer;
import gov.nasa.worldwind.render.AnnotationAttributes;
import gov.nasa.worldwind.render.DrawContext;
import gov.nasa.worldwind.render.Renderable;
import gov.nasa.worldwind.render.ScreenAnnotation;
import gov.nasa.worldwind.view.orbit.OrbitView;
import gov.pelvovio.jem.everview.dataviewer.util.classes.LayerType;
import gov.pelvovio.jem.internal.io.FileUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This specialized {@link Layer} allows for selecting, enabling, and disabling of other
 * {@link Layer} implementations sequentially.
 * 
 *
 */
public class ScreenOverlayControlsLayer extends RenderableLayer implements ILegendsGroupLayer
{
	/** Direction code for stepping to the previous layer. */
	private static final int DIRECTION_PREVIOUS = 16384;

	/** Direction code for stepping to the next layer. */
	private static final int DIRECTION_NEXT = 131072;

	private static final String IMAGE_MINUS;

	private static final String IMAGE_NEXT;

	private static final String IMAGE_PLUS;

	private static final String IMAGE_PREV;

	private static Logger log = Logger.getLogger(ScreenOverlayControlsLayer.class);
	/**
	 * Icon paths are resolved once, when the class loads, against the install location;
	 * getImageSource maps each control to one of them.
	 */
	static
	{
		IMAGE_PLUS = FileUtil.getInstallFilePath("icons/16-checkedplus.png");
		IMAGE_MINUS = FileUtil.getInstallFilePath("icons/16-uncheckedminus.png");
		IMAGE_NEXT = FileUtil.getInstallFilePath("icons/16-right.png");
		IMAGE_PREV = FileUtil.getInstallFilePath("icons/16-left.png");
	}

	private final int m_BorderWidth;
	/**
	 * Unscaled button edge in pixels; initialize uses it for the annotation size and
	 * updatePositions uses it for spacing.
	 */
	private final int m_ButtonSize;

	private ScreenAnnotation m_ControlMaximize;
	private ScreenAnnotation m_ControlMinimize;

	private ScreenAnnotation m_ControlNext;
	private ScreenAnnotation m_ControlPrevious;

	/**
	 * The control that highlight last raised to full image opacity, or null when none is
	 * highlighted.
	 */
	private ScreenAnnotation m_CurrentControl;
	/**
	 * The one legend that updateState leaves enabled; null until a legend is added.
	 */
	private Layer m_CurrentLayer;
	/**
	 * Using {@link #m_DataLegendLayer} there should only be one Data Layer being displayed at any
	 * one time.
	 */
	private Layer m_DataLegendLayer;

	private boolean m_Initialized;
	/**
	 * True while the plus control is drawn and the current legend is hidden; false while the minus
	 * control is drawn and the legend is visible.
	 */
	private boolean m_IsMaximizeShown;

	/**
	 * Both location vectors are set to null by the constructor, so computeLocation anchors the
	 * controls at the border corner.
	 */
	private final Vec4 m_LocationCenter;

	private final Vec4 m_LocationOffset;

	/**
	 * Viewport of the last layout; doRender compares the live viewport with it to decide when to
	 * reposition. It stays null until initialize runs.
	 */
	private Rectangle m_ReferenceViewport;
	private final double m_Scale;
	private final SelectListener m_ScreenOverlayControlsSelectLfistener;
	/**
	 * Using {@link #m_SupportingLegendLayers} a set of supporting {@link Layer} X number of
	 * supporting Layers can exist at any instance of time.
	 */
	private final List<Layer> m_SupportingLegendLayers;
	private final WorldWindow m_WorldWindow;

	/** Initialize a new instance */
	public ScreenOverlayControlsLayer(WorldWindow worldWindow)
	{
		Preconditions.checkNotNull(worldWindow, "WorldWindow should not be null.");

		m_WorldWindow = worldWindow;
		m_ScreenOverlayControlsSelectLfistener = new SelectListener()
		{

			@Override
			public void selected(SelectEvent event)
			{
				handleLayerSelected(event);
			}

		};

		// Every pick in the window reaches handleLayerSelected, which then filters out objects
		// that do not belong to this layer.
		m_WorldWindow.addSelectListener(m_ScreenOverlayControlsSelectLfistener);

		// The layer stays hidden until a legend is added and updateState enables it.
		setEnabled(false);

		m_BorderWidth = 0;
		m_ButtonSize = 16;

		m_Initialized = false;
		m_IsMaximizeShown = false;

		m_LocationCenter = null;
		m_LocationOffset = null;

		m_Scale = 1.0d;

		m_DataLegendLayer = null;
		m_CurrentLayer = null;

		m_SupportingLegendLayers = Lists.newArrayList();

	}

	/**
	 * Disables the given layer, enables its neighbour in the given direction and returns that
	 * neighbour; a null layer changes nothing and yields empty. With one legend the neighbour is
	 * the layer itself, so it is disabled and then enabled again.
	 */
	private Optional<Layer> activateNextLayer(Layer layer, int direction)
	{
		if (layer != null)
		{
			layer.setEnabled(false);
			Layer next = getNextLayer(layer, direction).orElse(null);
			if (next != null)
			{
				next.setEnabled(true);
			}

			return Optional.ofNullable(next);
		}

		return Optional.empty();

	}

	@Override
	public void addSupportingLegendLayer(Layer layer)
	{
		Preconditions.checkNotNull(layer, "Layer cannot be null.");

		internalAdd(LayerType.SUPPORTING, layer);
	}

	/**
	 * Gives the top-left corner of the controls: centred on m_LocationCenter when set, otherwise
	 * at the border width from the origin, then shifted by m_LocationOffset when set. With border
	 * 0 and no center or offset this is (0, 0).
	 */
	private Point computeLocation(Rectangle viewport, Rectangle controls)
	{
		double x;
		double y;

		if (m_LocationCenter != null)
		{
			x = m_LocationCenter.x - controls.width / 2.0d;
			y = m_LocationCenter.y - controls.height / 2.0d;
		}
		else
		{
			x = 0d + m_BorderWidth;
			y = 0d + m_BorderWidth;
		}

		if (this.m_LocationOffset != null)
		{
			x += m_LocationOffset.x;
			y += m_LocationOffset.y;
		}

		return new Point((int) x, (int) y);
	}

	public void doRender(DrawContext dc)
	{
		// Setup waits for the first render because the button layout needs the draw context's
		// viewport.
		if (!m_Initialized)
		{
			initialize(dc);
		}

		// A resized window changes the viewport, so the buttons are placed again before drawing.
		if (!m_ReferenceViewport.equals(dc.getView().getViewport()))
		{
			updatePositions(dc);
		}

		// Only the subset from getRenderedControls is drawn, not every renderable held by the
		// layer.
		for (Renderable renderable : getRenderedControls())
		{
			// A failure in one control is logged and the remaining controls are still drawn.
			try
			{
				if (renderable != null)
				{
					renderable.render(dc);
				}
			}
			catch (Exception e)
			{
				String msg = new StringBuilder().append("Unable to render: ").append(renderable)
						.toString();
				log.error(msg, e);
			}
		}

	}

	/**
	 * Maps a control to its icon path by comparing it with each control field; any other object
	 * gives null.
	 */
	private String getImageSource(ScreenAnnotation control)
	{
		if (Objects.equal(control, m_ControlMaximize))
		{
			return ScreenOverlayControlsLayer.IMAGE_PLUS;
		}
		else if (Objects.equal(control, m_ControlMinimize))
		{
			return ScreenOverlayControlsLayer.IMAGE_MINUS;
		}
		else if (Objects.equal(control, m_ControlPrevious))
		{
			return ScreenOverlayControlsLayer.IMAGE_PREV;
		}
		else if (Objects.equal(control, m_ControlNext))
		{
			return ScreenOverlayControlsLayer.IMAGE_NEXT;
		}
		return null;
	}

	private int getLayerCount()
	{
		// The data legend counts as one layer, so one data legend plus two supporting ones gives
		// 3.
		return m_SupportingLegendLayers.size() + (m_DataLegendLayer != null ? 1 : 0);
	}

	/**
	 * Finds the neighbour of a layer in the cycle order: data legend first, then supporting
	 * legends in insertion order, wrapping at both ends. For [data, s1, s2], NEXT from s2 gives
	 * data and PREVIOUS from data gives s2. A layer missing from the list has index -1, so
	 * PREVIOUS yields the last layer and NEXT yields the first.
	 */
	private Optional<Layer> getNextLayer(Layer layer, int direction)
	{
		if (layer == null)
		{
			return Optional.empty();
		}

		if (direction != DIRECTION_PREVIOUS && direction != DIRECTION_NEXT)
		{
			return Optional.empty();
		}

		// A copy is built so that placing the data legend first leaves the stored list untouched.
		List<Layer> layers = Lists.newArrayList(m_SupportingLegendLayers);
		if (m_DataLegendLayer != null)
		{
			layers.add(0, m_DataLegendLayer);
		}

		int index = layers.indexOf(layer);

		if (direction == DIRECTION_PREVIOUS)
		{
			if (index > 0)
			{
				return Optional.of(layers.get(index - 1));
			}

			if (!layers.isEmpty())
			{
				return Optional.of(Iterables.getLast(layers));
			}

			return Optional.empty();
		}

		if (index < (layers.size() - 1))
		{
			return Optional.of(layers.get(index + 1));
		}

		if (!layers.isEmpty())
		{
			return Optional.of(layers.get(0));
		}

		return Optional.empty();
	}

	@Override
	public double getOpacity()
	{
		return super.getOpacity();
	}

	private Iterable<ScreenAnnotation> getRenderedControls()
	{
		// Exactly one of plus or minus is drawn, and the arrows appear only when there are at
		// least two legends to step through.
		Set<ScreenAnnotation> controls = Sets
				.newHashSet(m_IsMaximizeShown ? m_ControlMaximize : m_ControlMinimize);

		if (getLayerCount() > 1)
		{
			controls.add(m_ControlPrevious);
			controls.add(m_ControlNext);
		}

		return controls;
	}

	public double getScale()
	{
		return m_Scale;
	}

	private void handleLayerSelected(SelectEvent event)
	{
		if (!(m_WorldWindow.getView() instanceof OrbitView))
		{
			return;
		}

		// Any existing highlight is cleared first, so moving the pointer off a control drops its
		// highlight even when the event is later ignored.
		highlight(null);

		// Picks from other layers, or with nothing under the cursor, end here.
		if (event.getTopObject() == null
				|| event.getTopPickedObject().getParentLayer() != this
				|| !(event.getTopObject() instanceof AVList))
		{
			return;
		}

		AVList avList = (AVList) event.getTopObject();
		ScreenAnnotation selectedObject = (ScreenAnnotation) avList;

		if (event.getEventAction().equals(SelectEvent.ROLLOVER))
		{
			highlight(avList);
			m_WorldWindow.redraw();
		}
		else if (event.getEventAction().equals(SelectEvent.LEFT_PRESS))
		{
			if (Sets.newHashSet(m_ControlMinimize, m_ControlMaximize).contains(selectedObject))
			{
				// Flipping the flag swaps plus and minus, and the current legend is enabled
				// exactly when minus is shown.
				m_IsMaximizeShown = !m_IsMaximizeShown;

				if (m_CurrentLayer != null)
				{
					log.debug(new StringBuilder().append("Set enabled: ")
							.append(!m_IsMaximizeShown).toString());
					m_CurrentLayer.setEnabled(!m_IsMaximizeShown);
				}
			}
			else if (Sets.newHashSet(m_ControlPrevious, m_ControlNext).contains(selectedObject))
			{
				int direction = Objects.equal(selectedObject, m_ControlPrevious) ? DIRECTION_PREVIOUS
						: DIRECTION_NEXT;

				// The stepped-to layer becomes current; activateNextLayer has already disabled the
				// old one.
				m_CurrentLayer = activateNextLayer(m_CurrentLayer, direction).orElse(null);
				m_IsMaximizeShown = false;
			}

		}

		if (avList != null)
		{
			highlight(selectedObject);
			m_WorldWindow.redraw();
		}
	}

	/**
	 * Moves the full-opacity highlight to the given object; asking for the control that is already
	 * highlighted changes nothing.
	 */
	private void highlight(Object object)
	{
		if (Objects.equal(m_CurrentControl, object))
		{
			return;
		}

		if (m_CurrentControl != null)
		{
			m_CurrentControl.getAttributes().setImageOpacity(-1d);
			m_CurrentControl = null;
		}

		if (object != null && object instanceof ScreenAnnotation)
		{
			m_CurrentControl = (ScreenAnnotation) object;
			m_CurrentControl.getAttributes().setImageOpacity(1d);
		}

	}

	private void initialize(DrawContext dc)
	{
		// Guard so the controls are created and added to the layer only once.
		if (this.m_Initialized)
		{
			return;
		}

		// One style is built here for every button: fixed 16-pixel size, no insets, border or
		// corner, a transparent background and partly opaque icons.
		AnnotationAttributes buttonAttributes = new AnnotationAttributes();
		buttonAttributes.setAdjustWidthToText(AVKey.SIZE_FIXED);
		buttonAttributes.setInsets(new Insets(0, 0, 0, 0));
		buttonAttributes.setBorderWidth(0);
		buttonAttributes.setCornerRadius(0);
		buttonAttributes.setSize(new Dimension(m_ButtonSize, m_ButtonSize));
		buttonAttributes.setBackgroundColor(new Color(0, 0, 0, 0));
		buttonAttributes.setImageOpacity(0.7d);
		buttonAttributes.setScale(m_Scale);

		// The empty text and origin point are placeholders; updatePositions sets the real screen
		// points below.
		String initialLocation = "";
		Point origin = new Point(0, 0);

		m_ControlMaximize = new ScreenAnnotation(initialLocation, origin, buttonAttributes);
		m_ControlMinimize = new ScreenAnnotation(initialLocation, origin, buttonAttributes);
		m_ControlPrevious = new ScreenAnnotation(initialLocation, origin, buttonAttributes);
		m_ControlNext = new ScreenAnnotation(initialLocation, origin, buttonAttributes);

		for (ScreenAnnotation control : new ScreenAnnotation[] { m_ControlMaximize, m_ControlMinimize,
				m_ControlPrevious, m_ControlNext })
		{
			control.getAttributes().setImageSource(getImageSource(control));
			// addRenderable makes each control part of this layer, while doRender still chooses
			// which ones to draw.
			addRenderable(control);
		}

		updatePositions(dc);
		// The flag is set only after positions exist, because doRender reads m_ReferenceViewport
		// right after this call.
		m_Initialized = true;

	}

	private void internalAdd(LayerType type, Layer layer)
	{
		Preconditions.checkNotNull(type, "Layer type must be provided.");
		Preconditions.checkNotNull(layer, "Layer must be provided.");

		switch (type)
		{
		case DATA:
		{
			// A new data legend replaces the old one and becomes current; the old one is no longer
			// tracked, so updateState leaves it as it was.
			m_DataLegendLayer = layer;
			m_CurrentLayer = layer;
			break;
		}
		case SUPPORTING:
		{
			m_SupportingLegendLayers.add(layer);

			// A supporting legend becomes current only when it is the first legend of any kind.
			if (m_DataLegendLayer == null && m_SupportingLegendLayers.size() == 1)
			{
				m_CurrentLayer = layer;
			}

			break;
		}
		default:
			break;
		}

		// Re-applies the enabled flags so that only the new current legend is visible.
		updateState();
	}

	private void internalRemove(LayerType type, Layer layer)
	{
		switch (type)
		{
		case DATA:
		{
			// The neighbour is found before the field is cleared, while the data legend is still
			// in the cycle; for [data, s1, s2] the new current is s2.
			if (m_DataLegendLayer != null)
			{
				m_CurrentLayer = getNextLayer(m_DataLegendLayer, DIRECTION_PREVIOUS).orElse(null);
			}
			m_DataLegendLayer = null;
			break;
		}
		case SUPPORTING:
		{
			// The predecessor is taken before removal, because getNextLayer needs the layer still
			// in the list to find its index; removing s2 from [s1, s2] makes s1 current.
			m_CurrentLayer = getNextLayer(layer, DIRECTION_PREVIOUS).orElse(null);
			m_SupportingLegendLayers.remove(layer);
			break;
		}
		default:
			break;
		}

		updateState();
	}

	@Override
	public void removeSupportingLegendLayer(Layer layer)
	{
		Preconditions.checkNotNull(layer, "Layer cannot be null.");

		internalRemove(LayerType.SUPPORTING, layer);
	}

	@Override
	public void setDataLegendLayer(Optional<Layer> layer)
	{
		// A null or empty Optional removes the data legend.
		if (layer != null && layer.isPresent())
		{
			internalAdd(LayerType.DATA, layer.get());
		}
		else
		{
			internalRemove(LayerType.DATA, null);
		}
	}

	@Override
	public String toString()
	{
		return "Legend Controls";
	}

	private void updatePositions(DrawContext dc)
	{
		int buttonSize = this.m_ButtonSize;
		int previousButtonSize = this.m_ButtonSize;

		// Compound assignment converts the scaled product back to int, dropping any fraction.
		buttonSize *= m_Scale;
		previousButtonSize *= m_Scale;

		// The gap between buttons is half a scaled button; at scale 1 that is 8 pixels.
		int buttonsPadding = (int) (m_ButtonSize * m_Scale / 2d);

		final Rectangle controlsRectangle = new Rectangle(buttonSize, previousButtonSize);
		Point location = computeLocation(dc.getView().getViewport(), controlsRectangle);

		int x = location.x;
		// Worked layout at scale 1 with location (0, 0): y is 4, Previous sits at x 20, the
		// plus/minus pair at 44 and Next at 68.
		int y = (int) (location.y + m_ButtonSize * 0.25d);

		x = (int) (x + m_ButtonSize * 1.25d);

		m_ControlPrevious.setScreenPoint(new Point(x, y));
		x = x + m_ButtonSize + buttonsPadding;

		m_ControlMaximize.setScreenPoint(new Point(x, y));
		// Plus and minus share one spot because only one of them is drawn at a time.
		m_ControlMinimize.setScreenPoint(new Point(x, y));

		x = x + m_ButtonSize + buttonsPadding;

		m_ControlNext.setScreenPoint(new Point(x, y));

		m_ReferenceViewport = dc.getView().getViewport();
	}

	/**
	 * Enables this layer only when legends exist, resets the minus control as shown, and disables
	 * every registered legend except m_CurrentLayer.
	 */
	private void updateState()
	{
		boolean isEnabled = getLayerCount() > 0;

		this.setEnabled(isEnabled);
		// Any earlier hidden state from the plus/minus toggle is discarded, so after any change
		// the current legend is visible.
		m_IsMaximizeShown = !isEnabled;

		Set<Layer> layers = Sets.newHashSet(m_SupportingLegendLayers);

		if (m_DataLegendLayer != null)
		{
			layers.add(m_DataLegendLayer);
		}

		for (Layer layer : layers)
		{
			if (Objects.equal(m_CurrentLayer, layer))
			{
				layer.setEnabled(true);
			}
			else
			{
				layer.setEnabled(false);
			}
		}

	}
}
