/*
 * Builds a list of CommandObject definitions from SAX events, one per command element, each with a
 * CmdArg for every nested argument element. As in the beacon parser, startElement raises a flag
 * for the opened element, characters writes the text into the current command or argument, and
 * endElement lowers the flag. Closing argument adds the argument to the current command, and
 * closing command appends the command to the list. Only arg-name and arg-type are read into an
 * argument.
 */
package edu.umich.engin.rax.gstation;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class CommandXMLparser extends DefaultHandler
{
	private Vector<CommandObject> commandObjects;
	private Boolean inCommand = false;
	private Boolean inSubsystem = false;
	private Boolean inName = false;
	private Boolean inPid = false;
	private Boolean inCid = false;
	private Boolean inArgument = false;
	private Boolean inText= false;
	private String str;
	private CommandObject currentCommand;
	private double totalSize = 0;
	private CmdArg tempArg;
	private boolean inArgName;
	private boolean inArgType;

	public CommandXMLparser()
	{
		super();
		commandObjects = new Vector<CommandObject>();
	}
	public void startDocument()
	{
		System.out.println("Start document");
	}

	public void endDocument()
	{
		System.out.println("End document");
	}

	public void startElement(String uri,String name,String qName,Attributes atts)
	{
		inText = false;
		if("command".equals(qName))
		{
			this.inCommand = true;
			currentCommand = new CommandObject();
			return;
		}
		else if("name".equals(qName))
		{
			this.inName = true;
			return;
		}
		else if("subsystem".equals(qName))
		{
			this.inSubsystem = true;
			return;
		}
		else if("pid".equals(qName))
		{
			this.inPid = true;
			return;
		}
		else if("cid".equals(qName))
		{
			this.inCid = true;
			return;
		}
		else if("argument".equals(qName))
		{
			// A fresh argument per element; it joins the command only when the argument element
			// closes.
			tempArg = new CmdArg();
			this.inArgument = true;
			return;
		}
		else if("arg-name".equals(qName))
		{
			this.inArgName = true;
			return;
		}
		else if("arg-type".equals(qName))
		{
			this.inArgType = true;
			return;
		}
	}

	public void endElement(String uri, String name, String qName)
	{
		inText = false;
		if("command".equals(qName))
		{
			this.inCommand = false;
			commandObjects.add(currentCommand);
			return;
		}
		else if("name".equals(qName))
		{
			this.inName = false;
			return;
		}
		else if("subsystem".equals(qName))
		{
			this.inSubsystem = false;
			return;
		}
		else if("pid".equals(qName))
		{
			this.inPid = false;
			return;
		}
		else if("cid".equals(qName))
		{
			this.inCid = false;
			return;
		}
		else if("argument".equals(qName))
		{
			this.inArgument = false;
			if(tempArg != null)
				currentCommand.addArgument(tempArg);
		}
		else if("arg-name".equals(qName))
		{
			this.inArgName = false;
			return;
		}
		else if("arg-type".equals(qName))
		{
			this.inArgType = false;
			return;
		}
	}

	public void characters(char[] ch, int start, int length)
	{
		if(!inText)
			str = new String(ch, start,length);
		else
			str = str + new String(ch, start,length);
		inText = true;
		if(inCommand && currentCommand != null)
		{
			// Command-level flags are tested before the argument branch, and the first one set
			// wins.
			if(inName)
				currentCommand.setName(str);
			else if(inSubsystem)
				currentCommand.setSubsystem(str);
			else if(inCid)
				currentCommand.setCid(Integer.parseInt(str));
			else if(inPid)
				currentCommand.setPid((byte) Integer.parseInt(str));
			else if(inArgument && tempArg != null)
			{
				if(inArgName)
				{
					tempArg.setArgName(str);
				}
				else if(inArgType)
				{
					// The stored type must be a name that CmdArg.getSize and getBytes recognize,
					// such as Integer16, or the argument encodes to no bytes.
					tempArg.setArgType(str);
				}
			}
		}
	}
	
	public Vector<CommandObject> getObjects()
	{
		return commandObjects;
	}

	public double getTotalSize() {
		return totalSize;
	}
}
