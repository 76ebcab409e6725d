package calneto.ax25;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import calneto.ftl0.CRC;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** AX25 and AX25Session over one KISS link: the relay stand-in, as KISS TNC and radio channel. */
public class AX25LinkTest {
	static Process relay;
	static int port;
	static final List<AX25> links = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void startRelay() throws Exception {
		// A free port is found by binding port 0 and closing the socket at once, so the relay can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The relay runs in its own JVM as a single source file from the directory named by the
		// stubs.dir system property, with its output on this process's console.
		relay = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				System.getProperty("stubs.dir") + "/KissRelay.java", "" + port).inheritIO().start();
		waitFor(() -> {
			try (Socket s = new Socket("localhost", port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	@AfterClass
	public static void stopRelay() {
		relay.destroy();
	}

	@After
	public void stopLinks() {
		links.forEach(AX25::stop);
		links.clear();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** An AX25 on the relay, with prefix t and these extra key, value pairs. */
	static AX25 link(String... keyValues) throws Exception {
		Properties props = new Properties();
		props.setProperty("t.Kiss.socket", "true");
		props.setProperty("t.Kiss.socket.host", "localhost");
		props.setProperty("t.Kiss.socket.port", "" + port);
		for (int i = 0; i < keyValues.length; i += 2)
			props.setProperty(keyValues[i], keyValues[i + 1]);
		AX25 ax25 = new AX25("t", props);
		links.add(ax25);
		Thread.sleep(300); // until the relay has taken the new client in
		return ax25;
	}

	static List<String> events(AX25Session session) {
		String[] names = { "CONNECTED", "DISCONNECTED", "SENT", "RECEIVED" };
		List<String> events = new CopyOnWriteArrayList<>();
		session.addAX25SessionListener(e -> events.add(names[e.getID()]
				+ (e.getData() == null ? "" : " " + new String(e.getData(), StandardCharsets.ISO_8859_1))));
		return events;
	}

	/** ALICE on a connects to BOB on b, which accepts; sends two frames, then disconnects. */
	static void talk(AX25 a, AX25 b) throws Exception {
		AX25Session alice = new AX25Session("ALICE", "t", a);
		AX25Session bob = new AX25Session("BOB", "t", b);
		List<String> ea = events(alice), eb = events(bob);
		b.addAX25Listener(e -> {
			if (e.getPacket().getType() == AX25Packet.SABM && e.getPacket().getDestination().equals("BOB")
					&& bob.getState() == AX25Session.DISCONNECTED)
				bob.accept(e.getPacket());
		});
		alice.connect("BOB");
		waitFor(() -> alice.getState() == AX25Session.CONNECTED && bob.getState() == AX25Session.CONNECTED);
		alice.send("hi\300\333".getBytes(StandardCharsets.ISO_8859_1)); // KISS END and ESC inside
		alice.send("again".getBytes());
		// Three alice events mean CONNECTED plus one SENT per frame, so both frames have been
		// acked before bob's list is checked.
		waitFor(() -> ea.size() == 3);
		assertEquals(List.of("CONNECTED", "RECEIVED hi\300\333", "RECEIVED again"), eb);
		alice.disconnect(false);
		waitFor(() -> ea.size() == 4 && eb.size() == 4);
		assertEquals(List.of("CONNECTED", "SENT", "SENT", "DISCONNECTED"), ea);
		assertEquals("DISCONNECTED", eb.get(3));
		assertEquals(AX25Session.DISCONNECTED, alice.getState());
		assertEquals(AX25Session.DISCONNECTED, bob.getState());
	}

	@Test(timeout = 60000)
	public void sessionOverKissRelay() throws Exception {
		talk(link(), link());
	}

	/** T1 and MAX_RETRIES come from the properties: connecting to no one, then a peer that leaves. */
	@Test(timeout = 60000)
	public void peerGoneRetriesRunOut() throws Exception {
		// With T1 at 300 ms and three tries, the unanswered SABM goes out three times and alice
		// gives up well within waitFor's 20 seconds.
		String[] fast = { "t.AX25.Session.T1", "300", "t.AX25.Session.MAX_RETRIES", "3" };
		AX25 a = link(fast), b = link(fast), heard = link(fast);
		List<String> frames = new CopyOnWriteArrayList<>();
		// heard has no session; toString starts with "source>destination TYPE", so word 1 is the
		// frame type name.
		heard.addAX25Listener(e -> frames.add(e.getPacket().toString().split(" ")[1]));

		AX25Session alice = new AX25Session("ALICE", "t", a);
		List<String> ea = events(alice);
		alice.connect("NOBODY");
		waitFor(() -> ea.size() == 1);
		assertEquals("DISCONNECTED", ea.get(0));
		waitFor(() -> frames.size() == 3);
		assertEquals(List.of("SABM", "SABM", "SABM"), frames);

		AX25Session bob = new AX25Session("BOB", "t", b);
		b.addAX25Listener(e -> {
			if (e.getPacket().getType() == AX25Packet.SABM)
				bob.accept(e.getPacket());
		});
		alice.connect("BOB");
		waitFor(() -> ea.size() == 2);
		b.stop();
		alice.send("lost".getBytes());
		waitFor(() -> ea.size() == 3);
		assertEquals("DISCONNECTED", ea.get(2));
		assertEquals(AX25Session.DISCONNECTED, alice.getState());
		waitFor(() -> Collections.frequency(frames, "DISC") == 3);
		assertEquals(List.of("I", "I", "I", "DISC", "DISC", "DISC"),
				frames.subList(frames.indexOf("I"), frames.size()));
	}

	/** BOB acks by hand: seven frames are outstanding at most, and an RR acks all below its N(R). */
	@Test(timeout = 60000)
	public void windowOfSevenAndAcksUpToNr() throws Exception {
		// A T1 of ten seconds keeps alice from resending during the test, so each N(S) seen
		// belongs to a first send.
		String[] slow = { "t.AX25.Session.T1", "10000" };
		AX25 a = link(slow), b = link(slow);
		AX25Session alice = new AX25Session("ALICE", "t", a), bob = new AX25Session("BOB", "t", b);
		List<String> ea = events(alice);
		List<Integer> ns = new CopyOnWriteArrayList<>();
		b.addAX25Listener(e -> {
			if (e.getPacket().getType() == AX25Packet.SABM)
				bob.accept(e.getPacket());
			else
				ns.add(e.getPacket().getNs());
		});
		alice.connect("BOB");
		waitFor(() -> ea.size() == 1);
		b.removeAX25Listener(bob);
		new Thread(() -> {
			for (int i = 0; i < 9; i++)
				alice.send(new byte[] { (byte) i });
		}).start();
		waitFor(() -> ns.size() >= 7);
		Thread.sleep(300);
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 6), ns);
		// N(R) 1 acks the frame with N(S) 0, giving one SENT event, and frees one place, so the
		// frame with N(S) 7 goes out.
		b.send(new AX25Packet("BOB", "ALICE", AX25Packet.RR, 0, 1, (byte) 0xF0));
		waitFor(() -> ns.size() >= 8);
		Thread.sleep(300);
		assertEquals(List.of("CONNECTED", "SENT"), ea);
		// Modulo 8 the frame after N(S) 7 is 0, so N(R) 0 acks the seven frames 1 to 7 and lets
		// the ninth frame out with N(S) 0.
		b.send(new AX25Packet("BOB", "ALICE", AX25Packet.RR, 0, 0, (byte) 0xF0));
		waitFor(() -> ns.size() >= 9);
		b.send(new AX25Packet("BOB", "ALICE", AX25Packet.RR, 0, 1, (byte) 0xF0));
		waitFor(() -> ea.size() >= 10);
		Thread.sleep(300);
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 0), ns);
		assertEquals(Collections.nCopies(9, "SENT"), ea.subList(1, ea.size()));
	}

	/** An I frame resent after its RR was lost is acked again, and delivered once. */
	@Test(timeout = 60000)
	public void resentFrameAckedAgain() throws Exception {
		AX25 a = link(), b = link();
		AX25Session bob = new AX25Session("BOB", "t", b);
		List<String> eb = events(bob);
		List<Integer> nr = new CopyOnWriteArrayList<>();
		a.addAX25Listener(e -> nr.add(e.getPacket().getNr()));
		bob.accept(new AX25Packet("ALICE", "BOB", AX25Packet.SABM, (byte) 0xF0));
		AX25Packet i = new AX25Packet("ALICE", "BOB", AX25Packet.I, 0, 0, (byte) 0xF0, "hi".getBytes());
		a.send(i);
		a.send(i);
		waitFor(() -> nr.size() >= 2);
		Thread.sleep(300);
		assertEquals(List.of(0, 1, 1), nr);
		assertEquals(List.of("CONNECTED", "RECEIVED hi"), eb);
	}

	/** Reads one KISS frame, END to END, as it crossed the relay. */
	static byte[] readRaw(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != 0xC0)
			if (c < 0)
				throw new EOFException();
		do {
			out.write(0xC0);
			while ((c = in.read()) != 0xC0) {
				if (c < 0)
					throw new EOFException();
				out.write(c);
			}
		} while (out.size() == 1);
		out.write(0xC0);
		return out.toByteArray();
	}

	/** The frame's content: without END, type byte and final END, and unescaped. */
	static byte[] content(byte[] raw) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Starts at 2 to skip the opening END and the type byte; DB followed by DC becomes C0, and
		// DB followed by any other byte becomes DB.
		for (int i = 2; i < raw.length - 1; i++)
			out.write(raw[i] == (byte) 0xDB ? (raw[++i] == (byte) 0xDC ? 0xC0 : 0xDB) : raw[i]);
		return out.toByteArray();
	}

	@Test(timeout = 60000)
	public void gencrcFramesCarryCrcCheckedAndStripped() throws Exception {
		try (Socket sniffer = new Socket("localhost", port)) {
			sniffer.setSoTimeout(10000);
			AX25 a = link("t.Kiss.gencrc", "true"), b = link("t.Kiss.gencrc", "true");
			List<AX25Packet> got = new CopyOnWriteArrayList<>();
			b.addAX25Listener(e -> got.add(e.getPacket()));
			AX25Packet p = new AX25Packet("ALICE", "BOB", AX25Packet.UI, (byte) 0xF0);
			p.setData("ping".getBytes());
			a.send(p);

			byte[] raw = readRaw(sniffer.getInputStream());
			byte[] frame = content(raw);
			byte[] kissData = p.getKissData();
			assertArrayEquals(kissData, Arrays.copyOf(frame, kissData.length));
			// With gencrc the frame is the KISS data followed by the CRC bytes from CRC.genCRC,
			// and new CRC(frame) throws if the whole frame does not check.
			assertArrayEquals(CRC.genCRC(kissData), Arrays.copyOfRange(frame, kissData.length, frame.length));
			new CRC(frame);
			waitFor(() -> got.size() == 1);
			assertEquals("ping", new String(got.get(0).getData()));

			byte[] corrupted = raw.clone();
			corrupted[2 + 16] ^= 1; // first payload byte: no escapes in the header
			sniffer.getOutputStream().write(corrupted);
			// The corrupted copy fails the CRC and AX25 drops it with a message; the intact copy
			// arrives, and the pause then shows no third packet.
			sniffer.getOutputStream().write(raw);
			waitFor(() -> got.size() == 2);
			assertEquals("ping", new String(got.get(1).getData()));
			Thread.sleep(300);
			assertEquals(2, got.size());
		}
	}
}
