/*
 * Drives a running station through its window. One station is started once for the whole class,
 * with both radios on one KissRelay port. Tests push KISS frames into the relay as another client
 * and then read the results back from the shared packet list model, the summary table cells, the
 * response panels and the day file on disk. The command view's menu writes outgoing frames to
 * temp_cmd_binfile.dat, and the send tests read them from there. The static helpers are also used
 * by other station test classes with their own Ground.
 */
package edu.umich.engin.rax.gstation;

import static edu.umich.engin.rax.gstation.StationFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.umich.engin.rax.librap.Librap;
import edu.umich.engin.rax.librap.RadioPacket;

import java.awt.Color;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Beacons, menus, packet list and day files, in a station with two KISS radios on one relay. */
public class StationTest {
	static final String ID = "sttest";
	/**
	 * Hex text of an example beacon payload, two characters per byte; beacon() turns it into bytes
	 * and changes only the voltage.
	 */
	static final String BEACON = "0128e81c9cffe803000006ffffff0000364201";
	static int radio;
	static Ground ground;

	@BeforeClass
	public static void startStation() throws Exception {
		// Both radio ports point at the same relay, so each frame sent by a test reaches the two
		// radio connections of the station.
		radio = freePort();
		relay(radio);
		ground = start(station(ID, "radio.1.port", "" + radio, "radio.2.port", "" + radio));
	}

	/** The shipped config with these changes, without relay or uploads, and no old day file of id. */
	static Properties station(String id, String... keyValues) throws Exception {
		// Earlier day files of this id are deleted, so dayFile() later finds exactly one file.
		for (File f : new File(".").listFiles((d, n) -> n.startsWith(id + "_data_backup_")))
			f.delete();
		Properties p = config(keyValues);
		p.setProperty("server.mode", "BYPASS");
		p.setProperty("client.id", id);
		// client.port and the upload address get ports that freePort just released and that
		// nothing here listens on.
		p.setProperty("client.port", "" + freePort());
		p.setProperty("fileupload.address", "http://localhost:" + freePort());
		return p;
	}

	@Test
	public void windowShowsTabsPacketListLogoMenusAndCallsign() throws Exception {
		assertTrue(ground.isShowing());
		JTabbedPane tabs = find(ground.getContentPane(), JTabbedPane.class, t -> true).get(0);
		assertEquals("Summary Panel", tabs.getTitleAt(0));
		assertEquals("Responses", tabs.getTitleAt(1));
		assertEquals(1, find(ground.getContentPane(), JList.class, l -> l.isShowing()).size());
		assertEquals(1, find(ground.getContentPane(), JLabel.class, l -> l.getIcon() != null).size());
		List<String> menus = new ArrayList<>();
		JMenuBar bar = ground.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			menus.add(bar.getMenu(i).getText());
		assertEquals(List.of("File", "View", "Server", "Satellites", "Radio"), menus);
		assertEquals("GROUND", callsignField().getText());
	}

	@Test
	public void packetListGoesWithoutLogoWhenItsFileIsMissing() throws Exception {
		PktListView view = onEdt(() -> new PktListView("no_such_logo.gif"));
		assertEquals(1, find(view, JList.class, l -> true).size());
		assertEquals(0, find(view, JLabel.class, l -> l.getIcon() != null).size());
	}

	@Test
	public void beaconsShowTimeValuesUnitsStatusAndABadChecksumIsDropped() throws Exception {
		// beacon(7400) is shown as "7.4" in the summary; show returns once that text appears.
		show(ground, radio, frame(3, 1, beacon(7400), "SAT1"), "7.4");
		RadioPacket latest = (RadioPacket) PktListModel.getLatestPacket();
		assertTrue(System.currentTimeMillis() - latest.getTime().getTime() < 10000);
		// The last list entry is the newest packet, and its text ends with a GMT time.
		assertTrue(onEdt(() -> packetList().getModel().getElementAt(packetList().getModel().getSize() - 1))
				.toString().endsWith(" GMT"));
		String[][] expected = { { "Mode", "NOMINAL" }, { "Board Temp", "20" }, { "Battery Voltage", "7.4" },
				{ "Battery Current", "-100" }, { "Uptime", "1000" }, { "Clock Drift", "-2.5" },
				{ "Sun Angle", "45.5" }, { "Radio Power", "ON" }, { "Antenna Deployed", "false" } };
		for (String[] e : expected)
			assertEquals(e[0], e[1], value(ground, e[0]));
		assertEquals("V", onEdt(() -> cell(ground, "Battery Voltage", 2).getText()));
		assertEquals(Color.GREEN, colour("Battery Voltage"));

		// raw temperature 100 reaches high_warning, 5900 mV is under low_caution, mode 9 has no entry
		byte[] alarm = beacon(5900);
		// Byte 0 is set to a mode with no name and byte 1 to raw temperature 100, which the
		// summary shows as 50; byte 18 set to 2 turns Radio Power to OFF and Antenna Deployed to
		// true.
		alarm[0] = 9;
		alarm[1] = 100;
		alarm[18] = 2;
		show(ground, radio, frame(3, 1, alarm, "SAT1"), "5.9");
		assertEquals(Color.YELLOW, colour("Battery Voltage"));
		assertEquals(Color.RED, colour("Board Temp"));
		assertEquals("50", value(ground, "Board Temp"));
		assertEquals("UNKNOWN", value(ground, "Mode"));
		assertEquals("OFF", value(ground, "Radio Power"));
		assertEquals("true", value(ground, "Antenna Deployed"));

		byte[] bad = rap(3, 1, beacon(7000));
		// Flipping one bit in the RAP makes the station print the checksum error. Standard output
		// is captured until then and restored in finally, so later output goes to the console
		// again.
		bad[11 + 19] ^= 1; // data checksum
		int n = PktListModel.getPackets().size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			send(radio, KissParser.encode(ax25("SAT1", bad), 1));
			waitFor(() -> out.toString().contains("ERROR: RAP checksum failed."), 5000);
		} finally {
			System.setOut(console);
		}
		show(ground, radio, frame(3, 1, beacon(7100), "SAT1"), "7.1");
		// Only the good 7.1 beacon is added, which shows that the bad one was dropped and not
		// stored.
		assertEquals(n + 1, PktListModel.getPackets().size());
	}

	@Test
	public void beaconsSentBackToBackAllShow() throws Exception {
		ByteArrayOutputStream burst = new ByteArrayOutputStream();
		// Three frames for 6010, 6020 and 6030 mV go out in one write, so the station must split
		// back-to-back KISS frames.
		for (int mv = 6010; mv <= 6030; mv += 10)
			burst.write(frame(3, 1, beacon(mv), "SAT1"));
		Vector<RadioPacket> p = PktListModel.getPackets();
		int n = p.size();
		send(radio, burst.toByteArray());
		waitFor(() -> p.size() >= n + 3, 5000);
		assertEquals(6010, voltage(p.get(n)));
		assertEquals(6030, voltage(p.get(n + 2)));

		// two raps in one frame, the first ending in the byte that starts the second
		byte[] first = rap(3, 1, beacon(6040));
		// Stepping the voltage changes the RAP bytes until the first RAP ends in 0xAB; the loop
		// has no upper bound.
		for (int mv = 6041; first[first.length - 1] != (byte) 0xAB; mv++)
			first = rap(3, 1, beacon(mv));
		ByteArrayOutputStream two = new ByteArrayOutputStream();
		two.write(first);
		two.write(rap(3, 1, beacon(6050)));
		send(radio, KissParser.encode(ax25("SAT1", two.toByteArray()), 1));
		waitFor(() -> p.size() >= n + 5, 5000);
		assertEquals(6050, voltage(p.get(n + 4)));
	}

	@Test
	public void kissEscapedBytesInABeaconDecode() throws Exception {
		byte[] b = beacon(7700);
		// Uptime is read low byte first, so 0xC0 then 0xDB gives 0xDBC0 = 56256; both bytes need
		// KISS escaping on the way.
		b[6] = (byte) 0xC0; // FEND and FESC in Uptime
		b[7] = (byte) 0xDB;
		show(ground, radio, frame(3, 1, b, "SAT1"), "7.7");
		assertEquals("" + 0xDBC0, value(ground, "Uptime"));
	}

	@Test
	public void olderPacketShowsAgainAndClearEmptiesTheList() throws Exception {
		show(ground, radio, frame(3, 1, beacon(7200), "SAT1"), "7.2");
		show(ground, radio, frame(3, 1, beacon(7300), "SAT1"), "7.3");
		onEdt(() -> {
			// Size - 2 is the 7.2 beacon; selecting it makes the summary show that older packet
			// again.
			packetList().setSelectedIndex(packetList().getModel().getSize() - 2);
			return null;
		});
		assertEquals("7.2", value(ground, "Battery Voltage"));
		// Clear empties the static packet vector and the list view.
		click(ground.getJMenuBar(), "Clear");
		assertEquals(0, PktListModel.getPackets().size());
		assertEquals(0, (int) onEdt(() -> packetList().getModel().getSize()));
	}

	@Test
	public void everyFrameIsAppendedToTheDayFileAsBase64() throws Exception {
		byte[] rap = rap(3, 1, beacon(6900));
		show(ground, radio, KissParser.encode(ax25("SAT1", rap), 1), "6.9");
		File day = dayFile(ID);
		assertTrue(day.getName(), day.getName().matches(ID + "_data_backup_\\d{8}\\.dat"));
		String b64 = Base64.getEncoder().encodeToString(rap);
		Pattern record = Pattern.compile("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d \\(0, " + rap.length + "\\)\n"
				+ Pattern.quote(b64) + "\n\n");
		assertTrue(record.matcher(new String(Files.readAllBytes(day.toPath()))).find());
	}

	@Test
	public void responsesShowAsTextAndHex() throws Exception {
		// Flag 6 text goes to the Command Response panel, and flag 7 bytes show as hex in Memory
		// Dump.
		send(radio, frame(6, 1, "heater on".getBytes(), "SAT1"));
		send(radio, frame(7, 1, new byte[] { 1, (byte) 0xAB }, "SAT1"));
		waitFor(() -> response("Command Response").contains("heater on")
				&& response("Memory Dump").contains("0x01 0xab"), 5000);
	}

	@Test
	public void listenToMenusFilterBeaconsBySatellite() throws Exception {
		JMenuBar bar = ground.getJMenuBar();
		try {
			// While this filter is on, a satellite 2 beacon is sent first and is not counted; the
			// sat 1 beacon that show waits for is the only one added.
			click(bar, "Listen to RAX 1");
			int n = PktListModel.getPackets().size();
			send(radio, frame(3, 2, beacon(6100), "SAT1"));
			show(ground, radio, frame(3, 1, beacon(6200), "SAT1"), "6.2");
			assertEquals(n + 1, PktListModel.getPackets().size());

			// With this filter, satellite 3 is dropped and satellite 2 is kept, so the count is n
			// + 2.
			click(bar, "Listen to all RAX");
			send(radio, frame(3, 3, beacon(6300), "SAT1"));
			show(ground, radio, frame(3, 2, beacon(6400), "SAT1"), "6.4");
			assertEquals(n + 2, PktListModel.getPackets().size());

			click(bar, "Listen to all satellites");
			show(ground, radio, frame(3, 3, beacon(6500), "SAT1"), "6.5");
		} finally {
			// The filter is static station state, so it is reset even when an assertion fails.
			click(bar, "Listen to all satellites");
		}
	}

	@Test
	public void commandMenuSetsTheSidOfRapsSent() throws Exception {
		click(ground.getJMenuBar(), "Command RAX 2");
		byte[] f = sendFromCommandView();
		// In the unescaped frame, byte 0 is the KISS byte and 16 bytes of AX.25 addresses, control
		// and PID follow, so the RAP starts at 17. Its offset 6 is the flag, and offsets 4 and 5
		// hold the sid low byte first.
		assertEquals(2, f[17 + 6]); // flag of a command RAP
		assertEquals(2, (f[17 + 4] & 0xFF) | (f[17 + 5] & 0xFF) << 8);
		// both bytes with their top bit set
		Librap.setSid(0x8280);
		assertEquals(0x8280, Librap.getSid());
		f = sendFromCommandView();
		assertEquals(0x8280, (f[17 + 4] & 0xFF) | (f[17 + 5] & 0xFF) << 8);
	}

	@Test
	public void radioMenuChoosesTheTncPortOfPacketsSent() throws Exception {
		try {
			click(ground.getJMenuBar(), "Radio 2");
			// The KISS command byte carries the port in its high nibble: Radio 2 gives 0x10 and
			// Radio 1 gives 0x00.
			assertEquals(0x10, sendFromCommandView()[0]);
		} finally {
			click(ground.getJMenuBar(), "Radio 1");
		}
		assertEquals(0x00, sendFromCommandView()[0]);
	}

	@Test
	public void callsignFieldSetsTheSourceAndIgnoresAShortOne() throws Exception {
		try {
			typeCallsign("KD8XY-2");
			assertEquals("KD8XY-2", source(sendFromCommandView()));
			// A two-letter callsign is ignored and the source stays KD8XY-2; finally puts back
			// GROUND, which the window test expects.
			typeCallsign("AB");
			assertEquals("KD8XY-2", source(sendFromCommandView()));
		} finally {
			typeCallsign("GROUND");
		}
	}

	@Test
	public void fileOpenReplaysADayFileIntoTheList() throws Exception {
		show(ground, radio, frame(3, 1, beacon(6600), "SAT1"), "6.6");
		show(ground, radio, frame(3, 1, beacon(6700), "SAT1"), "6.7");
		click(ground.getJMenuBar(), "Clear");
		File day = dayFile(ID);
		// Open shows a modal chooser from inside click's invokeAndWait and blocks there. approve
		// therefore runs on its own thread and answers the dialog through the event queue.
		new Thread(() -> approve(day)).start();
		click(ground.getJMenuBar(), "Open");
		Vector<RadioPacket> p = PktListModel.getPackets();
		assertTrue(p.size() >= 2);
		// The day file holds every earlier record, so only the last two replayed packets are
		// known; they are the 6600 and 6700 beacons.
		assertEquals(6600, voltage(p.get(p.size() - 2)));
		assertEquals(6700, voltage(p.get(p.size() - 1)));
	}

	// ---- helpers shared with the other station test classes ----

	/** Sends a frame with a beacon and waits until the list grew by one and the summary shows volts. */
	static void show(Ground g, int port, byte[] frame, String volts) throws Exception {
		// The size is taken before sending, so the final check sees exactly one new packet, not
		// two. Waiting on the voltage text as well keeps callers from reading a summary that has
		// not been redrawn yet.
		int n = PktListModel.getPackets().size();
		send(port, frame);
		waitFor(() -> PktListModel.getPackets().size() > n && volts.equals(value(g, "Battery Voltage")), 5000);
		assertEquals(n + 1, PktListModel.getPackets().size());
	}

	static String value(Ground g, String name) {
		try {
			// Checked exceptions become AssertionError so this can be called inside waitFor's
			// BooleanSupplier.
			return onEdt(() -> cell(g, name, 1).getText());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Color colour(String name) throws Exception {
		return onEdt(() -> cell(ground, name, 1).getForeground());
	}

	/** The summary cell of this item as its renderer draws it. */
	static JLabel cell(Ground g, String name, int column) {
		// Column 0 holds the BeaconObject that names the row; prepareRenderer returns the label
		// with the text and colour the renderer set. Column 1 is the value and column 2 the unit.
		for (JTable t : find(g.getContentPane(), JTable.class, x -> true))
			for (int r = 0; r < t.getRowCount(); r++)
				if (((BeaconObject) t.getValueAt(r, 0)).getName().equals(name))
					return (JLabel) t.prepareRenderer(t.getCellRenderer(r, column), r, column);
		throw new AssertionError("no summary row " + name);
	}

	static <T> T onEdt(Callable<T> c) throws Exception {
		// invokeAndWait runs the task on the event thread. get then returns its result, or throws
		// the callable's exception wrapped in ExecutionException.
		FutureTask<T> task = new FutureTask<>(c);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	static File dayFile(String id) {
		File[] files = new File(".").listFiles((d, n) -> n.startsWith(id + "_data_backup_"));
		// Exactly one day file of this id is required.
		assertEquals(1, files.length);
		return files[0];
	}

	/** The radio index of the last record of the day file. */
	static int lastRecordRadio(String id) throws Exception {
		Matcher m = Pattern.compile("\\((\\d+), \\d+\\)").matcher(new String(Files.readAllBytes(dayFile(id).toPath())));
		int radio = -1;
		// The last match wins; with no record the result is -1.
		while (m.find())
			radio = Integer.parseInt(m.group(1));
		return radio;
	}

	/** The example beacon with Battery Voltage at mv millivolts. */
	static byte[] beacon(int mv) {
		byte[] b = new byte[BEACON.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(BEACON.substring(2 * i, 2 * i + 2), 16);
		// The voltage is stored low byte first: 7400 = 0x1CE8 gives b[2] = 0xE8 and b[3] = 0x1C.
		b[2] = (byte) mv;
		b[3] = (byte) (mv >> 8);
		return b;
	}

	// ---- helpers of this class ----

	static JList<?> packetList() {
		return find(ground.getContentPane(), JList.class, l -> true).get(0);
	}

	static int voltage(RadioPacket p) {
		return (p.data[2] & 0xFF) | (p.data[3] & 0xFF) << 8;
	}

	static String response(String panel) {
		JPanel p = find(ground.getContentPane(), JPanel.class, x -> panel.equals(x.getName())).get(0);
		return find(p, JTextArea.class, t -> true).get(0).getText();
	}

	static JTextField callsignField() {
		return find(ground.getContentPane(), JTextField.class, t -> true).get(0);
	}

	static void typeCallsign(String cs) throws Exception {
		onEdt(() -> {
			callsignField().setText(cs);
			callsignField().postActionEvent();
			return null;
		});
	}

	/** Queues Power / Reset Battery Counter once, clicks Send Commands, returns the unescaped KISS frame. */
	static byte[] sendFromCommandView() throws Exception {
		CommandView cv = null;
		for (Window w : Window.getWindows())
			if (w instanceof CommandView)
				cv = (CommandView) w;
		// The last CommandView found is copied into an effectively final variable for the lambda.
		CommandView view = cv;
		File out = new File("temp_cmd_binfile.dat");
		// The output file is deleted first, so its existence after the click proves this send
		// wrote it.
		out.delete();
		onEdt(() -> {
			JList<?> queued = find(view.getContentPane(), JList.class, l -> true).get(0);
			// A command is queued only when the queue is empty, so repeated calls keep sending one
			// command.
			if (queued.getModel().getSize() == 0) {
				List<JComboBox> boxes = find(view.getContentPane(), JComboBox.class, b -> true);
				boxes.get(0).setSelectedItem("Power");
				boxes.get(1).setSelectedItem("Reset Battery Counter");
				find(view.getContentPane(), JButton.class, b -> b.getText().equals("Add")).get(0).doClick();
			}
			return null;
		});
		click(view.getJMenuBar(), "Send Commands");
		assertTrue("nothing sent", out.exists());
		byte[] kiss = Files.readAllBytes(out.toPath());
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// The first and last bytes are skipped as the FEND delimiters. FESC TFEND becomes 0xC0,
		// and FESC followed by any other byte becomes 0xDB.
		for (int i = 1; i < kiss.length - 1; i++)
			if (kiss[i] == KissParser.KISS_FESC)
				frame.write(kiss[++i] == KissParser.KISS_TFEND ? 0xC0 : 0xDB);
			else
				frame.write(kiss[i]);
		return frame.toByteArray();
	}

	/** The AX.25 source of an unescaped KISS frame (port byte first). */
	static String source(byte[] f) {
		StringBuilder call = new StringBuilder();
		// AX.25 stores each callsign character shifted left one bit in six space-padded bytes,
		// followed by the SSID in bits 1-4 of the seventh. For example, KD8XY-2 is padded to
		// "KD8XY ", trimmed, and SSID 2 adds "-2".
		for (int i = 8; i < 14; i++)
			call.append((char) ((f[i] & 0xFF) >> 1));
		int ssid = (f[14] >> 1) & 0x0F;
		return call.toString().trim() + (ssid == 0 ? "" : "-" + ssid);
	}

	/** Waits for the open dialog's file chooser and approves this file, as a user would. */
	static void approve(File file) {
		try {
			// approve polls from its own thread for up to 10 s, then selects and approves the file
			// on the event thread.
			waitFor(() -> chooser() != null, 10000);
			SwingUtilities.invokeLater(() -> {
				chooser().setSelectedFile(file.getAbsoluteFile());
				chooser().approveSelection();
			});
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static JFileChooser chooser() {
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof javax.swing.JDialog) {
				List<JFileChooser> c = find((javax.swing.JDialog) w, JFileChooser.class, x -> true);
				if (!c.isEmpty())
					return c.get(0);
			}
		return null;
	}
}
