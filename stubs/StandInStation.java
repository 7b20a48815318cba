// Stand-in for the station's stream server, which can't be reached here: it serves one audio file
// (a WAV, say) over HTTP on 127.0.0.1, at every path, for the app's stream URL to point at. It
// stands in for the outside station only; the app does not ship it.
// Run: java stubs/StandInStation.java FILE [PORT]  (no PORT, or 0: a free port)
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

public class StandInStation {
    public static void main(String[] args) throws IOException {
        byte[] audio = Files.readAllBytes(Path.of(args[0]));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(audio);
            } catch (IOException e) {
                // The player closed the connection before the end of the file.
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Serving " + args[0] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
