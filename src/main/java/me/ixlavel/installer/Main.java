/*
 * Downloads a client jar and its JSON descriptor into a version folder under the Minecraft
 * directory in APPDATA, then shows a window titled "Success!". Each file is fetched from the same
 * base URL and streamed to disk in 1024-byte chunks, and a partial file is deleted on error. The
 * JSON download runs even when the jar download fails, because each download catches and prints
 * its own IOException.
 */
package me.ixlavel.installer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JFrame;

public class Main {
    public Main() {
    }

    public static void main(String[] args) {
        System.out.println("Installing Infinity PvP Client...");
        // This frame keeps JFrame's default hide-on-close behaviour, so closing it does not end
        // the program.
        JFrame installingFrame = new JFrame();
        installingFrame.setTitle("Installing Infinity PvP Client...");
        installingFrame.setSize(300, 200);
        installingFrame.setResizable(false);
        installingFrame.setVisible(true);
        // If APPDATA is unset, getenv returns null and string concatenation makes the path begin
        // with "null".
        String jar = System.getenv("APPDATA") + "/.minecraft/versions/InfinityPvPClient/InfinityPvPClient.jar";
        String json = System.getenv("APPDATA") + "/.minecraft/versions/InfinityPvPClient/InfinityPvPClient.json";
        // The base URL can be overridden with -Dinstaller.server; each file is fetched as base
        // plus "/" plus its file name.
        String server = System.getProperty("installer.server", "https://raw.githubusercontent.com/example-user/ExampleClient/master");
        (new File(jar)).getParentFile().mkdirs();
        (new File(json)).getParentFile().mkdirs();
        System.out.println("Downloading Jar file...");

        try {
            URLConnection connection = (new URL(server + "/InfinityPvPClient.jar")).openConnection();
            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());

            try {
                FileOutputStream fileOS = new FileOutputStream(jar);

                try {
                    byte[] data = new byte[1024];
                    int byteContent;

                    // read returns up to 1024 bytes or -1 at end of stream, and only the count
                    // actually read is written.
                    while((byteContent = in.read(data, 0, 1024)) != -1) {
                        fileOS.write(data, 0, byteContent);
                    }

                    // A length of -1 means the server sent no Content-Length, so the check is
                    // skipped; for example, a 5000-byte header with 4096 bytes on disk throws here
                    // and the file is deleted.
                    if (connection.getContentLengthLong() != -1 && (new File(jar)).length() != connection.getContentLengthLong()) {
                        throw new IOException("Connection closed before the whole file arrived");
                    }
                } catch (Throwable writeError) {
                    try {
                        fileOS.close();
                    } catch (Throwable closeError) {
                        writeError.addSuppressed(closeError);
                    }

                    (new File(jar)).delete();

                    throw writeError;
                }

                fileOS.close();
            } catch (Throwable streamError) {
                try {
                    in.close();
                } catch (Throwable closeError) {
                    streamError.addSuppressed(closeError);
                }

                throw streamError;
            }

            in.close();
        } catch (IOException e) {
            System.out.println("Jar Downloading Issue. Error: " + e.getMessage());
        }

        System.out.println("Downloading Json file...");

        try {
            URLConnection connection = (new URL(server + "/InfinityPvPClient.json")).openConnection();
            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());

            try {
                FileOutputStream fileOS = new FileOutputStream(json);

                try {
                    byte[] data = new byte[1024];
                    int byteContent;

                    while((byteContent = in.read(data, 0, 1024)) != -1) {
                        fileOS.write(data, 0, byteContent);
                    }

                    // This is the same completeness check as for the jar, applied to the JSON
                    // file.
                    if (connection.getContentLengthLong() != -1 && (new File(json)).length() != connection.getContentLengthLong()) {
                        throw new IOException("Connection closed before the whole file arrived");
                    }
                } catch (Throwable writeError) {
                    try {
                        fileOS.close();
                    } catch (Throwable closeError) {
                        writeError.addSuppressed(closeError);
                    }

                    (new File(json)).delete();

                    throw writeError;
                }

                fileOS.close();
            } catch (Throwable streamError) {
                try {
                    in.close();
                } catch (Throwable closeError) {
                    streamError.addSuppressed(closeError);
                }

                throw streamError;
            }

            in.close();
        } catch (IOException e) {
            System.out.println("Json Downloading Issue. Error: " + e.getMessage());
        }

        System.out.println("Done!");
        JFrame frame = new JFrame();
        frame.setTitle("Success!");
        frame.setSize(300, 200);
        // EXIT_ON_CLOSE stops the whole JVM when this window closes, which also closes the first
        // frame.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setResizable(false);
        frame.setVisible(true);
    }
}
