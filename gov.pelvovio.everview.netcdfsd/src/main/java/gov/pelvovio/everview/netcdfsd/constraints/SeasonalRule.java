/*
 * Describes one seasonal filter rule, either a whole month or a start-to-end day range, and
 * converts it to and from a small XML element. A rule is built from dates directly or from an
 * element whose type attribute selects which children (month, or start and end) must each appear
 * exactly once. Month rules store and print the full month name, and range rules the month name
 * and day, so neither format carries a year and parsed dates share the parser's default year.
 * toXmlElement writes the same element name, attribute and children that the XML constructor
 * reads, so a saved rule can be rebuilt.
 */
package gov.pelvovio.everview.netcdfsd.constraints;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SeasonalRule extends ConstraintRule
{    
    public enum SeasonalRuleType
    {
        DATE_RANGE,
        SINGLE_MONTH
    }
    
    /**
     * Shared with SeasonalConstraint, which looks up saved rules by this tag.
     */
    public static String m_XmlElementName = "seasonalFilterRule";
    
    /**
     * With five M letters the month is written out in full, so a range bound formats as, for
     * example, "March 5".
     */
    private final SimpleDateFormat m_DateRangeFormat = new SimpleDateFormat( "MMMMM d" );
    private Date m_End = null;
    private Date m_Month = null;
    private final SimpleDateFormat m_MonthFormat = new SimpleDateFormat( "MMMMM");
    private Date m_Start = null;
    private final SeasonalRuleType m_Type;
    
    public SeasonalRule(Date p_Month)
    {
        m_Month = p_Month;
        m_Type = SeasonalRuleType.SINGLE_MONTH;
    }
    
    public SeasonalRule(Date p_Start, Date p_End )
    {
        m_Start = p_Start;
        m_End = p_End;
        
        m_Type = SeasonalRuleType.DATE_RANGE;
    }
    
    public SeasonalRule(Element p_XmlElement) throws Exception
    {
        String typeString = p_XmlElement.getAttribute("type");
        if( typeString.equals("") )
        {
            throw new Exception("Error: type attribute missing!");
        }
        
        // valueOf accepts only the exact constant names DATE_RANGE or SINGLE_MONTH and throws
        // IllegalArgumentException otherwise, so the type match is case-sensitive.
        m_Type = SeasonalRuleType.valueOf(typeString);
        
        if( m_Type == SeasonalRuleType.SINGLE_MONTH )
        {
            // getElementsByTagName searches all descendants, not only direct children, so a nested
            // month element also counts toward the one-element limit.
            NodeList months = p_XmlElement.getElementsByTagName("month");
            if( months == null || months.getLength() != 1 )
            {
                throw new Exception("Error: Too many months, or month not defined!");
            }
            
            Element monthElement  = (Element)months.item(0);
            String monthValue = monthElement.getTextContent();
            if( monthValue == null || monthValue.isEmpty() )
            {
                throw new Exception("Error: month is null or empty!");
            }
            
            // Parsing a bare month name yields the first day of that month at midnight, so "May"
            // becomes May 1.
            m_Month = m_MonthFormat.parse(monthValue);
        }
        else if( m_Type == SeasonalRuleType.DATE_RANGE )
        {
            NodeList starts = p_XmlElement.getElementsByTagName("start");
            if( starts == null || starts.getLength() != 1 )
            {
                throw new Exception("Error: Too many start dates, or start dates not defined!");
            }
            
            Element startElement  = (Element)starts.item(0);
            String startValue = startElement.getTextContent();
            if( startValue == null || startValue.isEmpty() )
            {
                throw new Exception("Error: start dates is null or empty!");
            }
            // A text that does not match the format throws ParseException, which leaves the
            // constructor like the checks above.
            m_Start = m_DateRangeFormat.parse(startValue);
        
        
            NodeList ends = p_XmlElement.getElementsByTagName("end");
            if( ends == null || ends.getLength() != 1 )
            {
                throw new Exception("Error: Too many end dates, or end dates not defined!");
            }
            
            Element endElement  = (Element)ends.item(0);
            String endValue = endElement.getTextContent();
            if( endValue == null || endValue.isEmpty() )
            {
                throw new Exception("Error: end dates is null or empty!");
            }
            
            m_End = m_DateRangeFormat.parse(endValue);
        }
    }
    
    public Date getEnd()
    {
        return m_End;
    }
    
    public Date getMonth()
    {
        return m_Month;
    }

    public Date getStart()
    {
        return m_Start;
    }
    
    @Override
    public String getType()
    {
        return m_Type.toString();
    }
    
    @Override
    public String toString()
    {
        // There are only two types, so we assume if not a date range, this is 
        // a single month type
        if( m_Type == SeasonalRuleType.DATE_RANGE )
        {
            return m_DateRangeFormat.format(m_Start) + " - " + m_DateRangeFormat.format(m_End);
        }
        else return "Entire month of " + m_MonthFormat.format( m_Month );
    }
    
    @Override
    public Element toXmlElement( Document doc )
    {
        // Only non-null fields are written, so a month rule gets a month child and a range rule
        // gets start and end children, matching what the constructor expects for each type.
        Element element = doc.createElement( m_XmlElementName );
        element.setAttribute( "type", m_Type.toString() );
        
        if( m_Month != null )
        {
            Element monthElement = doc.createElement( "month" );
            monthElement.setTextContent( m_MonthFormat.format(m_Month) );
            element.appendChild(monthElement);
        }
        if( m_Start != null )
        {
            Element startElement = doc.createElement( "start" );
            startElement.setTextContent( m_DateRangeFormat.format(m_Start) );
            element.appendChild(startElement);
        }
        if( m_End != null )
        {
            Element endElement = doc.createElement( "end" );
            endElement.setTextContent( m_DateRangeFormat.format(m_End) );
            element.appendChild(endElement);
        }
        
        return element;
    }
}
