package edu.umich.engin.rax.gstation;

/**
 * One satellite of satellites.xml: several versions may share a name, each with its own sid.
 */
public class SatelliteObject
{
	private String name;
	private String version;
	/**
	 * Tells apart versions that share a name; stays 0 until setSid is called.
	 */
	private int sid;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public int getSid() {
		return sid;
	}
	public void setSid(int sid) {
		this.sid = sid;
	}
}
