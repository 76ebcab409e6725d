/*
 * Stand-in for the KISS TNC and the radio channel (and, on a port of its own, for the upstream
 * server the station relays to): it listens on a TCP port of this machine and relays every byte a
 * client sends to all its other clients.
 *
 * Start: java stubs/KissRelay.java PORT
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KissRelay {
    public static void main(String[] args) throws Exception {
        List<Socket> clients = new CopyOnWriteArrayList<>();
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("KissRelay listening on " + server.getLocalPort());
        while (true) {
            Socket client = server.accept();
            clients.add(client);
            new Thread(() -> {
                byte[] buffer = new byte[2048];
                try (InputStream in = client.getInputStream()) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        for (Socket other : clients) {
                            if (other == client) continue;
                            try {
                                OutputStream out = other.getOutputStream();
                                out.write(buffer, 0, n);
                                out.flush();
                            } catch (Exception e) {
                                clients.remove(other);
                            }
                        }
                    }
                } catch (Exception e) {
                    // client gone
                }
                clients.remove(client);
            }).start();
        }
    }
}
