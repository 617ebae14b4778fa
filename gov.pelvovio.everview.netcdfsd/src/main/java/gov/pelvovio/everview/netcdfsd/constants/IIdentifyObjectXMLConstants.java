/*
 * Element, attribute and file dialog names for XML identify object list files, whose layout is
 * sketched in the block comment below.
 */
package gov.pelvovio.everview.netcdfsd.constants;

public interface IIdentifyObjectXMLConstants {

	/**
	 * This pattern and the label after it form one file dialog filter entry.
	 */
	public static final String FILTER_EXTENSION = "*.xml";
	
	public static final String FILTER_NAME = "XML Identify List File (*.xml)";

	/**
	 * Upper-case extension with no leading dot.
	 */
	public static final String XML_FILEEXTENSION = "XML";
	
	/************************** Identify Object List File Structure *************************
	 * <IdentifyPointList>
	 * 		<IdentifyPoint name="" type="" coords="" valueMethod="">
	 *   		<labelProvider type="">
	 *   			<data .../>
	 *   		</labelProvider>
	 *   	</IdentifyPoint> 
	 *      ...
	 * </IdentifyPointList>
	 *      
	 */
	public static final String XMLATTR_LABELPROVIDER_TYPE = "type";
	
	/**
	 * Name of each entry element under the list element; name, type, coords and valueMethod are
	 * its attributes in the layout above.
	 */
	public static final String XMLELEMENT = "IdentifyPoint";
	
	public static final String XMLELEMENT_COORDS = "coords";
	
	public static final String XMLELEMENT_LABELPROVIDER = "labelProvider";
	
	public static final String XMLELEMENT_LABELPROVIDER_DATA = "data";
	
	public static final String XMLELEMENT_LIST = "IdentifyPointList";
	
	public static final String XMLELEMENT_NAME = "name";
	
	public static final String XMLELEMENT_TYPE = "type";
	
	public static final String XMLELEMENT_VALUECALCMETHOD = "valueMethod";
}
