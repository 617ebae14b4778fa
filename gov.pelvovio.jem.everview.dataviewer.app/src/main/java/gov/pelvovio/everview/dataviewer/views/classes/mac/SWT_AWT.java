/*
 * Embeds an AWT Frame in an SWT Composite on macOS, where the frame class to embed with is named
 * by the caller (embeddedFrameClass) instead of the one SWT's own SWT_AWT picks. The frame class is
 * built from the composite's native view handle through reflection, and the frame follows the
 * composite's size and is disposed with it. On other platforms it hands on to SWT's SWT_AWT.
 */
package gov.pelvovio.everview.dataviewer.views.classes.mac;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.awt.EventQueue;
import java.awt.Frame;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * SWT/AWT bridge for macOS with a settable embedded frame class.
 */
public class SWT_AWT {

	/** Logging Object.*/
	private static final Logger log = Logger.getLogger(SWT_AWT.class);

	/** Key under which the embedded frame is kept on the composite. */
	private static final String EMBEDDED_FRAME_KEY = SWT_AWT.class.getName() + ".embeddedFrame";

	/**
	 * Fully qualified name of the AWT embedded frame class to create, for example
	 * "sun.lwawt.macosx.CViewEmbeddedFrame". It must have a public constructor taking the native
	 * view handle as a long.
	 */
	public static String embeddedFrameClass;

	/**
	 * Not to be instantiated.
	 */
	private SWT_AWT() {
	}

	/**
	 * Creates an AWT frame embedded in the given composite, which must have the SWT.EMBEDDED
	 * style.
	 *
	 * @param p_Parent - The composite that hosts the frame.
	 * @return The embedded frame.
	 */
	public static Frame new_Frame(final Composite p_Parent) {

		Preconditions.checkNotNull(p_Parent, "Parent cannot be null.");
		Preconditions.checkArgument((p_Parent.getStyle() & SWT.EMBEDDED) != 0,
			"Parent must have the SWT.EMBEDDED style.");

		if(!"cocoa".equals(SWT.getPlatform())) {

			return org.eclipse.swt.awt.SWT_AWT.new_Frame(p_Parent);
		}

		Preconditions.checkState(!Strings.isNullOrEmpty(embeddedFrameClass),
			"No embedded frame class set.");

		final Frame frame;
		try {

			long handle = getViewHandle(p_Parent);
			Class<?> frameClass = Class.forName(embeddedFrameClass);
			Constructor<?> constructor = frameClass.getConstructor(long.class);
			frame = (Frame)constructor.newInstance(handle);
		} catch(Exception p_Exception) {

			log.error("Unable to create embedded frame {class=" + embeddedFrameClass + "}", p_Exception);
			throw new IllegalStateException("Unable to create embedded frame " + embeddedFrameClass,
				p_Exception);
		}

		p_Parent.setData(EMBEDDED_FRAME_KEY, frame);

		// Keep the frame the size of the composite's client area.
		final Listener resizeListener = new Listener() {

			@Override
			public void handleEvent(Event p_Event) {

				resize(p_Parent, frame);
			}
		};
		p_Parent.addListener(SWT.Resize, resizeListener);

		// Dispose the frame on the AWT thread when the composite goes away.
		p_Parent.addListener(SWT.Dispose, new Listener() {

			@Override
			public void handleEvent(Event p_Event) {

				p_Parent.removeListener(SWT.Resize, resizeListener);
				p_Parent.setData(EMBEDDED_FRAME_KEY, null);
				EventQueue.invokeLater(new Runnable() {

					@Override
					public void run() {

						frame.dispose();
					}
				});
			}
		});

		resize(p_Parent, frame);

		return frame;
	}

	/**
	 * Reads the native view handle of the control: the "id" of the control's "view" field.
	 */
	private static long getViewHandle(Control p_Control) throws ReflectiveOperationException {

		Field viewField = Control.class.getField("view");
		Object view = viewField.get(p_Control);
		Field idField = view.getClass().getField("id");

		return idField.getLong(view);
	}

	/**
	 * Sizes the frame to the composite's client area on the AWT thread. Frame classes with a
	 * validateWithBounds(int, int, int, int) method are validated through it.
	 */
	private static void resize(Composite p_Parent, final Frame p_Frame) {

		if(p_Parent.isDisposed()) {

			return;
		}

		final Rectangle area = p_Parent.getClientArea();

		EventQueue.invokeLater(new Runnable() {

			@Override
			public void run() {

				try {

					Method validate = p_Frame.getClass().getMethod("validateWithBounds",
						int.class, int.class, int.class, int.class);
					validate.invoke(p_Frame, area.x, area.y, area.width, area.height);
				} catch(NoSuchMethodException p_Exception) {

					p_Frame.setBounds(area.x, area.y, area.width, area.height);
					p_Frame.validate();
				} catch(ReflectiveOperationException p_Exception) {

					log.warn("Unable to validate embedded frame.", p_Exception);
					p_Frame.setBounds(area.x, area.y, area.width, area.height);
					p_Frame.validate();
				}
			}
		});
	}
}
