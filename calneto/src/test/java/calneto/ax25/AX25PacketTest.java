package calneto.ax25;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class AX25PacketTest {

	/**
	 * Shifts each character left one bit, as address bytes are stored.
	 */
	static byte[] shifted(String s) {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (s.charAt(i) << 1);
		return b;
	}

	/** The layout RadioComm's KissParser reads: source at 7..12, payload from 16; CALL-N round trips. */
	@Test
	public void frameLayout() throws Exception {
		AX25Packet p = new AX25Packet("N0CALL-7", "GS", AX25Packet.UI, (byte) 0xF0);
		p.setData("hi".getBytes());
		byte[] f = p.getKissData();
		// 15 header bytes, the PID and two data bytes.
		assertEquals(18, f.length);
		assertArrayEquals(shifted("GS    "), Arrays.copyOfRange(f, 0, 6));
		// Masking with 0x7F leaves the command/response bit out of the check.
		assertEquals(0x60, f[6] & 0x7F);
		assertArrayEquals(shifted("N0CALL"), Arrays.copyOfRange(f, 7, 13));
		assertEquals(0x60 | 7 << 1 | 1, f[13] & 0x7F);
		assertEquals(0x03, f[14]);
		assertEquals((byte) 0xF0, f[15]);
		assertEquals("hi", new String(f, 16, 2));

		AX25Packet back = new AX25Packet(f);
		assertEquals("N0CALL-7", back.getSource());
		assertEquals("GS", back.getDestination());
		assertEquals(AX25Packet.UI, back.getType());
		assertEquals("hi", new String(back.getData()));

		AX25Packet i = new AX25Packet(new AX25Packet("A-15", "B", AX25Packet.I, 5, 2, (byte) 0xF0,
				new byte[] { 9 }).getKissData());
		assertEquals("A-15 B 3 5 2 1", i.getSource() + " " + i.getDestination() + " " + i.getType() + " "
				+ i.getNs() + " " + i.getNr() + " " + i.getData().length);

		// In order: an empty call, seven characters, an SSID above 15, and an SSID that is not a
		// number.
		for (String call : new String[] { "", "SEVENCH", "AB-16", "AB-X" }) {
			try {
				new AX25Packet(call, "GS", AX25Packet.UI, (byte) 0xF0);
				fail(call);
			} catch (AX25Exception e) {
				assertEquals("AX25Packet: invalid callsign " + call, e.getMessage());
			}
		}
	}
}
