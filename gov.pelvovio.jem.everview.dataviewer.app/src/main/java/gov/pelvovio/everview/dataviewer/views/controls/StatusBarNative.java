/*
 * A two-cell SWT status bar that shows cursor or eye position, terrain elevation, eye altitude and
 * a network or retrieval indicator for a World Wind window. World Wind listener callbacks
 * (position moves, view property changes, per-frame rendering) store formatted text and raise a
 * changed flag under a shared lock. A 100 ms Swing timer hands that text to the SWT display
 * thread, which copies it into the labels. A daemon NetworkCheckThread shares two atomic flags
 * with the timer that decide the heartbeat text. setEventSource must be called before position or
 * rendering events arrive, and dispose stops the timer, unhooks both the event source and the
 * network-status listeners and disposes the composite.
 */
package gov.pelvovio.everview.dataviewer.views.controls;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import gov.nasa.worldwind.View;
import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.WorldWindow;
import gov.nasa.worldwind.awt.WorldWindowGLCanvas;
import gov.nasa.worldwind.event.PositionEvent;
import gov.nasa.worldwind.event.PositionListener;
import gov.nasa.worldwind.event.RenderingEvent;
import gov.nasa.worldwind.event.RenderingListener;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.util.Logging;
import gov.nasa.worldwind.util.NetworkCheckThread;
import gov.nasa.worldwind.util.NetworkStatus;
import gov.nasa.worldwind.util.WWMath;
import gov.nasa.worldwind.view.orbit.BasicOrbitView;
import gov.pelvovio.jem.everview.dataviewer.util.classes.WorldWindGeometry;
import gov.pelvovio.jem.internal.util.IDisposable;
import gov.pelvovio.jem.spatial.model.CRSTransformer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Timer;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.locationtech.jts.geom.Coordinate;

public class StatusBarNative extends Composite
		implements PositionListener, RenderingListener, PropertyChangeListener, IDisposable {

	public static final int HEIGHT = 20;

	private static Logger log = Logger.getLogger(StatusBarNative.class);
	private static final String UNIT_IMPERIAL = "gov.nasa.worldwind.StatusBar.Imperial";
	private static final String UNIT_METRIC = "gov.nasa.worldwind.StatusBar.Metric";
	private String m_AltitudeText;

	/**
	 * Lock object that guards m_CoordinateChanged, m_CoordinateText and m_AltitudeText between the
	 * World Wind callbacks and the display-thread runnable.
	 */
	private final String m_ClassName = getClass().getName();
	/**
	 * Set by every position or frame update and cleared by the display runnable, so a label is
	 * rewritten only after new text has arrived.
	 */
	private boolean m_CoordinateChanged = false;
	private final Label m_CoordinateDisplayLabel;
	private String m_CoordinateText = "";

	private transient CRSTransformer m_CRSTransformer;
	private final String m_ElevationUnit = UNIT_METRIC;

	private boolean m_HeartbeatChanged = false;

	private final Label m_HeartBeatLabel;
	private String m_HeartbeatText = "";
	private transient PropertyChangeListener m_HostAvailableListener;
	private transient PropertyChangeListener m_HostUnavailableListener;
	/**
	 * Both flags are handed to the NetworkCheckThread in startNetCheckThread and are read by the
	 * timer on every tick.
	 */
	private final AtomicBoolean m_IsNetworkAvailable = new AtomicBoolean(true);
	private final AtomicBoolean m_ShowNetworkStatus = new AtomicBoolean(true);
	/** Refreshes the labels every 100 ms until dispose stops it. */
	private final Timer m_UpdateTimer;

	/** The World Window that fires position events monitored by this StatusBar. */
	private transient WorldWindowGLCanvas m_WorldWindowGLCanvas;
	/**
	 * View of the current event source; getPositionDescription falls back to its eye position when
	 * an event carries no position.
	 */
	private transient View m_WorldWindView;

	public StatusBarNative(Composite p_Parent, int p_Style) {
		super(p_Parent, p_Style);

		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		setLayout(layout);

		m_CoordinateDisplayLabel = new Label(this, SWT.NONE);
		m_CoordinateDisplayLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// A run of spaces lets the grid layout reserve width for the coordinate text before the
		// first update replaces it.
		m_CoordinateDisplayLabel.setText("                                                ");

		m_HeartBeatLabel = new Label(this, SWT.NONE);
		m_HeartBeatLabel.setAlignment(SWT.RIGHT);
		m_HeartBeatLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		m_HeartBeatLabel.setText("...");
		m_HeartBeatLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));

		// Runs on the Swing timer thread every 100 ms; SWT labels may only be changed on the
		// display thread, hence the asyncExec below.
		m_UpdateTimer = new Timer(100, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent p_ActionEvent) {
				String tmpHeartBeatText = "";
				// Priority order: hidden status gives empty text, no network gives the "no
				// network" message, and active retrieval gives "...". When the network is up and
				// idle the text stays empty.
				if (!m_ShowNetworkStatus.get()) {
					tmpHeartBeatText = "";
				} else if (!m_IsNetworkAvailable.get()) {
					tmpHeartBeatText = Logging.getMessage("term.NoNetwork");
				} else if (m_IsNetworkAvailable.get()
						&& WorldWind.getRetrievalService().hasActiveTasks()) {
					tmpHeartBeatText = "...";
				}

				// Comparing against the previous text avoids resetting the label text on every
				// tick when nothing changed.
				m_HeartbeatChanged = !Objects.equal(m_HeartbeatText, tmpHeartBeatText);
				if (m_HeartbeatChanged) {
					m_HeartbeatText = tmpHeartBeatText;
				}

				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						try {
							if (m_HeartbeatChanged) {
								m_HeartBeatLabel.setText(m_HeartbeatText);
							}
							boolean updateCoordinate = false;
							String coordinateText = "";
							// The flag and the text are read and the flag is cleared in one locked
							// step, so an update that arrives mid-read raises the flag again and
							// shows on the next tick.
							synchronized (m_ClassName) {
								updateCoordinate = m_CoordinateChanged;
								if (updateCoordinate) {
									coordinateText = String.format("%s %s", m_AltitudeText, m_CoordinateText);
								}
								m_CoordinateChanged = false;
							}

							if (updateCoordinate) {
								m_CoordinateDisplayLabel.setText(coordinateText);
							}

						} catch (Exception e) {
							Preconditions.checkNotNull(e);
						}
					}
				});
			}
		});
		m_UpdateTimer.start();

		startNetCheckThread();
		// Both host listeners only log the affected host name, or "Unknown" when the event value
		// is not a URL; they leave the labels unchanged.
		m_HostUnavailableListener = new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent p_Event) {
				final Object nv = p_Event.getNewValue();
				final String message = Logging.getMessage("NetworkStatus.UnavailableHost",
						(nv != null && nv instanceof URL ? ((URL) nv).getHost() : "Unknown"));
				Logging.logger().info(message);
			}
		};

		m_HostAvailableListener = new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent p_Event) {
				final Object nv = p_Event.getNewValue();
				final String message = Logging.getMessage("NetworkStatus.HostNowAvailable",
						(nv != null && nv instanceof URL ? ((URL) nv).getHost() : "Unknown"));
				Logging.logger().info(message);
			}
		};

		// These registrations go to the global NetworkStatus, so dispose must remove them with the
		// same listener instances.
		WorldWind.getNetworkStatus().addPropertyChangeListener(NetworkStatus.HOST_UNAVAILABLE,
				m_HostUnavailableListener);
		WorldWind.getNetworkStatus().addPropertyChangeListener(NetworkStatus.HOST_AVAILABLE,
				m_HostAvailableListener);

	}

	@Override
	public void dispose() {
		m_UpdateTimer.stop();
		setEventSource(null);
		WorldWind.getNetworkStatus().removePropertyChangeListener(NetworkStatus.HOST_UNAVAILABLE,
				m_HostUnavailableListener);
		WorldWind.getNetworkStatus().removePropertyChangeListener(NetworkStatus.HOST_AVAILABLE,
				m_HostAvailableListener);
		super.dispose();
	}

	/**
	 * Returns an appropriate description of the specified elevation. The string
	 * is formatted according to the elevation unit of this status bar.
	 *
	 * @param p_MetersElevation
	 *            the elevation to format in meters.
	 * @return a string describing the elevation.
	 */
	private String getCursorElevationDescription(double p_MetersElevation) {
		// m_ElevationUnit is final and set to UNIT_METRIC, so the metres branch is used: 1234.7 is
		// truncated to 1234 and padded to " 1234 m".
		if (UNIT_IMPERIAL.equals(m_ElevationUnit)) {
			return String.format("%5d ft", (int) WWMath.convertMetersToFeet(p_MetersElevation));
		} else {
			return String.format("%5d m", (int) p_MetersElevation);
		}
	}

	/**
	 * Returns the World Window that generates the position events received by
	 * this status bar.
	 *
	 * @return the World Window generating position events, or null if no source
	 *         has been assigned.
	 * @see #setEventSource(gov.nasa.worldwind.WorldWindow)
	 */
	public WorldWindow getEventSource() {
		return m_WorldWindowGLCanvas;
	}

	/**
	 * Rounds to whole kilometres in the metric case: 12600 m gives 12.6, which rounds to 13 and
	 * formats as "Alt:   13 km".
	 */
	private String getEyeAltitudeDescription(double p_MetersAltitude) {
		String altitude = "Alt:";
		if (UNIT_IMPERIAL.equals(m_ElevationUnit)) {
			return String.format("Alt:%5d mi", (int) Math.round(WWMath.convertMetersToMiles(p_MetersAltitude)));
		} else {
			return String.format("Alt:%5d km", (int) Math.round(p_MetersAltitude / 1000d));
		}
	}

	/**
	 * Create a string representation of a geographic position.
	 *
	 * @param p_Position
	 *            position; if null, the eye position of the view is used
	 * @return a string representing the position, or an empty string if no
	 *         position is available.
	 */
	private String getPositionDescription(Position p_Position) {
		Position position = p_Position;
		String coordinate = "";

		// A null position falls back to the eye position, which requires an event source to have
		// been set first.
		if (position == null) {
			position = m_WorldWindView.getEyePosition();
		}

		if (position != null) {

			Angle longitude = position.getLongitude();
			Angle latitude = position.getLatitude();
			// The elevation shown is the globe's terrain height at this latitude and longitude,
			// not the position's own elevation.
			String z = getCursorElevationDescription(getEventSource().getModel().getGlobe().getElevation(latitude,
					longitude));

			// Only a transformer whose CRS is not native lat/lon triggers reprojection; the output
			// is then the native x and y instead of degrees.
			if (m_CRSTransformer != null && !m_CRSTransformer.isNativeLatLon()) {

				Coordinate nativePoint = WorldWindGeometry.latLonToNative(m_CRSTransformer, position);
				coordinate = String.format("(%7f, %7f, %s)", nativePoint.x, nativePoint.y, z);
			} else {
				// Longitude comes before latitude, matching x, y order; %7f gives six decimals, so
				// -105.5 prints as "-105.500000".
				coordinate = String.format("(%7f, %7f, %s)", longitude.degrees, latitude.degrees, z);
			}

		}
		return coordinate;
	}

	/**
	 * The description is built outside the lock, which only covers the quick update of the shared
	 * fields.
	 */
	private void handlePositionChange(Position p_Position) {
		String coordinateText = getPositionDescription(p_Position);
		synchronized (m_ClassName) {
			m_CoordinateChanged = true;
			m_CoordinateText = coordinateText;
		}
	}

	@Override
	public void moved(PositionEvent p_Event) {
		Position position = p_Event.getPosition();
		try {
			// Failures are logged and not rethrown, so World Wind's event dispatch still
			// continues.
			handlePositionChange(position);
		} catch (Exception e) {
			log.error("Unable to set position.", e);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent p_Event) {
		// The view reports many property changes; only those whose new value is a BasicOrbitView
		// lead to a recomputed eye position.
		if (p_Event.getNewValue() instanceof BasicOrbitView) {
			BasicOrbitView basicOrbitView = (BasicOrbitView) p_Event.getNewValue();
			try {
				Position position = basicOrbitView.getEyePosition();
				handlePositionChange(position);
			} catch (Exception e) {
				log.error("Unable to set position.", e);
			}
		}

	}

	/**
	 * Set the transformer that will be used to reproject the mouse location from
	 * the lat lon presented by world wind
	 *
	 * @param p_CRSTransformer
	 *            transformer from lat lon to some other CRS
	 */
	public void setCRSTransformer(CRSTransformer p_CRSTransformer) {
		m_CRSTransformer = p_CRSTransformer;
	}

	/**
	 * Sets the source of the <code>Position</code> events monitored by this
	 * status bar.
	 *
	 * @param newEventSource
	 *            the source of position events. May be null, in which case no
	 *            position events are received.
	 * @see #getEventSource()
	 */
	public void setEventSource(WorldWindow newEventSource) {
		// Listeners are removed from the old window before new ones are added, so events never
		// arrive from two windows.
		if (m_WorldWindowGLCanvas != null) {
			m_WorldWindowGLCanvas.getView().removePropertyChangeListener(this);
			m_WorldWindowGLCanvas.removePositionListener(this);
			m_WorldWindowGLCanvas.removeRenderingListener(this);
		}
		if (newEventSource != null) {
			newEventSource.getView().addPropertyChangeListener(this);
			newEventSource.addPositionListener(this);
			newEventSource.addRenderingListener(this);
		}

		// A null or non-canvas source leaves the previous canvas and view fields in place and only
		// logs a warning.
		if (newEventSource instanceof WorldWindowGLCanvas) {
			m_WorldWindowGLCanvas = (WorldWindowGLCanvas) newEventSource;
			m_WorldWindView = m_WorldWindowGLCanvas.getView();
		} else {
			log.warn("WorldWindow is not a WorldWindowGLCanvas.");
		}

	}

	@Override
	public void stageChanged(RenderingEvent p_Event) {
		// Only BEFORE_BUFFER_SWAP is handled, so the altitude is recomputed once per rendered
		// frame, not once per rendering stage.
		if (!p_Event.getStage().equals(RenderingEvent.BEFORE_BUFFER_SWAP)) {
			return;
		}
		synchronized (m_ClassName) {
			m_CoordinateChanged = true;
			// Raising the changed flag here makes the next timer tick repaint the label with the
			// new altitude and the last coordinate text.
			m_AltitudeText = getEyeAltitudeDescription(m_WorldWindowGLCanvas.getView().getEyePosition().getElevation());
		}

	}

	private NetworkCheckThread startNetCheckThread() {
		NetworkCheckThread nct = new NetworkCheckThread(m_ShowNetworkStatus, m_IsNetworkAvailable, null);
		// As a daemon thread it does not keep the JVM alive after the application's other threads
		// end.
		nct.setDaemon(true);
		nct.start();
		return nct;
	}
}
