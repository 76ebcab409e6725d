package edu.umich.engin.rax.gstation;

import static edu.umich.engin.rax.gstation.StationFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Uploads to the operations web stand-in; the last test closes the day file as the window does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UploadTest {
	static final byte[] BEACON = StationTest.beacon(7400);
	/**
	 * The time in the id makes day-file names unique for each run; removeDayFiles deletes every
	 * file starting with it, including the "x" file.
	 */
	static final String id = "up" + System.currentTimeMillis();
	/**
	 * This directory is cleared before the station starts, so no stale upload can satisfy an
	 * assertion.
	 */
	static final File uploads = new File("../uploads-UploadTest");
	static int radio;
	static Ground ground;

	@BeforeClass
	public static void startStation() throws Exception {
		delete(uploads);
		radio = freePort();
		relay(radio);
		int web = freePort(), parts = freePort();
		stub("OpsServer", web, "" + web, "" + parts, "station1", "secret", new File("").getAbsolutePath(),
				uploads.getPath());
		ground = start(config("radio.1.port", "" + radio, "radio.2.port", "" + radio, "server.mode", "BYPASS",
				"client.id", id, "fileupload.address", "http://localhost:" + web));
	}

	@AfterClass
	public static void removeDayFiles() {
		for (File f : new File(".").listFiles((d, n) -> n.startsWith(id)))
			f.delete();
	}

	@Test
	public void a_configPostedAtStart() throws Exception {
		assertEquals(text(new File("config.props")), text(new File(uploads, "config.props")));
	}

	@Test
	public void b_periodicUploadPostsNewRecordsThenAppendsNextBatch() throws Exception {
		File posted = new File(uploads, id);
		send(radio, frame(3, 1, BEACON, "SAT1"));
		send(radio, frame(3, 1, BEACON, "SAT1"));
		File day = new File(DataSaver.getInstance().cur_filename);
		// Periodic uploads append new records to uploads/<id>, so the test waits until that file
		// is as long as the day file.
		waitFor(() -> posted.length() == day.length(), 20000);
		assertEquals(text(day), text(posted));
		long first = posted.length();

		send(radio, frame(3, 1, BEACON, "SAT2"));
		// A third record must be appended as a later batch, so the day file grows and the posted
		// copy catches up again.
		waitFor(() -> posted.length() == day.length() && day.length() > first, 20000);
		assertEquals(text(day), text(posted));
	}

	@Test
	public void c_serverMenuSendsTodaysAndAllDayFilesOfThisStation() throws Exception {
		send(radio, frame(3, 1, BEACON, "SAT1"));
		File day = new File(DataSaver.getInstance().cur_filename);
		// The second name starts with id + "x", a different station id, so Send All Historic Data
		// must skip it.
		File old = new File(id + "_data_backup_01002020.dat"), other = new File(id + "x_data_backup_01002020.dat");
		Files.writeString(old.toPath(), "old records\n");
		Files.writeString(other.toPath(), "other station\n");

		click(ground.getJMenuBar(), "Send Today's Historic Data");
		assertEquals(text(day), text(new File(uploads, day.getName())));
		assertFalse(new File(uploads, old.getName()).exists());

		// The uploaded copy is removed, so the next assertion proves Send All posted the file
		// again.
		new File(uploads, day.getName()).delete();
		click(ground.getJMenuBar(), "Send All Historic Data");
		assertEquals(text(day), text(new File(uploads, day.getName())));
		assertEquals("old records\n", text(new File(uploads, old.getName())));
		assertFalse(new File(uploads, other.getName()).exists());
	}

	/** What the window's close handler does before System.exit, which would end the test JVM. */
	@Test
	public void d_closingPostsDayFileAndConfig() throws Exception {
		File day = new File(DataSaver.getInstance().cur_filename);
		// Both uploaded copies are deleted first, so the assertions show closeDataFile(true)
		// posted them again.
		new File(uploads, day.getName()).delete();
		new File(uploads, "config.props").delete();
		DataSaver.getInstance().closeDataFile(true);
		assertEquals(text(day), text(new File(uploads, day.getName())));
		assertEquals(text(new File("config.props")), text(new File(uploads, "config.props")));
	}

	static String text(File f) throws Exception {
		// ISO-8859-1 maps each byte to one char, so files compare byte for byte, as OpsServer
		// stores them.
		return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
	}
}
