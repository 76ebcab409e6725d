/*
 * SAX handler that builds a SatelliteObject for each satellite element and collects them in
 * document order. Flags record whether a name, version or sid element is open. characters writes
 * text to the current satellite only while inside a satellite element.
 */
package edu.umich.engin.rax.gstation;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SatelliteXMLparser extends DefaultHandler 
{
	private Vector<SatelliteObject> satelliteObjects;
	private Boolean inSatellite=false;
	private Boolean inVersion=false;
	private Boolean inName=false;
	private Boolean inSid=false;
	private Boolean inText=false;
	
	private String str;
	private SatelliteObject currentSatellite;

	private double totalSize=0;
	
	public SatelliteXMLparser(){
		satelliteObjects = new Vector<SatelliteObject>();
	
	}

	public void startDocument() 
	{
		System.out.println("Start document");
	}

	public void endDocument() 
	{
		System.out.println("End document");
	}

	public void startElement(String uri, String name,  String qName, Attributes atts) 
	{
		// Any start or end tag ends the current text run, so the next characters call starts a new
		// string.
		inText=false;
		if("satellite".equals(qName)){
			inSatellite = true;
			currentSatellite = new SatelliteObject();
		} else if("name".equals(qName)){
			inName = true;
		} else if("version".equals(qName)){
			inVersion = true;
		} else if("sid".equals(qName)){
			inSid = true;
		}
	}

	public void endElement(String uri, String name, String qName)
	{
		inText=false;
		if("satellite".equals(qName)){
			inSatellite = false;
			satelliteObjects.add(currentSatellite);
		} else if("name".equals(qName)){
			inName=false;
		} else if("version".equals(qName)){
			inVersion = false;
		} else if("sid".equals(qName)){
			inSid = false;
		} 
	}


	public void characters(char[] ch, int start, int length) 
	{
		// SAX may split one text node over several calls. The chunks are joined, and the setter is
		// called again with the longer string each time, so the last call holds the whole text.
		// For example, "Ra" then "x" gives setName("Ra") and then setName("Rax"); a sid split as
		// "1" and "2" sets 1 and then 12.
		if(!inText){
			str = new  String(ch, start, length);
		} else {
			str=str+ new  String(ch, start, length);
		}
		inText=true;

			if(inSatellite && currentSatellite != null){
				if(inName){
					currentSatellite.setName(str);
				} else if(inVersion){
					currentSatellite.setVersion(str);
				} else if (inSid){
					currentSatellite.setSid(Integer.parseInt(str));
				} 
			}
	}

	public Vector<SatelliteObject> getObjects(){
		return satelliteObjects;
	}

	public double getTotalSize(){
		return totalSize;
	}

}
