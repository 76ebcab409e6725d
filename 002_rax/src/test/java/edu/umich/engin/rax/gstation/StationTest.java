package edu.umich.engin.rax.gstation;

import static edu.umich.engin.rax.gstation.StationFixture.*;
import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

public class StationTest {
	static int radio;
	static Ground ground;

	@BeforeClass
	public static void startStation() throws Exception {
		radio = freePort();
		relay(radio);
		ground = start(config("radio.1.port", "" + radio, "radio.2.port", "" + radio, "server.mode", "BYPASS"));
	}

	@Test
	public void beaconShowsInPacketListAndSummary() throws Exception {
		send(radio, frame(3, 1, hex("0128e81c9cffe803000006ffffff0000364201"), "SAT1"));
		waitFor(() -> PktListModel.getPackets().size() == 1, 5000);
		List<JTable> tables = find(ground.getContentPane(), JTable.class, t -> true);
		BeaconObject voltage = null;
		for (JTable t : tables)
			for (int r = 0; r < t.getRowCount(); r++)
				if (((BeaconObject) t.getValueAt(r, 0)).getName().equals("Battery Voltage"))
					voltage = (BeaconObject) t.getValueAt(r, 1);
		assertEquals("7.4", voltage.getValueAsText());
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
