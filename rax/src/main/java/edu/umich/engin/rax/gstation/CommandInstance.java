/*
 * Pairs a CommandObject with argument values and an execution time, and encodes them into the
 * bytes of a CommandPacket; compareTo orders instances by execution time.
 */
package edu.umich.engin.rax.gstation;

import edu.umich.engin.rax.librap.CommandPacket;
import edu.umich.engin.rax.librap.Librap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class CommandInstance implements Serializable, Comparable<CommandInstance>
{
	private static final long serialVersionUID = 1L;
	private CommandObject params;
	private ArrayList<CmdArg> args;
	private Calendar dateTime;
	
	public Calendar getDateTime() {
		return dateTime;
	}
	public void setDateTime(Calendar dateTime) {
		this.dateTime = dateTime;
	}
	public CommandInstance(CommandObject params)
	{
		this.params = params;
	}
	public CommandObject getParams() {
		return params;
	}
	public void setParams(CommandObject params) {
		this.params = params;
	}
	public ArrayList<CmdArg> getArgs() {
		return args;
	}
	public void setArgs(ArrayList<CmdArg> args) {
		this.args = args;
	}
	
	@Override
	public String toString() 
	{
		String ret = new String();
		ret += params.getName() + " ";
		for(CmdArg arg : args)
		{
			ret += arg.toString() + " ";
		}
		String s = String.format("%1$tY/%1$tm/%1$te %1$tH:%1$tM:%1$tS", dateTime);
		ret += "Execution time = "+ s;
		return ret;
	}
	
	public byte[] getBytes(int refNum)
	{
		CommandPacket cap = new CommandPacket();
		cap.setPid(params.getPid());
		cap.setCommand(params.getCid());
		// The execution time goes out as whole seconds since the epoch, cut to int.
		cap.setExecTime((int)(dateTime.getTimeInMillis()/1000));
		cap.setRefNum(refNum);
		
		int length = 0;
		
		for(CmdArg arg : args)
		{
			// Each argument gets the execution second as its set time before sizing and encoding,
			// so arguments with set_offset add it to their value.
			arg.setSetOffsetTime((int)(dateTime.getTimeInMillis()/1000));
			length+=arg.getSize();
		}
		// The length field counts argument bytes plus the fixed head and foot lengths.
		cap.setLength(length + Librap.CAP_HEAD_LENGTH + Librap.CAP_FOOT_LENGTH);
		
		byte[] arguments = new byte[length];
		int index = 0;
		for(CmdArg arg : args)
			{
			byte[] bytes = arg.getBytes();
			for(int i = 0; i < bytes.length; i++)
			{
				arguments[index++] = bytes[i];
			}
		}
		cap.setArgs(arguments);
		cap.setCheck();
		
		return cap.getBytes();
	}
	
	@Override
	public int compareTo(CommandInstance o) 
	{
		// The result is the difference in whole seconds: instances 1500 ms apart compare as 1, and
		// instances 900 ms apart compare as 0, i.e. equal.
		return (int) ((dateTime.getTimeInMillis() - o.getDateTime().getTimeInMillis())/1000);
	}
	
	
}
