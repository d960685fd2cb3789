import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

/*
 * Test fixture: one browser for the whole test JVM. Serves stubs/pages on a loopback port, starts
 * the proxy server stand-in on another (the JVM's http.proxy* settings send the MIDlet's requests
 * to it), then MicroEmulator headless with THJava behind the descriptor check (StartBehindCheck).
 */
final class Browser {
    static THJava midlet;
    static String pages;

    static synchronized THJava start() throws Exception {
        if (midlet != null) {
            return midlet;
        }
        deleteAll(new File("target/test-home"));
        System.setProperty("user.home", new File("target/test-home").getAbsolutePath());
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            File f = new File("stubs/pages" + path);
            if (f.isDirectory() && !path.endsWith("/")) { // as python's http.server: a folder's address goes on to its "/"
                ex.getResponseHeaders().set("Location", path + "/");
                ex.sendResponseHeaders(301, -1);
                ex.close();
                return;
            }
            if (f.isDirectory()) f = new File(f, "index.html");
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            String name = f.getName();
            if (name.endsWith(".3gp")) try { Thread.sleep(3000); } catch (InterruptedException e) {} // a clip answers slowly
            ex.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8"
                    : name.endsWith(".png") ? "image/png" : name.endsWith(".wav") ? "audio/wav" : "text/plain");
            ex.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        web.start();
        pages = "http://localhost:" + web.getAddress().getPort() + "/";
        int proxyPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            proxyPort = s.getLocalPort();
        }
        server.PageServer.main(new String[] {"" + proxyPort, "base=" + pages, "upgrade=1.1," + pages + "THJava.jad",
                "server=127.0.0.1:" + proxyPort});
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + proxyPort);
        midlet = StartBehindCheck.launch(true, new String[] {"--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "THJava", "--propertiesjad", "browser.jad"});
        return midlet;
    }

    /** Each run starts as a new user: no record stores, no files from earlier runs. */
    static void deleteAll(File f) {
        File[] inside = f.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) deleteAll(inside[i]);
        f.delete();
    }

    /** Waits until the condition holds, up to ten seconds. */
    static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
}
