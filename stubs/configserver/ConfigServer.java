// Stand-in for the app's config server (not the real service). It answers GET and POST with the
// files of the folder it is given, on loopback only: the splash asks for "<package>.json" and the
// web banners for "a/<package>.banner.html". Anything else, or a path leaving the folder, gets 404.
// Start: java -cp target/classes configserver.ConfigServer stubs/config 8089
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ConfigServer {

    private final File folder;
    private final HttpServer server;

    public ConfigServer(File folder, int port) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            body.readAllBytes();
        }
        File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.isFile() || !file.toPath().startsWith(folder.toPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        // No charset on JSON: the splash reads the body as ISO-8859-1 and re-reads it as UTF-8.
        exchange.getResponseHeaders().set("Content-Type",
                file.getName().endsWith(".json") ? "application/json" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: ConfigServer <folder> <port>");
            System.exit(2);
        }
        ConfigServer configServer = new ConfigServer(new File(args[0]), Integer.parseInt(args[1]));
        configServer.start();
        System.out.println("Config server on http://127.0.0.1:" + args[1] + "/ serving " + configServer.folder);
    }
}
