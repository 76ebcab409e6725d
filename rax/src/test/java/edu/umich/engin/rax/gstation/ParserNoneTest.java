package edu.umich.engin.rax.gstation;

import static edu.umich.engin.rax.gstation.StationFixture.*;
import static edu.umich.engin.rax.gstation.StationTest.*;

import org.junit.Test;

/** client.parser=NONE takes the payload of a frame as the beacon itself. */
public class ParserNoneTest {
	@Test
	public void payloadIsTheBeacon() throws Exception {
		int radio = freePort();
		relay(radio);
		Ground ground = start(station("nonetest", "radio.1.port", "" + radio, "radio.2.port", "" + radio,
				"client.parser", "NONE"));
		// The AX.25 payload is the bare beacon with no RAP around it, and 6800 mV shows as 6.8.
		show(ground, radio, KissParser.encode(ax25("SAT1", beacon(6800)), 1), "6.8");
	}
}
