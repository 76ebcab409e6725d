package edu.umich.engin.rax.gstation;

import static edu.umich.engin.rax.gstation.StationFixture.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import calneto.ax25.AX25Packet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Relay to the upstream stand-in, with no operations web server listening. */
public class RelayTest {
	/**
	 * The client id is unique per run, and the day files removed after the class start with it.
	 */
	static final String id = "rt" + System.currentTimeMillis();
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	static int radio1, radio2, web;
	static Socket upstream;
	static Ground ground;

	@BeforeClass
	public static void startStation() throws Exception {
		PrintStream console = System.out;
		// Every byte still reaches the console and is also copied into printed.
		System.setOut(new PrintStream(new FilterOutputStream(console) {
			public void write(int b) throws IOException {
				super.write(b);
				printed.write(b);
			}
		}, true));
		radio1 = freePort();
		radio2 = freePort();
		int up = freePort();
		web = freePort();
		relay(radio1);
		relay(radio2);
		relay(up);
		ground = start(config("radio.1.port", "" + radio1, "radio.2.port", "" + radio2, "server.mode", "RELAY",
				"server.port", "" + up, "client.id", id, "fileupload.address", "http://localhost:" + web));
		upstream = new Socket("localhost", up);
		// The 5 s read timeout turns a frame that never arrives into a failure instead of a hang.
		upstream.setSoTimeout(5000);
		Thread.sleep(500);
	}

	@AfterClass
	public static void removeDayFiles() {
		for (File f : new File(".").listFiles((d, n) -> n.startsWith(id)))
			f.delete();
	}

	@Test
	public void receivedFrameGoesUpstreamKissFramedWithItsRadioNumber() throws Exception {
		byte[] rap = rap(3, 1, UploadTest.BEACON);
		send(radio2, KissParser.encode(ax25("SAT1", rap), 1));
		// Upstream gets the bare RAP, KISS-framed with port 2 because it came in on radio 2.
		byte[] expected = KissParser.encode(rap, 2);
		assertArrayEquals(expected, upstream.getInputStream().readNBytes(expected.length));
	}

	@Test
	public void upstreamFrameIsWrittenAsKissUiFrameForItsRadio() throws Exception {
		File out = new File("temp_cmd_binfile.dat");
		out.delete();
		// The payload holds 0xC0 and 0xDB, so KISS has to escape both bytes on the way out.
		byte[] payload = { 1, (byte) 0xC0, 2, (byte) 0xDB, 3 };
		// the frame arrives in two pieces
		byte[] frame = KissParser.encode(payload, 2);
		// The frame is split after 4 bytes and the halves are sent 300 ms apart, so the station
		// has to join the pieces into one frame.
		upstream.getOutputStream().write(frame, 0, 4);
		Thread.sleep(300);
		upstream.getOutputStream().write(frame, 4, frame.length - 4);
		waitFor(out::exists, 5000);
		// The extra wait lets the station finish writing the file after it appears.
		Thread.sleep(200);
		AX25Packet ui = new AX25Packet("GROUND", "CQ", 4, (byte) 0xF0);
		ui.setData(payload);
		// The expected bytes are an AX.25 UI frame from GROUND to CQ, KISS-framed for radio 2.
		assertArrayEquals(KissParser.encode(ui.getKissData(), 2), Files.readAllBytes(out.toPath()));
	}

	@Test
	public void webServerDownPrintsMessagesAndStationKeepsReceiving() throws Exception {
		assertTrue(printed.toString().contains("Uploading config.props to ops servers..."));
		int before = PktListModel.getPackets().size();
		send(radio1, frame(3, 1, UploadTest.BEACON, "SAT1"));
		waitFor(() -> printed.toString().contains("Trouble posting data to ops Servers..."), 15000);
		click(ground.getJMenuBar(), "Send Today's Historic Data");
		click(ground.getJMenuBar(), "Send All Historic Data");
		String day = "Uploading " + DataSaver.getInstance().cur_filename + " to ops servers...";
		// The day file message must appear at least twice, once from each menu item.
		assertTrue(printed.toString().indexOf(day) != printed.toString().lastIndexOf(day));
		send(radio1, frame(3, 1, UploadTest.BEACON, "SAT2"));
		// Both beacons are still received while the posts fail.
		waitFor(() -> PktListModel.getPackets().size() == before + 2, 5000);

		// the records the failed posts held go up with the next round
		File uploads = new File("../uploads-RelayTest"), posted = new File(uploads, id);
		File records = new File(DataSaver.getInstance().cur_filename);
		delete(uploads);
		stub("OpsServer", web, "" + web, "" + freePort(), "station1", "secret", new File("").getAbsolutePath(),
				uploads.getPath());
		// The posted copy is compared once it reaches the local day file's length, giving up to 20
		// s for the next upload round.
		waitFor(() -> posted.length() == records.length(), 20000);
		assertArrayEquals(Files.readAllBytes(records.toPath()), Files.readAllBytes(posted.toPath()));
	}
}
