/*
 * Describes one command type: its subsystem, name, pid and cid, and a list of argument definitions
 * that CommandXMLparser fills. CommandInstance reads the pid and cid from it when encoding.
 */
package edu.umich.engin.rax.gstation;

import java.io.Serializable;
import java.util.ArrayList;

public class CommandObject implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private String subsystem;
	private String name;
	private byte pid;
	private int cid;
	
	private ArrayList<CmdArg> args = new ArrayList<CmdArg>();
	
	
	public ArrayList<CmdArg> getArgs() {
		return args;
	}
	public void setArgs(ArrayList<CmdArg> args) {
		this.args = args;
	}
	public String getSubsystem() {
		return subsystem;
	}
	public void setSubsystem(String subsystem) {
		this.subsystem = subsystem;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public byte getPid() {
		return pid;
	}
	public void setPid(byte pid) {
		this.pid = pid;
	}
	public int getCid() {
		return cid;
	}
	public void setCid(int cid) {
		this.cid = cid;
	}
	@Override
	protected CommandObject clone()
	{
		// The copy gets the four scalar fields but starts with its own empty argument list, so
		// arguments are not carried over.
		CommandObject ret = new CommandObject();
		ret.subsystem = subsystem;
		ret.name = name;
		ret.cid = cid;
		ret.pid = pid;
		return ret;
	}
	
	public void addArgument(CmdArg tempArg)
	{
		args.add(tempArg);
	}
	
	public static boolean isPseudoSubsystem(String subsystem)
	{
		// The match is exact and case-sensitive against the single listed subsystem; a null
		// subsystem throws.
		String[] pseudoSubsystems = new String[]{
			"Pseudo Commands - File",
		};
		for(int i = 0; i < pseudoSubsystems.length; i++)
		{
			if(subsystem.compareTo(pseudoSubsystems[i]) == 0)
				return true;
		}
		return false;
	}
}
