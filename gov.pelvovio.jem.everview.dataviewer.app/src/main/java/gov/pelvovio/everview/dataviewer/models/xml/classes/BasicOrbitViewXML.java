/*
 * Captures a globe orbit view's camera state (center and eye positions, zoom, field of view,
 * heading and pitch) and converts it to and from a WorldWindView XML element. The capture path
 * of(Document, BasicOrbitView, Properties) copies the values out of the live view into the fields
 * and then calls element to build the DOM node. The restore path of(Element, Properties) parses
 * the same attributes and child elements back into the fields and returns this same instance.
 * equals, hashCode and toString all read these six fields, so either of method must run before the
 * instance is meaningful.
 */
package gov.pelvovio.everview.dataviewer.models.xml.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.view.orbit.BasicOrbitView;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * {@code BasicOrbitViewXML} is a data structure for holding XML state
 * information of a {@link BasicOrbitView}.
 *
 * @see BasicOrbitView
 * <p>
 */
public class BasicOrbitViewXML extends XMLData<BasicOrbitView,
                                               BasicOrbitViewXML> {
    /**
     * Both positions stay null until one of the of methods fills them, and element dereferences
     * them without a check, so calling element first throws NullPointerException.
     */
    private Position m_CenterPosition;
    private Position m_EyePosition;
    /**
     * Field of view, heading and pitch are held as plain degree values taken from each Angle's
     * degrees field; zoom is stored as the view returns it.
     */
    private Double   m_Fov;
    private Double   m_Heading;
    private Double   m_Pitch;
    private Double   m_Zoom;

    /**
     * {@inheritDoc}
     *
     * <p>
     */
    @Override
    public Element element(Document document) {
        Element root = createRoot(document);
        {
            // String.valueOf on an unset Double writes the text "null", which the restore path's
            // parseDouble would then reject.
            root.setAttribute("zoom", String.valueOf(m_Zoom));
        }
        {
            root.setAttribute("fov", String.valueOf(m_Fov));
        }
        {
            root.setAttribute("heading", String.valueOf(m_Heading));
        }
        {
            root.setAttribute("pitch", String.valueOf(m_Pitch));
        }
        {
            // Center position becomes a child element whose lat and lon are in degrees and whose
            // elevation is written as the raw double.
            Position centerPosition = m_CenterPosition;
            Element  el             = document.createElement("CenterPosition");
            {
                el.setAttribute("lat", String.valueOf(centerPosition.getLatitude().degrees));
            }
            {
                el.setAttribute("lon", String.valueOf(centerPosition.getLongitude().degrees));
            }
            {
                el.setAttribute("elevation", String.valueOf(centerPosition.getElevation()));
            }
            {
                root.appendChild(el);
            }
        }
        {
            // Eye position uses the same child layout as the center position, so the restore path
            // parses both with identical code.
            Position eyePosition = m_EyePosition;
            Element  el          = document.createElement("EyePosition");
            {
                el.setAttribute("lat", String.valueOf(eyePosition.getLatitude().degrees));
            }
            {
                el.setAttribute("lon", String.valueOf(eyePosition.getLongitude().degrees));
            }
            {
                el.setAttribute("elevation", String.valueOf(eyePosition.getElevation()));
            }
            {
                root.appendChild(el);
            }
        }
        return root;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof BasicOrbitViewXML)) {
            return false;
        }

        BasicOrbitViewXML other = (BasicOrbitViewXML) obj;

        // Uses null-safe equality on all six fields; any field added here must also be added to
        // hashCode to keep the equals and hashCode contract.
        if (Objects.equal(m_CenterPosition, other.m_CenterPosition)
            && Objects.equal(m_EyePosition, other.m_EyePosition)
            && Objects.equal(m_Fov, other.m_Fov)
            && Objects.equal(m_Heading, other.m_Heading)
            && Objects.equal(m_Pitch, other.m_Pitch)
            && Objects.equal(m_Zoom, other.m_Zoom)) {
            return true;
        }

        return false;
    }

    public Position getCenterPosition() {
        return m_CenterPosition;
    }

    public Position getEyePosition() {
        return m_EyePosition;
    }

    public Double getFov() {
        return m_Fov;
    }

    public Double getHeading() {
        return m_Heading;
    }

    public Double getPitch() {
        return m_Pitch;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRootName() {
        return "WorldWindView";
    }

    public Double getZoom() {
        return m_Zoom;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals, in the same set.
        return Objects.hashCode(m_CenterPosition, m_EyePosition, m_Fov,
                                m_Heading, m_Pitch, m_Zoom);
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     */
    @Override
    public Element of(Document document, BasicOrbitView item,
                      Properties properties) {
        checkArgumentOf(document, item);
        // Fields are overwritten only after checkArgumentOf returns; the properties argument is
        // not read.
        m_EyePosition    = item.getEyePosition();
        m_CenterPosition = item.getCenterPosition();
        m_Zoom           = item.getZoom();
        // Angles are reduced to degrees, so a 45° field of view is stored as 45.0 and written as
        // the attribute text "45.0".
        m_Fov            = item.getFieldOfView().degrees;
        m_Heading        = item.getHeading().degrees;
        m_Pitch          = item.getPitch().degrees;
        // Builds the element from the values just stored, so the returned node always reflects
        // this capture.
        return element(document);
    }

    /**
     * {@inheritDoc}
     * <p>
     */
    @Override
    public BasicOrbitViewXML of(Element element, Properties properties) {
        checkArgumentOf(element);
        {
            // Each scalar is parsed in turn; an absent or non-numeric attribute makes parseDouble
            // throw NumberFormatException, leaving fields already parsed before it overwritten.
            m_Zoom = Double.parseDouble(element.getAttribute("zoom"));
        }
        {
            m_Fov = Double.parseDouble(element.getAttribute("fov"));
        }
        {
            m_Heading = Double.parseDouble(element.getAttribute("heading"));
        }
        {
            m_Pitch = Double.parseDouble(element.getAttribute("pitch"));
        }

        {
            // getElementsByTagName searches every descendant, not just direct children, and
            // exactly one match is required or checkState throws IllegalStateException.
            NodeList centerPositionNL = Preconditions.checkNotNull(element.getElementsByTagName(
                    "CenterPosition"));
            Preconditions.checkState(centerPositionNL.getLength() == 1,
                       "One and only one center position element required.");

            Element centerPositionElement = (Element) centerPositionNL.item(0);
            Double  lat       = Double.parseDouble(centerPositionElement.getAttribute("lat"));
            Double  lon       = Double.parseDouble(centerPositionElement.getAttribute("lon"));
            Double  elevation = Double.parseDouble(centerPositionElement.getAttribute(
                                    "elevation"));
            // Latitude and longitude are read back as degrees and elevation as a raw value,
            // mirroring how element wrote them.
            m_CenterPosition = new Position(Angle.fromDegrees(lat),
                                            Angle.fromDegrees(lon),
                                            elevation);
        }

        {
            // Same single-element rule as the center position, applied to EyePosition.
            NodeList eyePositionNL = Preconditions.checkNotNull(element.getElementsByTagName(
                    "EyePosition"));
            Preconditions.checkState(eyePositionNL.getLength() == 1,
                       "One and only one eye position element required.");

            Element eyePositionElement = (Element) eyePositionNL.item(0);
            Double  lat       = Double.parseDouble(eyePositionElement.getAttribute("lat"));
            Double  lon       = Double.parseDouble(eyePositionElement.getAttribute("lon"));
            Double  elevation = Double.parseDouble(eyePositionElement.getAttribute(
                                    "elevation"));
            m_EyePosition = new Position(Angle.fromDegrees(lat),
                                         Angle.fromDegrees(lon),
                                         elevation);
        }
        // Returns this instance, now mutated, rather than a new object.
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // Fields are listed only when isValid reports true; otherwise the helper prints the class
        // name with empty braces.
        if (isValid()) {
            helper.add("eyePosition", m_EyePosition)
            .add("centerPosition", m_CenterPosition)
            .add("zoom", m_Zoom)
            .add("fov", m_Fov)
            .add("heading", m_Heading)
            .add("pitch", m_Pitch);
        }
        return helper.toString();
    }

    /**
     * {@inheritDoc}
     * <p>
     */
    @Override
    public void validateModel() throws Exception {
        // Each check throws NullPointerException with its message, so the first missing value in
        // this order is the one reported.
        Preconditions.checkNotNull(m_EyePosition, "Eye position is null.");
        Preconditions.checkNotNull(m_CenterPosition, "Center position is null.");
        Preconditions.checkNotNull(m_Zoom, "Zoom is null.");
        Preconditions.checkNotNull(m_Fov, "FOV is null.");
        Preconditions.checkNotNull(m_Pitch, "Pitch is null.");
    }
}
