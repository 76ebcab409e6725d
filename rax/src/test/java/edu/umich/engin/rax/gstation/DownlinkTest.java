/*
 * Checks how the station handles file downlink, on the station start and Swing helpers of
 * CommandViewTest. An OpsServer stub process stands in for the operations server on the client
 * port, and it checks the station's username and password. Received DAP parts become files named
 * file_N/part_NNNN. The "Request Missing File Parts" pseudo command and the autodownload option
 * turn the gaps into download commands. The last test reads and writes the MySQL tables the
 * station uses, with the connection settings from config().
 */
package edu.umich.engin.rax.gstation;

import static edu.umich.engin.rax.gstation.CommandViewTest.*;
import static edu.umich.engin.rax.gstation.StationFixture.*;
import static org.junit.Assert.*;

import edu.umich.engin.rax.libcom.FileDownlinkInfo;
import edu.umich.engin.rax.librap.CommandPacket;
import edu.umich.engin.rax.librap.DataPacket;
import edu.umich.engin.rax.librap.Librap;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JWindow;

import org.junit.BeforeClass;
import org.junit.Test;

/** Part files, the missing-parts request to the operations server, the command database. */
public class DownlinkTest {
	/**
	 * http is only given to the stub and the station as the upload address, and parts is the port
	 * the stub listens on.
	 */
	static int http, parts;
	/**
	 * Kept so that tests can stop it and restart it with another password; every test that stops
	 * it starts a "secret" one again.
	 */
	static Process ops;

	@BeforeClass
	public static void startStation() throws Exception {
		// This must be set before relay(radio) and start(), since both read CommandViewTest.radio.
		CommandViewTest.radio = freePort();
		http = freePort();
		parts = freePort();
		relay(radio);
		ops = ops("secret");
		// The station logs in as station1 with "secret", matching the stub that ops("secret")
		// starts.
		CommandViewTest.start("client.port", "" + parts, "client.username", "station1",
				"client.password", "secret", "fileupload.address", "http://localhost:" + http);
	}

	static Process ops(String password) throws Exception {
		return stub("OpsServer", parts, "" + http, "" + parts, "station1", password,
				new File(".").getAbsolutePath(), new File("uploads").getAbsolutePath());
	}

	@Test
	public void dapPacketsLeavePartFiles() throws Exception {
		receiveParts(3, 1, 2, 5);
		assertEquals("data of part 2", new String(Files.readAllBytes(new File("file_3/part_0002").toPath())));
		// Part 3 was never sent, so its file must not exist.
		assertFalse(new File("file_3/part_0003").exists());
	}

	@Test
	public void pseudoCommandQueuesDownlinkOfMissingParts() throws Exception {
		receiveParts(3, 1, 2, 5);
		click(cv.getJMenuBar(), "Clear");
		add("Pseudo Commands - File", "Request Missing File Parts", 10, 0, 0, "3");
		// The pseudo command adds three real commands. File 3 has parts 1, 2 and 5 of 5, so the
		// download covers parts 3 to 4.
		assertEquals(List.of("Set FCPU Time", "FCPU - Change Downlink Radio", "Download DAP File Part"), names());
		String dap = items().get(2).toString();
		assertTrue(dap, dap.contains("FileNumber = 3 From File Part = 3 To File Part = 4 "));
		// the downloads come one second after the radio command
		long radioAt = ((CommandInstance) items().get(1)).getDateTime().getTimeInMillis();
		assertEquals(radioAt + 1000, ((CommandInstance) items().get(2)).getDateTime().getTimeInMillis());
	}

	@Test
	public void completeFileShowsNothingToRequestAndWrongPasswordPrintsError() throws Exception {
		delete(new File("file_8"));
		new File("file_8").mkdir();
		// File 8 holds only part_0001.
		Files.write(new File("file_8/part_0001").toPath(), new byte[] { 1 });
		add("Pseudo Commands - File", "Request Missing File Parts", 10, 0, 0, "8");
		JButton ok = null;
		for (Window w : Window.getWindows())
			if (w instanceof JWindow && w.isShowing())
				for (JButton b : find((JWindow) w, JButton.class, b -> b.getText().startsWith("No fileparts of file 8 ")))
					ok = b;
		// The test expects a showing window with a button whose text starts with "No fileparts of
		// file 8 ".
		assertNotNull("no 'No fileparts ... to re-request' window", ok);
		JButton button = ok;
		on(button::doClick);

		ops.destroy();
		ops.waitFor();
		// A stub with a password other than "secret" makes the station's request fail.
		ops = ops("other");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// The error only shows on standard output, so output is captured around this add.
			add("Pseudo Commands - File", "Request Missing File Parts", 10, 0, 0, "3");
		} finally {
			System.setOut(out);
			ops.destroy();
			ops.waitFor();
			// The finally block restores standard output and a "secret" stub, even when the add
			// throws, so later tests still have a working server.
			ops = ops("secret");
		}
		assertTrue(printed.toString(), printed.toString().contains("Error: problem requesting missing fileparts"));
	}

	/**
	 * The timeout stops the run if the station waits forever for an answer that never comes.
	 */
	@Test(timeout = 30000)
	public void serverClosingBeforeItsAnswerEndsPrintsError() throws Exception {
		ops.destroy();
		ops.waitFor();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		// The stub is stopped first so that this socket can take its port.
		try (ServerSocket server = new ServerSocket(parts)) {
			// it reads the request up to its 0 and closes without a word
			new Thread(() -> {
				try (Socket c = server.accept()) {
					// read() > 0 stops at the request's 0 byte or at the end of the stream; the
					// socket then closes without a reply.
					while (c.getInputStream().read() > 0)
						;
				} catch (IOException e) {
				}
			}).start();
			add("Pseudo Commands - File", "Request Missing File Parts", 10, 0, 0, "3");
		} finally {
			System.setOut(out);
			// try-with-resources has closed the server socket before this runs, so the new stub
			// can take the port.
			ops = ops("secret");
		}
		assertTrue(printed.toString(), printed.toString().contains("Error: problem requesting missing fileparts"));
	}

	@Test
	public void autodownloadAfterDapTimeoutSendsDownlinkOfMissingParts() throws Exception {
		SENT.delete();
		autodownload(true);
		try {
			receiveParts(3, 1, 2, 5);
			// Up to 35 s are allowed for the station to notice the missing parts and send on its
			// own.
			waitFor(() -> decode() != null, 35000);
			List<CommandPacket> caps = caps(decode());
			CommandPacket dap = caps.get(caps.size() - 1);
			assertEquals(7, dap.getCommand());
			byte[] a = dap.getArgs();
			// The three 4-byte arguments are file 3, From 3 and To 4, the gap between parts 2 and
			// 5.
			assertEquals(List.of(3, 3, 4), List.of(Librap.byteArrayToInt(a, 0), Librap.byteArrayToInt(a, 4),
					Librap.byteArrayToInt(a, 8)));
		} finally {
			autodownload(false);
		}
	}

	@Test
	public void downlinkCommandIsRecordedAndMissingPartsScheduled() throws Exception {
		// The tables are emptied so the queries below see only this test's rows.
		sql("DELETE FROM in_process_file_info", "DELETE FROM command_sets", "DELETE FROM active_commands",
				"DELETE FROM historic_download_fileparts");
		click(cv.getJMenuBar(), "Clear");
		add("Flight Computer", "Downlink File", 10, 0, 0, "12", "1", "6", "10", "180");
		click(cv.getJMenuBar(), "Send Commands");
		// The row holds file 12, redundancy 10, part size 180 and command 9. The five typed values
		// are stored as 6=…&10=… in the order they were typed.
		assertEquals(List.of("12 10 180 9 6=12&7=1&8=6&9=10&10=180"), query(
				"SELECT filenum, redundancy_percentage, part_size, command_id, command_args FROM in_process_file_info"));

		// Parts 1, 2 and 5 of a 6-part file 12 are recorded, so 3 of 6 are downlinked and 3, 4 and
		// 6 are missing.
		sql("INSERT INTO historic_download_fileparts VALUES (12, 1, 6), (12, 2, 6), (12, 5, 6)");
		FileDownlinkInfo info = CommandView.getFileDownlinkInformation(12);
		assertEquals(3, info.getNumDownlinked());
		assertEquals(6, info.getTotNumParts());
		assertEquals(List.of(3, 4, 6), info.getMissingParts());
		// File 13 has no row, so the lookup gives null.
		assertNull(CommandView.getFileDownlinkInformation(13));

		autodownload(true);
		try {
			// Autodownload is on only for this call and is switched off in the finally block.
			cv.autoFileDownloadTriggerMCubed(12);
		} finally {
			autodownload(false);
		}
		List<String> sets = query("SELECT ID, name, sequential FROM command_sets");
		assertEquals(List.of("1 Automated Redownlink For Missing Parts of File #12 1"), sets);
		// One command per missing part, each with From and To set to that part and a redundancy of
		// 0.
		assertEquals(List.of("1 1 9 6=12&7=3&8=3&9=0&10=180", "1 1 9 6=12&7=4&8=4&9=0&10=180",
				"1 1 9 6=12&7=6&8=6&9=0&10=180"),
				query("SELECT set_id, subsystem, command, arguments FROM active_commands ORDER BY id"));
	}

	/** DAP packets of these parts of a file, through the radio stand-in; waits for the part files. */
	static void receiveParts(int file, int... numbers) throws Exception {
		// Old part files are removed first, so the existence checks below cannot pass on earlier
		// runs' files.
		delete(new File("file_" + file));
		for (int p : numbers) {
			byte[] data = ("data of part " + p).getBytes();
			DataPacket dap = new DataPacket();
			dap.setFileNum(file);
			dap.setFilePart(p);
			dap.setTotalParts(5);
			dap.setData(data);
			// The length field must count the DAP header as well as the data.
			dap.setLength(data.length + Librap.DAP_HEAD_LENGTH);
			send(radio, frame(1, 1, dap.getBytes(), "SAT1"));
		}
		for (int p : numbers) {
			File f = new File(String.format("file_%d/part_%04d", file, p));
			// Each listed part gets up to 5 s to be written.
			waitFor(f::exists, 5000);
		}
	}

	static void autodownload(boolean on) throws Exception {
		// Only clicks when the state differs, so asking for the current state twice is harmless.
		if (menuItem(cv.getJMenuBar(), "Autodownload Complete File").isSelected() != on)
			click(cv.getJMenuBar(), "Autodownload Complete File");
	}

	static Connection db() throws Exception {
		Properties p = config();
		// db.address and db.name are joined with nothing between them, so any separator has to be
		// part of one of the two values.
		return DriverManager.getConnection("jdbc:mysql://" + p.getProperty("db.address") + p.getProperty("db.name"),
				p.getProperty("db.username"), p.getProperty("db.password"));
	}

	static void sql(String... statements) throws Exception {
		try (Connection c = db(); Statement s = c.createStatement()) {
			for (String st : statements)
				s.executeUpdate(st);
		}
	}

	/** Each row as its columns joined by spaces. */
	static List<String> query(String q) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = db(); ResultSet r = c.createStatement().executeQuery(q)) {
			while (r.next()) {
				List<String> cols = new ArrayList<>();
				for (int i = 1; i <= r.getMetaData().getColumnCount(); i++)
					cols.add(r.getString(i));
				// A NULL column shows up as "null" in the joined row.
				rows.add(String.join(" ", cols));
			}
		}
		return rows;
	}
}
