/*
 * Builds a list of BeaconObject telemetry definitions from SAX events, one object per
 * telemetry_types element. startElement raises a flag for the child element just opened,
 * characters copies that element's text into the matching setter on the current object, and
 * endElement lowers the flag again. Closing telemetry_types appends the object to the list. The
 * flags, the text buffer and the current object are shared state, so the handler expects one
 * document at a time in the normal SAX call order. Along the way it sums every data_length of at
 * least 1 into totalSize.
 */
package edu.umich.engin.rax.gstation;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class BeaconXMLparser extends DefaultHandler {
	private Vector<BeaconObject> beaconObjects;
	/**
	 * Text is applied only while this is true and a current object exists, so text outside any
	 * telemetry_types element is ignored.
	 */
	private Boolean inTelemetry = false;
	private Boolean inID = false;
	private Boolean inName = false;
	private Boolean inSubsystem = false;
	private Boolean inConversion = false;
	private Boolean inUnit = false;
	private Boolean inType = false;
	private Boolean inLUT = false;
	private Boolean inSummary = false;
	private Boolean inSigned = false;
	private Boolean inOffset = false;
	private Boolean inLength = false;
	private Boolean inTVal = false;
	private Boolean inFVal = false;
	private Boolean inSummaryPanel = false;
	private Boolean inLowWarning = false;
	private Boolean inLowCaution = false;
	private Boolean inHighCaution = false;
	private Boolean inHighWarning = false;
	/**
	 * True once an element's first text chunk has been read; every start or end tag clears it, so
	 * the next text starts a new string instead of extending the last one.
	 */
	private Boolean inText= false;
	/**
	 * Holds all text seen so far for the open element; each chunk calls the setter again with the
	 * longer string, so the last call leaves the complete value.
	 */
	private String str;
	private BeaconObject currentBeacon;
	/**
	 * Running sum of data_length values across every beacon parsed by this handler; values below 1
	 * are not counted.
	 */
	private double totalSize = 0;

	public BeaconXMLparser()
	{
		super();
		beaconObjects = new Vector<BeaconObject>();
	}
	public void startDocument()
	{
		System.out.println("Start document");
	}

	public void endDocument()
	{
		System.out.println("End document");
	}

	/**
	 * Tags not matched below raise no flag, so their text is stored only if an enclosing listed
	 * element's flag is still up.
	 */
	public void startElement(String uri,String name,String qName,Attributes atts)
	{
		inText = false;
		if("telemetry_types".equals(qName))
		{
			this.inTelemetry = true;
			// A fresh object per element; its fields keep their defaults until the matching child
			// text arrives.
			currentBeacon = new BeaconObject();
			return;
		}
		if("name".equals(qName))
		{
			this.inName = true;
			return;
		}
		if("subsystem".equals(qName))
		{
			this.inSubsystem = true;
			return;
		}
		if("conversion_func".equals(qName))
		{
			this.inConversion = true;
			return;
		}
		if("unit".equals(qName))
		{
			this.inUnit = true;
			return;
		}
		if("datatype".equals(qName))
		{
			this.inType = true;
			return;
		}
		if("lut_contents".equals(qName))
		{
			this.inLUT = true;
			return;
		}
		if("summary".equals(qName))
		{
			this.inSummary = true;
			return;
		}
		if("signed".equals(qName))
		{
			this.inSigned = true;
			return;
		}
		if("beacon_offset".equals(qName))
		{
			this.inOffset = true;
			return;
		}
		if("data_length".equals(qName))
		{
			this.inLength = true;
			return;
		}
		if("summary_panel".equals(qName))
		{
			this.inSummaryPanel = true;
			return;
		}
		if("id".equals(qName))
		{
			this.inID = true;
			return;
		}
		if("true_val".equals(qName))
		{
			this.inTVal = true;
			return;
		}
		if("false_val".equals(qName))
		{
			this.inFVal = true;
			return;
		}
		if("low_warning".equals(qName))
		{
			this.inLowWarning = true;
			return;
		}
		if("low_caution".equals(qName))
		{
			this.inLowCaution = true;
			return;
		}
		if("high_caution".equals(qName))
		{
			this.inHighCaution = true;
			return;
		}
		if("high_warning".equals(qName))
		{
			this.inHighWarning = true;
			return;
		}
	}

	public void endElement(String uri, String name, String qName)
	{
		inText = false;
		if("telemetry_types".equals(qName))
		{
			this.inTelemetry = false;
			// The object joins the list only at its closing tag, after all of its child text has
			// been set.
			beaconObjects.add(currentBeacon);
			return;
		}
		if("name".equals(qName))
		{
			this.inName = false;
			return;
		}
		if("subsystem".equals(qName))
		{
			this.inSubsystem = false;
			return;
		}
		if("conversion_func".equals(qName))
		{
			this.inConversion = false;
			return;
		}
		if("unit".equals(qName))
		{
			this.inUnit = false;
			return;
		}
		if("datatype".equals(qName))
		{
			this.inType = false;
			return;
		}
		if("lut_contents".equals(qName))
		{
			this.inLUT = false;
			return;
		}
		if("summary".equals(qName))
		{
			this.inSummary = false;
			return;
		}
		if("signed".equals(qName))
		{
			this.inSigned = false;
			return;
		}
		if("beacon_offset".equals(qName))
		{
			this.inOffset = false;
			return;
		}
		if("data_length".equals(qName))
		{
			this.inLength = false;
			return;
		}
		if("summary_panel".equals(qName))
		{
			this.inSummaryPanel = false;
			return;
		}
		if("id".equals(qName))
		{
			this.inID = false;
			return;
		}
		if("true_val".equals(qName))
		{
			this.inTVal = false;
			return;
		}
		if("false_val".equals(qName))
		{
			this.inFVal = false;
			return;
		}
		if("low_warning".equals(qName))
		{
			this.inLowWarning = false;
			return;
		}
		if("low_caution".equals(qName))
		{
			this.inLowCaution = false;
			return;
		}
		if("high_caution".equals(qName))
		{
			this.inHighCaution = false;
			return;
		}
		if("high_warning".equals(qName))
		{
			this.inHighWarning = false;
			return;
		}
	}

	public void characters(char[] ch, int start, int length)
	{
		// SAX may split one element's text over several calls, so later chunks are appended to str
		// rather than replacing it.
		if(!inText)
			str = new String(ch, start,length);
		else
			str = str + new String(ch, start,length);
		inText = true;
		if(inTelemetry && currentBeacon != null)
		{
			// Flags are tested in this order and the first one set wins.
			if(inName)
				currentBeacon.setName(str);
			else if(inSubsystem)
				currentBeacon.setSubsystem(str);
			else if(inConversion)
				currentBeacon.setEquation(str);
			else if(inUnit)
				currentBeacon.setUnit(str);
			else if(inType)
				currentBeacon.setTypeName(str);
			else if(inLUT)
				currentBeacon.setLUT(str);
			else if(inSummary)
			{
				// Only the value 1 means true and any other integer means false, so "1" gives true
				// while "0" or "2" give false; text that is not an integer throws
				// NumberFormatException out of the parse.
				int tOrF = Integer.parseInt(str);
				if(tOrF == 1)
					currentBeacon.setSummary(true);
				else
					currentBeacon.setSummary(false);
			}
			else if(inSigned)
			{
				int tOrF = Integer.parseInt(str);
				if(tOrF == 1)
					currentBeacon.setIsSigned(true);
				else
					currentBeacon.setIsSigned(false);
			}
			else if(inOffset)
				currentBeacon.setOffset(Double.parseDouble(str));
			else if(inLength)
			{
				// A chunked value is parsed once per piece, so what its earlier pieces added to
				// totalSize is taken back first and only the full number stays counted.
				if(currentBeacon.getLength() >= 1)
					totalSize -= currentBeacon.getLength();
				// Example: "12" arriving as "1" then "2" adds 1 on the first chunk, then takes
				// that 1 back and adds 12, leaving 12 counted.
				double len = Double.parseDouble(str);
				currentBeacon.setLength(len);
				// A length below 1 is still stored on the beacon but adds nothing to the total.
				if(len < 1)
					totalSize += 0;
				else
					totalSize+=len;
			}
			else if(inSummaryPanel)
				currentBeacon.setSummaryPanel(str);
			else if(inID)
				currentBeacon.setId(Integer.parseInt(str));
			else if(inTVal)
				currentBeacon.setTVal(str);
			else if(inFVal)
				currentBeacon.setFVal(str);
			else if(inLowWarning)
				currentBeacon.setLowWarning(Double.parseDouble(str));
			else if(inLowCaution)
				currentBeacon.setLowCaution(Double.parseDouble(str));
			else if(inHighCaution)
				currentBeacon.setHighCaution(Double.parseDouble(str));
			else if(inHighWarning)
				currentBeacon.setHighWarning(Double.parseDouble(str));
		}
	}
	
	public Vector<BeaconObject> getObjects()
	{
		return beaconObjects;
	}

	public double getTotalSize() {
		return totalSize;
	}
}
