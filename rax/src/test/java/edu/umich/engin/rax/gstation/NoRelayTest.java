/*
 * Starts a station in RELAY mode with server.port 0, next to an OpsServer stub that would store
 * uploads in its own folder. After one beacon is received and the day file is closed, it checks
 * that neither the config nor the day file was uploaded and that no thread is running
 * ClientListener code.
 */
package edu.umich.engin.rax.gstation;

import static edu.umich.engin.rax.gstation.StationFixture.*;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class NoRelayTest {
	@Test
	public void serverPortZeroStartsNoRelayAndTurnsUploadsOff() throws Exception {
		// The timestamp makes the client id, and so the upload paths, unique to each run.
		String id = "nr" + System.currentTimeMillis();
		File uploads = new File("../uploads-NoRelayTest");
		delete(uploads);
		int radio = freePort(), web = freePort(), parts = freePort();
		relay(radio);
		stub("OpsServer", web, "" + web, "" + parts, "station1", "secret", ".", uploads.getPath());
		start(config("radio.1.port", "" + radio, "radio.2.port", "" + radio, "server.mode", "RELAY",
				"server.port", "0", "client.id", id, "fileupload.address", "http://localhost:" + web));

		send(radio, frame(3, 1, UploadTest.BEACON, "SAT1"));
		// Waiting for the first packet shows that reception works even without the relay.
		waitFor(() -> PktListModel.getPackets().size() == 1, 5000);
		DataSaver.getInstance().closeDataFile(true);
		// The day file name is read after closing, and the local copy is then deleted.
		String day = DataSaver.getInstance().cur_filename;
		new File(day).delete();
		assertFalse(new File(uploads, "config.props").exists());
		assertFalse(new File(uploads, day).exists());
		assertFalse(Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.anyMatch(f -> f.getClassName().equals(ClientListener.class.getName())));
	}
}
