package edu.umich.engin.rax.gstation;

import static edu.umich.engin.rax.gstation.StationFixture.*;
import static org.junit.Assert.*;

import com.toedter.calendar.JDateChooser;

import edu.umich.engin.rax.librap.CommandPacket;
import edu.umich.engin.rax.librap.DataPacket;
import edu.umich.engin.rax.librap.Librap;
import edu.umich.engin.rax.librap.RadioPacket;
import edu.umich.engin.rax.librap.RapDecode;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The command view, composing, saving and sending commands, uploading a file. */
public class CommandViewTest {
	/**
	 * Every send check deletes this file first and then polls it, because decode() only reads back
	 * the latest bytes it holds.
	 */
	static final File SENT = new File("temp_cmd_binfile.dat");
	/**
	 * start() reads this port, so DownlinkTest assigns it before calling start().
	 */
	static int radio;
	static Ground ground;
	/**
	 * Set in start() from the window title; it stays null if no frame carries that title.
	 */
	static CommandView cv;

	@BeforeClass
	public static void startStation() throws Exception {
		radio = freePort();
		relay(radio);
		// Nothing in this class listens on the upload port.
		start("fileupload.address", "http://localhost:" + freePort());
	}

	/** Starts the station on the relay with these extra settings. */
	static void start(String... keyValues) throws Exception {
		// Both radio ports point at the one relay, and the 210 here is the bound the send test
		// checks against each RAP's length minus 17.
		List<String> kv = new ArrayList<>(List.of("radio.1.port", "" + radio, "radio.2.port", "" + radio,
				"server.mode", "BYPASS", "CAP.maxsize", "210"));
		// The caller's pairs come after the defaults in the array passed to config().
		kv.addAll(List.of(keyValues));
		ground = StationFixture.start(config(kv.toArray(new String[0])));
		// If several frames have this title, the last one found wins.
		for (Frame f : Frame.getFrames())
			if ("Mobile Command View".equals(f.getTitle()))
				cv = (CommandView) f;
	}

	@Test
	public void toggleCommandViewShowsAndHidesIt() throws Exception {
		// The first click shows the view and the second hides it, so the test leaves it hidden.
		click(ground.getJMenuBar(), "Toggle Command View");
		assertTrue(cv.isShowing());
		click(ground.getJMenuBar(), "Toggle Command View");
		assertFalse(cv.isVisible());
	}

	@Test
	public void composeAddsSortedModifiesRemovesAndClears() throws Exception {
		click(cv.getJMenuBar(), "Clear");
		// The entries are added in falling time order (10:00, 9:00, 8:00), so the expected list
		// order below shows sorting by execution time.
		add("Power", "Set Heater", 10, 0, 0, "1", "500");
		add("Power", "Reset Battery Counter", 9, 0, 0);
		// A Heater Number of "x" is not numeric, and the expected names show this entry never
		// reaches the list.
		add("Power", "Set Heater", 8, 0, 0, "x", "500");
		assertEquals(List.of("Reset Battery Counter", "Set Heater"), names());

		// The command list is the first JList in the content pane, and items() relies on the same
		// position.
		JList<?> list = find(cv.getContentPane(), JList.class, l -> true).get(0);
		// Selecting index 1 (the 10:00 Set Heater) loads its arguments back into the named fields.
		on(() -> list.setSelectedIndex(1));
		assertEquals("1", field("Heater Number").getText());
		on(() -> field("Duty Cycle").setText("700"));
		// Index 0 of the "HH" spinners is the execution time, and index 1 belongs to the offset
		// that setOffset() fills.
		on(() -> spinners("HH").get(0).setValue(11));
		on(() -> button("Modify").doClick());
		String modified = list.getModel().getElementAt(1).toString();
		// At 11:00 the modified entry still sorts after the 9:00 one, so it stays at index 1.
		assertTrue(modified, modified.contains("Duty Cycle = 700") && modified.contains(" 11:00:00"));

		on(() -> list.setSelectedIndex(0));
		on(() -> button("Remove").doClick());
		assertEquals(List.of("Set Heater"), names());
		click(cv.getJMenuBar(), "Clear");
		assertEquals(List.of(), names());

		// \\z ends a String argument's bytes without the trailing 0
		add("Radio", "Set Beacon Text", 7, 0, 0, "ab\\\\zcd");
		assertArrayEquals("abcd".getBytes(), ((CommandInstance) items().get(0)).getArgs().get(0).getBytes());
		// back on the Subsystem entry there is nothing to add
		on(() -> combo(0).setSelectedItem("Subsystem"));
		assertFalse(button("Add").isEnabled());
	}

	@Test
	public void saveThenOpenRestoresListAndSettings() throws Exception {
		click(cv.getJMenuBar(), "Clear");
		add("Radio", "Set Beacon Text", 12, 0, 0, "hello");
		add("Power", "Set Heater", 13, 0, 0, "2", "300");
		checkBox("ACK", true);
		checkBox("M\u00b3 SEQUENTIAL", true);
		// The list text is captured before the offset changes, and the test expects Open to give
		// the same text back.
		String before = listText();
		setOffset(1, 0, 0);
		String offset = offsetLabel();
		// The old file is deleted so that a length above zero proves that this Save wrote it.
		File saved = new File("commands.ser").getAbsoluteFile();
		saved.delete();
		// The answering thread is started before the click, so it is already waiting when the
		// chooser dialog opens.
		choose(saved, fc -> {});
		click(cv.getJMenuBar(), "Save");
		assertTrue(saved.length() > 0);

		// Clearing, unticking both boxes and moving the offset to 2 hours makes every later
		// assertion depend on Open restoring the saved state.
		click(cv.getJMenuBar(), "Clear");
		checkBox("ACK", false);
		checkBox("M\u00b3 SEQUENTIAL", false);
		setOffset(2, 0, 0);
		choose(saved, fc -> {});
		click(cv.getJMenuBar(), "Open");
		assertEquals(before, listText());
		assertTrue(button("ACK").isSelected() && button("M\u00b3 SEQUENTIAL").isSelected());
		assertEquals(offset, offsetLabel());
		// The offset goes back to 0 because the other tests expect no shift.
		setOffset(0, 0, 0);
	}

	@Test
	public void sendPacksCapsIntoRapsAndRetryKeepsReferenceNumber() throws Exception {
		click(cv.getJMenuBar(), "Clear");
		setOffset(0, 0, 0);
		add("Power", "Set Heater", 9, 0, 0, "1", "500");
		// Two 100-byte beacon texts plus the heater command do not fit into one RAP under the 210
		// limit, so two RAPs are expected.
		add("Radio", "Set Beacon Text", 10, 0, 0, "A".repeat(100));
		add("Radio", "Set Beacon Text", 10, 0, 1, "B".repeat(100));
		checkBox("ACK", true);
		checkBox("M\u00b3 SEQUENTIAL", false);
		// getRefNum(false) does not advance the number, because both later checks expect ref + 1
		// with a send in between.
		int ref = CommandView.getRefNum(false);

		List<RadioPacket> raps = menuSend("Send Commands", 2);
		assertEquals(ref + 1, CommandView.getRefNum(false));
		List<CommandPacket> caps = new ArrayList<>();
		for (RadioPacket r : raps) {
			assertEquals((byte) 0x82, r.flag);
			// The 17 bytes taken off are the part of the RAP that caps() also leaves out when it
			// walks the CAPs.
			assertTrue(r.length - 17 <= 210);
			caps.addAll(caps(r));
		}
		// The heater command carries pid 2 and both beacon texts carry pid 3, in execution-time
		// order across the two RAPs.
		assertEquals(List.of(2, 3, 3), pids(caps));
		assertEquals(List.of(time(9, 0, 0), time(10, 0, 0), time(10, 0, 1)), times(caps));
		for (CommandPacket c : caps)
			assertEquals(ref + 1, c.getRefNum());

		checkBox("ACK", false);
		checkBox("M\u00b3 SEQUENTIAL", true);
		// Retry keeps the reference number. With ACK off and M³ SEQUENTIAL on, the first RAP
		// carries a different flag and the CAPs sit in the second one.
		raps = menuSend("Retry Send Commands", 2);
		assertEquals(ref + 1, CommandView.getRefNum(false));
		assertEquals((byte) 0x06, raps.get(0).flag);
		assertEquals(ref + 1, caps(raps.get(1)).get(0).getRefNum());
		// Sequential is switched off again so that later sends are not affected.
		checkBox("M\u00b3 SEQUENTIAL", false);
	}

	@Test
	public void offsetsShiftTheTimesSent() throws Exception {
		click(cv.getJMenuBar(), "Clear");
		checkBox("ACK", false);
		setOffset(1, 0, 0);
		// With 1970-01-01 as the date, 1:00:00 gives an offset of 3600 seconds.
		assertEquals("Offset time (currently 3600): ", offsetLabel());
		pick("Radio", "Set Beacon Period", "5");
		// The box must be ticked before at() clicks Add, so that the setting goes into this entry.
		on(() -> button("+ Offset Time").setSelected(true));
		at(10, 0, 0);
		pick("Flight Computer", "Set FCPU Time", "7");
		on(() -> button("+ System Time").setSelected(true));
		at(10, 0, 5);

		long now = System.currentTimeMillis() / 1000;
		List<CommandPacket> caps = caps(menuSend("Send Commands", 1).get(0));
		// 10:00:00 on 1970-01-02 GMT is 122400, and adding the 3600 offset gives 126000 and
		// 126005.
		assertEquals(List.of(time(10, 0, 0) + 3600, time(10, 0, 5) + 3600), times(caps));
		// The test expects the typed 5 to be added to the shifted execution time: 5 + 126000 =
		// 126005.
		assertEquals(5 + time(10, 0, 0) + 3600, arg(caps.get(0)));
		// "+ System Time" is expected to add the send-time clock to 7, within near()'s 5 seconds.
		near(7 + now, arg(caps.get(1)));

		on(() -> button("System Time Offset").doClick());
		// After the click the label moves away from 3600, and the retry below shows the new offset
		// is close to the current epoch seconds.
		waitFor(() -> !offsetLabel().equals("Offset time (currently 3600): "), 2000);
		caps = caps(menuSend("Retry Send Commands", 1).get(0));
		near(time(10, 0, 0) + now, caps.get(0).getExecTime());
		// The test expects a second click to leave the offset at 0.
		on(() -> button("System Time Offset").doClick());
		assertEquals("Offset time (currently 0): ", offsetLabel());
	}

	@Test
	public void capLargerThanMaxSizeStopsTheWholeSet() throws Exception {
		click(cv.getJMenuBar(), "Clear");
		add("Power", "Set Heater", 9, 0, 0, "1", "500");
		// The test expects the oversized CAP to stop every CAP of the set, so not even the heater
		// command gets written.
		add("Radio", "Set Beacon Text", 10, 0, 0, "C".repeat(200));
		SENT.delete();
		click(cv.getJMenuBar(), "Send Commands");
		assertFalse(SENT.exists());
	}

	@Test
	public void uploadSendsPartsOnAckResendsOnTimeoutAndStops() throws Exception {
		byte[] content = new byte[900];
		// i * 7 gives a byte pattern that differs from part to part, so a wrong slice would fail
		// the compare.
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) (i * 7);
		File file = new File("upload.bin").getAbsoluteFile();
		Files.write(file.toPath(), content);
		DataPacket part = upload(file, 9, 2, 3);
		assertEquals(9, part.getFileNum());
		// The 900-byte file comes out as 5 parts, and part 2 carries bytes 180 to 360, so each
		// part is 180 bytes with parts counted from 1.
		assertEquals(5, part.getTotalParts());
		assertArrayEquals(Arrays.copyOfRange(content, 180, 360), part.getData());

		// An answer frame has to carry the HMAC of the part it acknowledges, so the HMAC is taken
		// before SENT is deleted.
		byte[] hmac = lastSent().hmac;
		SENT.delete();
		// No answer is sent here, so part 2 appearing again within 12 s shows the resend on
		// timeout.
		waitFor(() -> part() == 2, 12000);
		send(radio, frame(5, 1, hmac, "SAT1"));
		waitFor(() -> part() == 3, 5000);
		hmac = lastSent().hmac;
		SENT.delete();
		// This acknowledges part 3, which is the To part, and the test expects nothing more to go
		// out after it.
		send(radio, frame(5, 1, hmac, "SAT1"));
		Thread.sleep(700);
		assertFalse("sent a part after the To part", SENT.exists());

		// A From of 0 starts at part 1.
		assertEquals(1, upload(file, 10, 0, 0).getFilePart());
		click(cv.getJMenuBar(), "Stop File Upload");
		SENT.delete();
		// Nine seconds pass with no packet after Stop File Upload.
		Thread.sleep(9000);
		assertFalse("sent after Stop File Upload", SENT.exists());
	}

	static void near(long expected, long actual) {
		// A tolerance of 5 seconds absorbs the delay between reading the clock and the station
		// stamping the CAP.
		assertTrue(expected + " vs " + actual, Math.abs(expected - actual) <= 5);
	}

	static int part() {
		RadioPacket r = decode();
		// Gives -1 while SENT holds nothing that decodes; otherwise it is the part number of the
		// file part just sent.
		return r == null ? -1 : dap(r).getFilePart();
	}

	// ---- helpers, also used by DownlinkTest ----

	static void on(Runnable r) throws Exception {
		// invokeAndWait blocks until the runnable has run on the Swing thread, so each widget
		// change is finished before the next assertion.
		SwingUtilities.invokeAndWait(r);
	}

	/** Picks subsystem and command, types the arguments, sets the execution time and clicks Add. */
	static void add(String sub, String cmd, int h, int m, int s, String... args) throws Exception {
		pick(sub, cmd, args);
		at(h, m, s);
	}

	static void pick(String sub, String cmd, String... args) throws Exception {
		on(() -> {
			combo(0).setSelectedItem(sub);
			// The subsystem is chosen first, and the argument fields are looked up only after the
			// command is chosen, so args[i] goes into the i-th text area that command shows.
			combo(1).setSelectedItem(cmd);
			List<JTextArea> fields = find(cv.getContentPane(), JTextArea.class, t -> true);
			for (int i = 0; i < args.length; i++)
				fields.get(i).setText(args[i]);
		});
	}

	/** Clicks Add with the execution time 1970-01-02 h:m:s GMT. */
	static void at(int h, int m, int s) throws Exception {
		on(() -> {
			Calendar day = Calendar.getInstance();
			// The noon hour keeps the date on the 2nd even when it is read in a zone up to 12
			// hours away; h:m:s come from the spinners instead.
			day.set(1970, 0, 2, 12, 0, 0);
			day.set(Calendar.MILLISECOND, 0);
			find(cv.getContentPane(), JDateChooser.class, c -> true).get(0).setDate(day.getTime());
			spinners("HH").get(0).setValue(h);
			spinners("MM").get(0).setValue(m);
			spinners("SS").get(0).setValue(s);
			button("Add").doClick();
		});
	}

	/** Epoch seconds of 1970-01-02 h:m:s GMT, the day at() picks. */
	static long time(int h, int m, int s) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// clear() removes the current time's leftover fields, milliseconds included. Example:
		// time(10, 0, 5) = 86400 + 36000 + 5 = 122405.
		c.clear();
		c.set(1970, 0, 2, h, m, s);
		return c.getTimeInMillis() / 1000;
	}

	static void setOffset(int h, int m, int s) throws Exception {
		on(() -> {
			Calendar day = Calendar.getInstance();
			day.set(1970, 0, 1, 12, 0, 0);
			// The second date chooser and index 1 of each spinner list form the offset. Day
			// 1970-01-01 makes the offset just h·3600 + m·60 + s.
			find(cv.getContentPane(), JDateChooser.class, c -> true).get(1).setDate(day.getTime());
			spinners("HH").get(1).setValue(h);
			spinners("MM").get(1).setValue(m);
			spinners("SS").get(1).setValue(s);
			button("Set Offset").doClick();
		});
	}

	static String offsetLabel() {
		// Throws if no label starts with "Offset time".
		return find(cv.getContentPane(), javax.swing.JLabel.class, l -> l.getText().startsWith("Offset time")).get(0)
				.getText();
	}

	static JComboBox<?> combo(int i) {
		return find(cv.getContentPane(), JComboBox.class, c -> true).get(i);
	}

	static List<JSpinner> spinners(String tip) {
		return find(cv.getContentPane(), JSpinner.class, s -> tip.equals(s.getToolTipText()));
	}

	static JTextArea field(String argName) {
		return find(cv.getContentPane(), JTextArea.class, t -> argName.equals(t.getName())).get(0);
	}

	static AbstractButton button(String text) {
		return find(cv.getContentPane(), AbstractButton.class, b -> text.equals(b.getText())).get(0);
	}

	static void checkBox(String text, boolean on) throws Exception {
		on(() -> {
			// A click is made only when the state differs, so calling this twice with the same
			// value changes nothing.
			if (button(text).isSelected() != on)
				button(text).doClick();
		});
	}

	static List<Object> items() {
		JList<?> list = find(cv.getContentPane(), JList.class, l -> true).get(0);
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < list.getModel().getSize(); i++)
			items.add(list.getModel().getElementAt(i));
		return items;
	}

	static List<String> names() {
		List<String> names = new ArrayList<>();
		// The cast fails if the list ever holds something other than CommandInstance.
		for (Object o : items())
			names.add(((CommandInstance) o).getParams().getName());
		return names;
	}

	static String listText() {
		return items().toString();
	}

	/** Answers the next file chooser that opens with this file, after setup. */
	static void choose(File file, Consumer<JFileChooser> setup) {
		// The thread polls for up to 10 s. If it is interrupted it does nothing, and the chooser
		// is then left open.
		new Thread(() -> {
			try {
				waitFor(() -> chooser() != null, 10000);
				SwingUtilities.invokeLater(() -> {
					JFileChooser fc = chooser();
					// setup runs before the file is set and approved, so it can fill the chooser's
					// extra fields first.
					setup.accept(fc);
					fc.setSelectedFile(file);
					fc.approveSelection();
				});
			} catch (InterruptedException e) {
			}
		}).start();
	}

	static JFileChooser chooser() {
		// Returns the first showing dialog that holds a file chooser, or null.
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing()) {
				List<JFileChooser> fc = find(((JDialog) w).getContentPane(), JFileChooser.class, c -> true);
				if (!fc.isEmpty())
					return fc.get(0);
			}
		return null;
	}

	/** Send > Upload File of this file, number and range; returns the DAP of the first part sent. */
	static DataPacket upload(File file, int num, int from, int to) throws Exception {
		SENT.delete();
		choose(file, fc -> {
			// The three spinners with a maximum of 4095 are taken, in the order find() returns
			// them, as file number, From and To.
			List<JSpinner> s = find(fc, JSpinner.class,
					x -> ((SpinnerNumberModel) x.getModel()).getMaximum().equals(4095));
			s.get(0).setValue(num);
			s.get(1).setValue(from);
			s.get(2).setValue(to);
		});
		click(cv.getJMenuBar(), "Upload File");
		RadioPacket rap = lastSent();
		// Every first upload packet is expected to carry flag 0x81.
		assertEquals((byte) 0x81, rap.flag);
		return dap(rap);
	}

	static DataPacket dap(RadioPacket rap) {
		DataPacket d = new DataPacket();
		// The DAP is read from byte 11 of the RAP's bytes.
		d.dapDecode(rap.getBytes(), 11);
		return d;
	}

	/** Clicks a menu item of the command view and collects each distinct RAP it sends. */
	static List<RadioPacket> menuSend(String item, int count) throws Exception {
		SENT.delete();
		// invokeLater lets this thread poll SENT while the menu action is still running on the
		// Swing thread.
		SwingUtilities.invokeLater(() -> menuItem(cv.getJMenuBar(), item).doClick());
		List<RadioPacket> raps = new ArrayList<>();
		List<byte[]> seen = new ArrayList<>();
		long end = System.currentTimeMillis() + 10000;
		while (raps.size() < count && System.currentTimeMillis() < end) {
			RadioPacket r = decode();
			// SENT is re-read every 20 ms and shows the same packet until a new one replaces it,
			// so only bytes that differ from the last counted RAP are kept. Two identical RAPs in
			// a row would be counted once.
			if (r != null && (seen.isEmpty() || !Arrays.equals(seen.get(seen.size() - 1), r.getBytes()))) {
				seen.add(r.getBytes());
				raps.add(r);
			}
			Thread.sleep(20);
		}
		// An empty run on the Swing thread waits for the menu action to finish before returning.
		on(() -> {});
		assertEquals(count, raps.size());
		return raps;
	}

	/** The last packet the station sent, read back through the station's own KISS and RAP decoders. */
	static RadioPacket lastSent() throws Exception {
		waitFor(() -> decode() != null, 5000);
		// The packet is decoded again after the wait, so a newer one written in between is what
		// gets returned.
		return decode();
	}

	static RadioPacket decode() {
		try {
			byte[] b = Files.readAllBytes(SENT.toPath());
			KissParser k = new KissParser(18, false);
			// n is the number of unframed bytes, which are fed to the RAP decoder one at a time.
			int n = k.parse(b, b.length);
			RapDecode d = new RapDecode();
			for (int i = 0; i < n; i++)
				if (d.processRAPByte(k.getParsedByteArray()[i]) == 1)
					return d.getRap();
		} catch (Exception e) {
		}
		return null;
	}

	static List<CommandPacket> caps(RadioPacket rap) {
		List<CommandPacket> caps = new ArrayList<>();
		for (int off = 0; off < rap.length - 17;) {
			CommandPacket c = new CommandPacket();
			// capDecode returns the offset after the CAP it read, and the loop ends at the RAP's
			// length minus 17.
			off = c.capDecode(rap.data, off);
			assertTrue("bad CAP", off > 0);
			caps.add(c);
		}
		return caps;
	}

	static List<Integer> pids(List<CommandPacket> caps) {
		List<Integer> l = new ArrayList<>();
		for (CommandPacket c : caps)
			l.add((int) c.getPid());
		return l;
	}

	static List<Long> times(List<CommandPacket> caps) {
		List<Long> l = new ArrayList<>();
		for (CommandPacket c : caps)
			l.add((long) c.getExecTime());
		return l;
	}

	/** The first Integer32 argument of a CAP. */
	static long arg(CommandPacket c) {
		// Reads the first four argument bytes as one integer.
		return Librap.byteArrayToInt(c.getArgs(), 0);
	}
}
