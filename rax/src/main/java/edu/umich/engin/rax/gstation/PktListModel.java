/*
 * Keeps the packet history in static fields, so every instance and the static helpers share one
 * packet vector, one beacon list and one latest packet. addPacket timestamps each packet and keeps
 * at most 200 of them, dropping the oldest first.
 */
package edu.umich.engin.rax.gstation;

import edu.umich.engin.rax.librap.RadioPacket;

import java.util.Date;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

public class PktListModel implements ListModel 
{
	private static Vector<RadioPacket> packets;
	private static Vector<BeaconObject> beaconObjects;
	private static RadioPacket latestPacket;

	public static final int numHistoricPackets = 200;
	
	/**
	 * Replaces the shared vector for every instance, not only this one.
	 */
	public PktListModel(Vector<RadioPacket> pkt){
		packets = pkt;
	}
	
	public PktListModel(){
		
	}
	
	/**
	 * Listeners are dropped, so lists built on this model are never told of changes; PktListView
	 * rebuilds its list instead.
	 */
	public void addListDataListener(ListDataListener l) {
		// Do nothing
	}

	public Object getElementAt(int index) {
		return packets.get(index);
	}

	public int getSize() {
		return packets.size();
	}

	public void removeListDataListener(ListDataListener l) {
		// Do nothing
	}

	public static Vector<RadioPacket> getPackets() {
		return packets;
	}

	public static void setPackets(Vector<RadioPacket> packets) {
		PktListModel.packets = packets;
	}

	public static Vector<BeaconObject> getBeaconObjects() {
		return beaconObjects;
	}

	public static void setBeaconObjects(Vector<BeaconObject> beaconObjects) {
		PktListModel.beaconObjects = beaconObjects;
	}
	
	public static void addPacket(RadioPacket packet, Date recvd) {
		// At 200 entries the oldest is removed before the add, so the size stays at 200.
		if(packets.size() >= numHistoricPackets)
			packets.removeElementAt(0);

		packet.setTime(recvd);
		packets.add(packet);
		latestPacket = packet;
	}

	public static Object getLatestPacket() {
		return latestPacket;
	}
}
