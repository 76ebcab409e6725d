/*
 * Starts one station with six radios and checks, through lastRecordRadio, which radio each
 * received frame is booked to. Radio 1 is KISS and radio 2 filters on source SAT1. Radios 3 and 4
 * are C2C on one shared relay, told apart by their downstream ids 2 and 9. Radios 5 and 6 are LI
 * and RAW. The recorded number is one less than the radio's N in the config keys.
 */
package edu.umich.engin.rax.gstation;

import static edu.umich.engin.rax.gstation.StationFixture.*;
import static edu.umich.engin.rax.gstation.StationTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each radio type RadioComm reads, each on a relay of its own. */
public class RadioTypesTest {
	static final String ID = "radiotest";
	static int kiss, filtered, c2c, li, raw;
	static Ground ground;
	/**
	 * The C2C relay's process is kept so that the reconnect test can kill it and start it again on
	 * the same port.
	 */
	static Process c2cRelay;

	@BeforeClass
	public static void startStation() throws Exception {
		kiss = freePort();
		filtered = freePort();
		c2c = freePort();
		li = freePort();
		raw = freePort();
		for (int port : new int[] { kiss, filtered, li, raw })
			relay(port);
		c2cRelay = relay(c2c);
		ground = start(station(ID, "radio.1.port", "" + kiss,
				"radio.2.name", "Filtered", "radio.2.port", "" + filtered, "radio.2.source_filter", "SAT1",
				"radio.3.name", "C2C A", "radio.3.type", "C2C", "radio.3.address", "localhost",
				"radio.3.port", "" + c2c, "radio.3.tncport", "1", "radio.3.downstreamid", "2",
				"radio.4.name", "C2C B", "radio.4.type", "C2C", "radio.4.address", "localhost",
				"radio.4.port", "" + c2c, "radio.4.tncport", "1", "radio.4.downstreamid", "9",
				"radio.5.name", "Lithium", "radio.5.type", "LI", "radio.5.address", "localhost",
				"radio.5.port", "" + li, "radio.5.tncport", "1",
				"radio.6.name", "Raw", "radio.6.type", "RAW", "radio.6.address", "localhost",
				"radio.6.port", "" + raw, "radio.6.tncport", "1"));
	}

	@Test
	public void sourceFilterDropsFramesFromAnotherCallsign() throws Exception {
		int n = PktListModel.getPackets().size();
		// The filtered radio drops this frame from OTHER, so it never shows and is not counted;
		// the count check below expects only 7.2 and 7.3.
		send(filtered, frame(3, 1, beacon(7100), "OTHER"));
		show(ground, kiss, frame(3, 1, beacon(7200), "OTHER"), "7.2");
		assertEquals(0, lastRecordRadio(ID));
		show(ground, filtered, frame(3, 1, beacon(7300), "SAT1"), "7.3");
		assertEquals(1, lastRecordRadio(ID));
		assertEquals(n + 2, PktListModel.getPackets().size());
	}

	@Test
	public void c2cFramesGoToTheRadioOfTheirDownstreamId() throws Exception {
		// The KISS port byte is the downstream id plus one, so 10 selects C2C B (downstream 9),
		// which is booked as 3.
		show(ground, c2c, KissParser.encode(rap(3, 1, beacon(7400)), 9 + 1), "7.4");
		assertEquals(3, lastRecordRadio(ID));
		show(ground, c2c, KissParser.encode(rap(3, 1, beacon(7500)), 2 + 1), "7.5");
		assertEquals(2, lastRecordRadio(ID));
	}

	@Test
	public void c2cRadiosKeepTheirIdsAndSendAfterTheRadioReconnects() throws Exception {
		c2cRelay.destroy();
		c2cRelay.waitFor();
		c2cRelay = relay(c2c);
		Thread.sleep(6500); // the listener waits 5 s before it connects again
		show(ground, c2c, KissParser.encode(rap(3, 1, beacon(7800)), 9 + 1), "7.8");
		// After the reconnect the ids are unchanged, with 9 still booked as 3 and 2 as 2.
		assertEquals(3, lastRecordRadio(ID));
		show(ground, c2c, KissParser.encode(rap(3, 1, beacon(7900)), 2 + 1), "7.9");
		assertEquals(2, lastRecordRadio(ID));

		// Transmitting is allowed only inside this block, and the finally block turns it off
		// again.
		ground.radioComm.transmit_allowed = true;
		try (Socket peer = new Socket("localhost", c2c)) {
			peer.setSoTimeout(5000);
			// The pause gives the new connection time to be in place before the station sends.
			Thread.sleep(300);
			ground.radioComm.send(new byte[] { 1, 2 }, 3);
			// Sending to radio 3 (C2C B) is expected to put its downstream id 9 in front of the
			// two payload bytes.
			assertArrayEquals(new byte[] { 9, 1, 2 }, peer.getInputStream().readNBytes(3));
		} finally {
			ground.radioComm.transmit_allowed = false;
		}
	}

	@Test
	public void lithiumAndRawRadiosPassTheRapOn() throws Exception {
		show(ground, li, LithiumParser.encode(rap(3, 1, beacon(7600))), "7.6");
		assertEquals(4, lastRecordRadio(ID));
		show(ground, raw, rap(3, 1, beacon(7700)), "7.7");
		assertEquals(5, lastRecordRadio(ID));
	}
}
