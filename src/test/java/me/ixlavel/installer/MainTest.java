/*
 * Tests the installer's main entry point against a local HTTP server that serves files from a
 * stubs directory. The installer is pointed at that server through the installer.server system
 * property, and its console output is captured. One test checks that the jar and json arrive byte
 * for byte in the Minecraft versions folder. Another checks that missing and truncated downloads
 * are reported while the run still prints Done!.
 */
package me.ixlavel.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MainTest {
    private HttpServer server;
    private String address;
    private final File versions = new File(System.getenv("APPDATA"), ".minecraft/versions/InfinityPvPClient");
    private final String[] names = {"InfinityPvPClient.jar", "InfinityPvPClient.json"};

    @Before
    public void serveStubs() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into address once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A /cut/ prefix serves the same stub but declares one byte more than it writes, so
            // the client sees a body that ends early; for example, /cut/InfinityPvPClient.jar maps
            // to stubs/InfinityPvPClient.jar.
            boolean cut = path.startsWith("/cut/");
            File file = new File("stubs" + path.substring(cut ? 4 : 0));
            if (file.isFile()) {
                byte[] data = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, data.length + (cut ? 1 : 0));
                exchange.getResponseBody().write(data);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        address = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("installer.server");
    }

    private String install(String serverAddress) {
        System.setProperty("installer.server", serverAddress);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is restored in the finally block even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void installsJarAndJsonIntoVersionsFolder() throws Exception {
        for (String name : names) {
            // Deleting first keeps a leftover file from an earlier run from satisfying the byte
            // comparison.
            new File(versions, name).delete();
        }
        assertTrue(install(address).endsWith("Done!" + System.lineSeparator()));
        for (String name : names) {
            assertArrayEquals(name, Files.readAllBytes(new File("stubs", name).toPath()),
                    Files.readAllBytes(new File(versions, name).toPath()));
        }
    }

    @Test
    public void failedDownloadsArePrintedAndInstallGoesOn() {
        // The /missing prefix makes both requests return 404.
        String printed = install(address + "/missing");
        assertTrue(printed, printed.contains("Jar Downloading Issue. Error: "));
        assertTrue(printed, printed.contains("Json Downloading Issue. Error: "));
        assertTrue(printed, printed.contains("Done!"));

        printed = install(address + "/cut");
        assertTrue(printed, printed.contains("Jar Downloading Issue. Error: "));
        assertTrue(printed, printed.contains("Json Downloading Issue. Error: "));
        // After the truncated run, neither file may exist in the versions folder.
        for (String name : names) {
            assertFalse(name, new File(versions, name).exists());
        }
    }
}
