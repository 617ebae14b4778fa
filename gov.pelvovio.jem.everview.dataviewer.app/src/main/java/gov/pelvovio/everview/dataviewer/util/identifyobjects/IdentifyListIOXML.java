/*
 * Reads and writes lists of identify objects stored as XML. Opening runs a background Eclipse job
 * that finds the document's root element, turns each entry into an IdentifyObject through
 * getIdentifyObject, and collects the results in the inherited m_IdentifyObjectList. Saving goes
 * the other way and writes the given objects under a single root element. checkType accepts the
 * same root names that open searches for, so a file that passes checkType is one open knows how to
 * read.
 */
package gov.pelvovio.everview.dataviewer.util.identifyobjects;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import gov.nasa.worldwind.geom.LatLon;
import gov.pelvovio.everview.dataviewer.util.XMLElement;
import gov.pelvovio.jem.everview.dataviewer.api.util.JobFamily;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObjectLabelProviderType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.WorldWindGeometry;
import gov.pelvovio.jem.everview.dataviewer.util.xml.IdentifyObjectXML;
import gov.pelvovio.jem.everview.dataviewer.util.xml.IdentifyObjectsXML;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.internal.util.Logging;
import gov.pelvovio.jem.internal.xml.XMLUtil;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.spatial.model.Geometries;
import gov.pelvovio.jem.spatial.model.GeometryType;
import gov.pelvovio.jem.spatial.model.NamedGeometry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.opengis.referencing.operation.TransformException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IdentifyListIOXML extends IdentifyListIO
{

	// Builds an IdentifyObject from its XML representation
	public static IdentifyObject getIdentifyObject( final IdentifyObjectXML p_IdentifyObjectXML,
		final CRSTransformer p_CRSTransformer ) throws TransformException
	{
		final String name = p_IdentifyObjectXML.getName();
		final GeometryType type = p_IdentifyObjectXML.getType();
		final ValueAggregationMethod valueMethod = p_IdentifyObjectXML.getValueCalculationMethod();
		AbstractIdentifyObjectLabelProvider labelProvider = null;

		// An explicit geometry in the XML takes precedence; the shape is rebuilt from the LatLon
		// coordinate list only when that geometry is absent.
		final Optional< Geometry > geometry = p_IdentifyObjectXML.getGeometry();
		IdentifyObject identifyObject = null;
		if ( !geometry.isPresent() )
		{
			final LatLon[] latLons = p_IdentifyObjectXML.getCoordinates();
			final List< Coordinate > coords = Lists.newArrayList();
			Geometry nativeGeometry = null;
			for ( final LatLon latLon : latLons )
			{
				// Each LatLon is projected into the native CRS, so everything built below works in
				// native coordinates.
				coords.add( WorldWindGeometry.latLonToNative( p_CRSTransformer, latLon ) );
			}

			// Non-point geometries carry an extra leading coordinate, which is dropped
			if ( !Objects.equal( type, GeometryType.POINT ) )
			{
				coords.remove( 0 );
			}

			// Only these four types are handled, and MULTILINE is built as a single line string;
			// any other type ends in IllegalArgumentException.
			switch ( type )
			{
				case POINT:
					nativeGeometry = Geometries.createPoint( coords );
					break;
				case MULTIPOINT:
					nativeGeometry = Geometries.createMultiPoint( coords );
					break;
				case MULTILINE:
					nativeGeometry = Geometries.createLineString( coords );
					break;

				// Close the polygon ring
				case POLYGON:
					// For example, once the leading point is dropped, coords A,B,C become A,B,C,A,
					// so the ring's first and last points match.
					coords.add( coords.get( 0 ) );
					nativeGeometry = Geometries.createPolygon( coords );
					break;
				default:
					throw new IllegalArgumentException( "Unexpected geometry type: " + type );
			}

			// The stored lat/lon outline comes from projecting the built native geometry back, so
			// it reflects the final shape rather than the raw coordinate list.
			identifyObject = new IdentifyObject( p_CRSTransformer.getNativeCerpCRS(),
				new NamedGeometry( name, nativeGeometry ),
				Lists.newArrayList( WorldWindGeometry.toLatLonsWithCentroid(
					p_CRSTransformer.nativeToLatLon( nativeGeometry ) ) ) );
		}
		else
		{
			// The XML geometry is in lat/lon. It is projected to native for the NamedGeometry,
			// while the untouched lat/lon geometry feeds the outline.
			final Geometry nativeGeometry = p_CRSTransformer.latLonToNative( geometry.get() );
			identifyObject = new IdentifyObject( p_CRSTransformer.getNativeCerpCRS(),
				new NamedGeometry( name, nativeGeometry ),
				Lists.newArrayList( WorldWindGeometry.toLatLonsWithCentroid( geometry.get() ) ) );
		}

		identifyObject.setValueAggregationMethod( valueMethod );

		// The factory returns null for types it does not handle, in which case labelProvider stays
		// null.
		if ( p_IdentifyObjectXML.getLabelProviderType() != null )
		{
			final IdentifyObjectLabelProviderType labelProviderType =
				p_IdentifyObjectXML.getLabelProviderType();
			labelProvider = IdentifyObjectLabelProviderFactory.factory(
				labelProviderType,
				p_IdentifyObjectXML.getLabelProviderData() );
		}

		// A standard provider is always installed first, so the object still has a label provider
		// when the XML names none or names an unhandled type.
		identifyObject.setLabelProvider(
			IdentifyObjectLabelProviderFactory.factory( IdentifyObjectLabelProviderType.STANDARD, null ) );
		if ( labelProvider != null )
		{
			identifyObject.setLabelProvider( labelProvider );
		}

		return identifyObject;
	}

	/**
	 * Both canOpen and canSave always return true, so this format is offered for reading and for
	 * writing.
	 */
	@Override
	public Boolean canOpen()
	{
		return true;
	}

	@Override
	public Boolean canSave()
	{
		return true;
	}

	// Checks whether the file's root element is one of the known identify objects root names
	@Override
	public Boolean checkType( final String p_FilePath,
		final CRSTransformer p_CoordTransformer ) throws Exception
	{
		// The primary root name and its alternates form the accepted set, and the file matches if
		// its document type is any one of them.
		final IdentifyObjectsXML identifyObjectsXML = new IdentifyObjectsXML();
		final List< String > types = Lists.newArrayList( identifyObjectsXML.getRootName() );
		types.addAll( Arrays.asList( identifyObjectsXML.getAlternateRootNames() ) );

		for ( final String type : types )
		{
			if ( XMLUtil.isDocType( p_FilePath, type ) )
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void open( final String p_FilePath, final CRSTransformer p_CRSTransformer,
		final IJobChangeListener p_JobListener )
	{
		final IdentifyObjectsXML identifyObjectsXML = new IdentifyObjectsXML();
		final List< String > types = Lists.newArrayList( identifyObjectsXML.getRootName() );
		types.addAll( Arrays.asList( identifyObjectsXML.getAlternateRootNames() ) );

		// The list is replaced before the job is scheduled, so callers see an empty list until the
		// job fills it; the listener passed in is how they learn the job has finished.
		final ArrayList< IdentifyObject > identifyObjectList = Lists.newArrayList();
		m_IdentifyObjectList = identifyObjectList;
		final Job job = new Job( "Retrieving identify objects from file" )
				{
					@Override
					public boolean belongsTo( final Object p_Family )
					{
						// Reporting membership in this family lets other code find, wait for or
						// cancel these open jobs as a group.
						return Objects.equal( p_Family, JobFamily.IDENTIFY_OBJECT_OPEN_FILE );
					}

					@Override
					protected IStatus run( final IProgressMonitor p_Monitor )
					{
						Logging.beginTask( p_Monitor, String.format( "%s: %s...",
							"Retrieving identify objects from file", new File( p_FilePath ).getName() ), -1 );

						try
						{
							Preconditions.checkState( new File( p_FilePath ).exists(),
								"Specified file does not exist: %s", p_FilePath );
							final Document document = Preconditions.checkNotNull(
								XMLUtil.getDocument( p_FilePath ),
								"Could not open the file: %s", p_FilePath );

							// The primary root name is tried first. If it does not match exactly
							// one element, each alternate is tried in turn, and the loop stops at
							// the first one that does.
							NodeList rootElement =
								document.getElementsByTagName( identifyObjectsXML.getRootName() );
							if ( rootElement.getLength() != 1 )
							{
								// Check the different roots options listed
								for ( final String altName : identifyObjectsXML.getAlternateRootNames() )
								{
									rootElement =
										Preconditions.checkNotNull( document.getElementsByTagName( altName ) );
									if ( rootElement.getLength() == 1 )
									{
										break;
									}
								}
							}

							// If no name matched exactly once, rootElement still holds the last
							// lookup, and this check throws IllegalStateException.
							Preconditions.checkState( XMLUtil.hasOneNode( rootElement ),
								"The file %s is not an identify objects file.", p_FilePath );

							identifyObjectsXML.of( (Element)rootElement.item( 0 ) );
							for ( final IdentifyObjectXML idObjXML : identifyObjectsXML
								.getIdentifyObjects() )
							{
								// A TransformException from one entry ends the loop, and entries
								// already added stay in the list.
								identifyObjectList
									.add( getIdentifyObject( idObjXML, p_CRSTransformer ) );
							}
							// A later open may have replaced the field, so this job's own list is put back
							// for its done listener to read.
							m_IdentifyObjectList = identifyObjectList;

						}
						catch ( final Exception e )
						{
							// Every failure, including the precondition checks above, is reported
							// as an ERROR status rather than thrown, because the job runs off the
							// caller's thread.
							return new Status( IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.app",
								"Unable to retrieve identify objects from file.", e );
						}

						return Status.OK_STATUS;
					}
				};
		// The listener is attached before the job is scheduled, so it cannot miss the completion
		// event.
		job.setUser( true );
		job.addJobChangeListener( p_JobListener );
		job.setPriority( Job.LONG );
		job.schedule();
	}

	@Override
	public void save( final String p_FilePath, final List< IdentifyObject > p_List )
		throws Exception
	{
		final Document document =
			Preconditions.checkNotNull( XMLUtil.newDocument(), "Could not save file." );
		// All objects are written under one root element built by XMLElement.of, which is then
		// attached as the document's root.
		final Element rootElement = XMLElement.of( document, p_List.toArray( new IdentifyObject[ 0 ] ) );

		document.appendChild( rootElement );

		// saveXMLDocument reports failure by returning false, and that is turned into an
		// IllegalStateException here.
		Preconditions.checkState( XMLUtil.saveXMLDocument( p_FilePath, document ),
			"An error occurred while saving the XML file!" );
	}
}
