package edu.umich.engin.rax.gstation;

import static org.junit.Assert.assertTrue;

import calneto.ax25.AX25Packet;
import edu.umich.engin.rax.librap.Librap;
import edu.umich.engin.rax.librap.RapCreate;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/**
 * Runs the station as GStationMain does, in the test working directory (a copy of station/), with
 * the stand-ins of stubs/ started on free ports of this machine.
 */
class StationFixture {
	static final List<Process> stubs = new ArrayList<>();

	static {
		// Stub processes are never stopped elsewhere, so they are killed when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> stubs.forEach(Process::destroy)));
	}

	static int freePort() throws IOException {
		// The port is released on return and is bound later by the caller or a stub.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts stubs/NAME.java with args and waits until it accepts on port. */
	static Process stub(String name, int port, String... args) throws Exception {
		// Runs the stub as a single-file source program on the JVM running the tests. stubs.dir
		// must be set.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				System.getProperty("stubs.dir") + "/" + name + ".java"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		stubs.add(p);
		// Polls for up to 20 s. Each probe is itself a short-lived client of the stub.
		waitFor(() -> {
			try (Socket s = new Socket("localhost", port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		}, 20000);
		return p;
	}

	static Process relay(int port) throws Exception {
		return stub("KissRelay", port, Integer.toString(port));
	}

	/** The shipped config.props with these key, value pairs changed (a null value removes a key). */
	static Properties config(String... keyValues) throws IOException {
		Properties props = new Properties();
		// the shipped file: config.props here holds the last test's settings
		try (FileInputStream in = new FileInputStream("../../station/config.props")) {
			props.load(in);
		}
		// keyValues are key, value pairs. An odd count throws on the missing value.
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1] == null)
				props.remove(keyValues[i]);
			else
				props.setProperty(keyValues[i], keyValues[i + 1]);
		}
		return props;
	}

	/** Writes props as config.props and starts the station through GStationMain. */
	static Ground start(Properties props) throws Exception {
		// Overwrites config.props in the working directory on every start.
		try (OutputStream out = new FileOutputStream("config.props")) {
			props.store(out, null);
		}
		GStationMain.main(new String[0]);
		// The first Ground frame found is returned, even if an earlier start left another open.
		for (Frame f : Frame.getFrames())
			if (f instanceof Ground)
				return (Ground) f;
		throw new AssertionError("no station window");
	}

	/** A RAP of this flag and satellite (sid high byte) as a KISS-framed AX.25 UI frame from source. */
	static byte[] frame(int flag, int sat, byte[] data, String source) throws Exception {
		return KissParser.encode(ax25(source, rap(flag, sat, data)), 1);
	}

	static byte[] rap(int flag, int sat, byte[] data) throws Exception {
		// The sid is set globally in Librap and stays for later RAPs. Satellite 1 gives 0x0101,
		// satellite 2 gives 0x0201.
		Librap.setSid(sat * 256 + 1);
		RapCreate rc = new RapCreate();
		rc.buildRAP(data, data.length, (byte) flag);
		return rc.getRap().getBytes();
	}

	static byte[] ax25(String source, byte[] payload) throws Exception {
		AX25Packet p = new AX25Packet(source, "GROUND", AX25Packet.UI, (byte) 0xF0);
		p.setData(payload);
		return p.getKissData();
	}

	/** Sends bytes to a relay as another client of it. */
	static void send(int port, byte[] bytes) throws Exception {
		try (Socket s = new Socket("localhost", port)) {
			s.getOutputStream().write(bytes);
			s.getOutputStream().flush();
			// The pause before closing lets the relay pass the bytes on before this client leaves.
			Thread.sleep(300);
		}
	}

	static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The deadline is checked before each sleep, so the condition is always tried at least
			// once.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/** Clicks the menu item of this text, as a user would, on the event thread. */
	static void click(JMenuBar bar, String text) throws Exception {
		JMenuItem item = menuItem(bar, text);
		assertTrue("no menu item " + text, item != null);
		SwingUtilities.invokeAndWait(item::doClick);
	}

	/**
	 * Depth-first search that returns the first item whose text matches, or null.
	 */
	static JMenuItem menuItem(MenuElement menu, String text) {
		for (MenuElement e : menu.getSubElements()) {
			if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText()))
				return (JMenuItem) e;
			JMenuItem found = menuItem(e, text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Every component of this type under c that passes the test, in tree order. */
	static <T> List<T> find(Container c, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<>();
		// A matching container is added before its children are searched.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child)))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type, test));
		}
		return found;
	}

	static void delete(File f) {
		// listFiles gives null for a plain file or a missing path, so either can be passed.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}
}
