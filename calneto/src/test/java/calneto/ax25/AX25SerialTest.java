package calneto.ax25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The same link on serial ports: a socat pty pair named to nrjavaserial. The errors come first:
 * nrjavaserial no longer finds a port that this JVM holds open.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AX25SerialTest {
	static File dir;
	static String ttyA, ttyB;
	static Process socat;

	@BeforeClass
	public static void startSocat() throws Exception {
		dir = Files.createTempDirectory("calneto").toFile();
		// nrjavaserial locks /var/lock/LCK..<name>, so the names must not be shared with anyone else
		String name = "tty" + ProcessHandle.current().pid();
		ttyA = dir + "/" + name + "A";
		ttyB = dir + "/" + name + "B";
		// read once, when nrjavaserial first loads
		System.setProperty("gnu.io.rxtx.SerialPorts", ttyA + File.pathSeparator + ttyB);
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + ttyA, "pty,raw,echo=0,link=" + ttyB)
				.inheritIO().start();
		// socat creates the links after it starts, so the test waits until both paths exist.
		AX25LinkTest.waitFor(() -> new File(ttyA).exists() && new File(ttyB).exists());
	}

	@AfterClass
	public static void stopSocat() throws Exception {
		socat.destroy();
		socat.waitFor();
		// Kiss.serialEvent blocks in read() holding the port's lock, so closing would wait forever;
		// the ports close with this JVM, and their lock files go here
		for (String tty : new String[] { ttyA, ttyB }) {
			new File(tty).delete();
			new File("/var/lock/LCK.." + new File(tty).getName()).delete();
		}
		dir.delete();
	}

	static Properties serial(String port, String... keyValues) {
		Properties props = new Properties();
		// Every key sits under t.Kiss.Serial, matching the prefix shown in the expected error
		// messages.
		String[] kv = { "port", port, "baudrate", "9600", "parity", "NONE", "databits", "8", "stopbits", "1",
				"flowcontrol", "none", "tncPort", "1" };
		for (int i = 0; i < kv.length; i += 2)
			props.setProperty("t.Kiss.Serial." + kv[i], kv[i + 1]);
		for (int i = 0; i < keyValues.length; i += 2)
			if (keyValues[i + 1] == null)
				props.remove(keyValues[i]);
			else
				props.setProperty(keyValues[i], keyValues[i + 1]);
		return props;
	}

	@Test(timeout = 60000)
	public void sessionOverPtyPair() throws Exception {
		// not stopped after: Kiss.stop hangs on a serial port (see stopSocat)
		AX25LinkTest.talk(new AX25("t", serial(ttyA)), new AX25("t", serial(ttyB)));
	}

	/** A missing or invalid serial property, or no such device, surfaces through Kiss and AX25. */
	@Test(timeout = 60000)
	public void serialPropertyErrors() throws Exception {
		String[][] cases = {
				{ "t.Kiss.Serial.port", null, "Kiss: Serial: t.Kiss.Serial.port not defined" },
				{ "t.Kiss.Serial.baudrate", null, "Kiss: Serial: t.Kiss.Serial.baudrate not defined" },
				{ "t.Kiss.Serial.parity", "MAYBE", "Kiss: Serial: t.Kiss.Serial.parity=MAYBE:  is invalid." },
				{ "t.Kiss.Serial.port", dir + "/none", "Kiss: Serial: t.Kiss.Serial.port=" + dir
						+ "/none: device does not exist." } };
		for (String[] c : cases) {
			try {
				// Every case fails before open, so ttyA is never held and stays usable for the
				// next case.
				new AX25("t", serial(ttyA, c[0], c[1]));
				fail(c[2]);
			} catch (AX25Exception e) {
				assertEquals(c[2], e.getMessage());
			}
		}
	}
}
