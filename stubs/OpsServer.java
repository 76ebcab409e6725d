/*
 * Stand-in for the operations servers, on ports of this machine:
 *  - the web server: POST /fileupload.php stores each posted file under its own name in UPLOAD_DIR;
 *    POST /partupload.php appends the posted "data" field to UPLOAD_DIR/<username>. Both parse the
 *    multipart/form-data body and answer a short text.
 *  - the missing file parts service: it answers SEND_MISSING_FILEPARTS <user> <password> <n> with
 *    SERVER_PERMITS_SESSION for the user and password it was started with (else the invalid-client
 *    reply), then MISSING_FILEPARTS_LIST with the from-to ranges of the parts missing below the
 *    highest part received, read from STATION_DIR/file_<n>/part_<p>.
 *
 * Start: java stubs/OpsServer.java HTTP_PORT PARTS_PORT USER PASSWORD STATION_DIR UPLOAD_DIR
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpsServer {
    static File uploadDir;

    public static void main(String[] args) throws Exception {
        int httpPort = Integer.parseInt(args[0]), partsPort = Integer.parseInt(args[1]);
        String user = args[2], password = args[3];
        File stationDir = new File(args[4]);
        uploadDir = new File(args[5]);
        uploadDir.mkdirs();

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/fileupload.php", ex -> {
            Map<String, String[]> fields = parse(ex);
            StringBuilder answer = new StringBuilder();
            for (String[] field : fields.values()) {
                if (field[0] == null) continue;
                try (OutputStream out = new FileOutputStream(new File(uploadDir, new File(field[0]).getName()))) {
                    out.write(field[1].getBytes(StandardCharsets.ISO_8859_1));
                }
                answer.append("Stored ").append(field[0]).append(" (").append(field[1].length()).append(" bytes)\n");
            }
            reply(ex, answer.toString());
        });
        http.createContext("/partupload.php", ex -> {
            Map<String, String[]> fields = parse(ex);
            String username = fields.get("username")[1], data = fields.get("data")[1];
            try (OutputStream out = new FileOutputStream(new File(uploadDir, new File(username).getName()), true)) {
                out.write(data.getBytes(StandardCharsets.ISO_8859_1));
            }
            reply(ex, "Appended " + data.length() + " bytes for " + username + "\n");
        });
        http.start();

        ServerSocket parts = new ServerSocket(partsPort, 50, InetAddress.getLoopbackAddress());
        System.out.println("OpsServer: web on " + httpPort + ", file parts on " + partsPort);
        while (true) {
            try (Socket s = parts.accept()) {
                String[] request = readUntilNul(s.getInputStream()).trim().split(" ");
                OutputStream out = s.getOutputStream();
                if (request.length < 4 || !request[1].equals(user) || !request[2].equals(password)) {
                    out.write("ERROR invalid username/password\0".getBytes(StandardCharsets.US_ASCII));
                    continue;
                }
                out.write("SERVER_PERMITS_SESSION\0".getBytes(StandardCharsets.US_ASCII));
                out.write(("MISSING_FILEPARTS_LIST" + missingRanges(new File(stationDir, "file_" + request[3])) + "\0")
                        .getBytes(StandardCharsets.US_ASCII));
            } catch (Exception e) {
                System.out.println("OpsServer: " + e);
            }
        }
    }

    /** "\nfrom-to" for each run of parts missing below the highest part received. */
    static String missingRanges(File dir) {
        TreeSet<Integer> received = new TreeSet<>();
        String[] names = dir.list();
        if (names != null)
            for (String name : names)
                if (name.matches("part_\\d+")) received.add(Integer.parseInt(name.substring(5)));
        StringBuilder ranges = new StringBuilder();
        int highest = received.isEmpty() ? 0 : received.last();
        for (int p = 1; p < highest; p++) {
            if (received.contains(p)) continue;
            int from = p;
            while (!received.contains(p + 1)) p++;
            ranges.append("\n").append(from).append("-").append(p);
        }
        return ranges.toString();
    }

    static String readUntilNul(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) > 0) sb.append((char) c);
        return sb.toString();
    }

    /** Field name to {filename or null, content}, the content kept byte for byte in ISO-8859-1. */
    static Map<String, String[]> parse(HttpExchange ex) throws java.io.IOException {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
        b.find();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String[]> fields = new HashMap<>();
        for (String part : body.split("--" + Pattern.quote(b.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String headers = part.substring(0, end);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            String content = part.substring(end + 4, part.length() - 2);
            fields.put(name.group(1), new String[] { file.find() ? file.group(1) : null, content });
        }
        return fields;
    }

    static void reply(HttpExchange ex, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        System.out.print("OpsServer: " + text);
    }
}
