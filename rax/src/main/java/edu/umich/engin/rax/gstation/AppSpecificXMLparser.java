/*
 * A SAX handler that builds AppSpecificObject instances from XML. Each app_specific_type element
 * starts a new object, and its name, tag and data_type children fill the fields. startElement sets
 * flags and endElement clears them, telling characters which field the current text belongs to.
 * The object is added to the list when its element closes, and getObjects returns that list after
 * parsing.
 */
package edu.umich.engin.rax.gstation;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class AppSpecificXMLparser extends DefaultHandler
{
	private Vector<AppSpecificObject> asObjects;
	private Boolean inObject 	= false;
    private Boolean inTag		= false;
    private Boolean inName		= false;
    private Boolean inDataType	= false;
    private Boolean inText = false;
    private String str;
    private AppSpecificObject currentObject;
    
    public AppSpecificXMLparser()
    {
    	asObjects = new Vector<AppSpecificObject>();
    }
    
    public void startDocument()
    {
    	System.out.println("Start document");
    }

    public void endDocument()
    {
    	System.out.println("End document");
    }

    public void startElement(String uri, String name, String qName,
                             Attributes atts)
    {
    	// Reset so the first text chunk of a new element starts a fresh string instead of
    	// extending the previous element's text.
    	inText = false;
        if ("app_specific_type".equals(qName))
        {
            inObject = true;
            currentObject = new AppSpecificObject();
        }
        else if ("name".equals(qName))
        { inName = true; }
        else if ("tag".equals(qName))
        { inTag = true; }
        else if ("data_type".equals(qName))
        { inDataType = true; }
    }

    public void endElement(String uri, String name, String qName)
    {
    	inText = false;
        if ("app_specific_type".equals(qName))
        {
            inObject = false;
    		asObjects.add(currentObject);
        }
        else if ("name".equals(qName))
        { inName = false; }
        else if ("tag".equals(qName))
        { inTag = false; }
        else if ("data_type".equals(qName))
        { inDataType = false; }
    }

    public void characters(char[] ch, int start, int length)
    { 
    	// text of one element may arrive in several chunks
    	if(!inText)
    		str = new String(ch, start, length);
    	else
    		str = str + new String(ch, start, length);
    	inText = true;

    	// The setters run on every chunk with the text accumulated so far, so the last call holds
    	// the full value. Tag text must be a bare integer, since any surrounding whitespace also
    	// makes parseInt throw.
    	if(inObject!=false && currentObject!=null)
    	{
    		if(inName!=false)
    			currentObject.setName(str);
    		else if(inTag!=false)
    			currentObject.setTag(Integer.parseInt(str));
    		else if(inDataType!=false)
    			currentObject.setDataType(str);
    	}
    }
    
    public Vector<AppSpecificObject> getObjects()
    {
    	return asObjects;
    }
}
