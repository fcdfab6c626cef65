/*
 * Starts SimpleJettyServer from an INI section on a free loopback port with a caller-supplied
 * Jetty handler. It then checks that a request reaches that handler with its path and query
 * parameter, that a large header is accepted, and that start and stop change isStarted.
 */
package com.quadeno.csm;

import static org.junit.Assert.*;

import com.quadeno.csm.configuration.INIFileConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleJettyServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void servesThroughCallersHandler() throws Throwable {
        // Port 0 makes the system choose a free port, which is closed again so the server can bind
        // it.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File ini = tmp.newFile("http.ini");
        // The http section gives the server's name, host, port and a stop timeout of 1000.
        Files.write(ini.toPath(), ("[http]\nname = test\nhost = 127.0.0.1\nport = " + port + "\nstopTimeout = 1000\n")
                .getBytes("UTF-8"));
        // The handler echoes the path, which excludes the query string, and the q parameter taken
        // from that query.
        SimpleJettyServer server = new SimpleJettyServer(new INIFileConfiguration(ini.getPath()), "http",
                new AbstractHandler() {
                    @Override
                    public void handle(String path, Request req, HttpServletRequest sReq, HttpServletResponse res)
                            throws IOException {
                        res.getWriter().print("hello " + path + " " + sReq.getParameter("q"));
                    }
                });
        // Constructing the server does not start it.
        assertFalse(server.isStarted());
        server.start();
        try {
            assertTrue(server.isStarted());
            HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/a/b?q=1")
                    .openConnection();
            assertEquals(200, con.getResponseCode());
            try (Scanner sc = new Scanner(con.getInputStream(), "UTF-8")) {
                assertEquals("hello /a/b 1", sc.useDelimiter("\\A").next());
            }
            // A 9000-byte header fits the default headerSize of 10240.
            con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            // A string of 9000 NUL characters, each turned into x, makes the large header.
            con.setRequestProperty("X-Big", new String(new char[9000]).replace('\0', 'x'));
            assertEquals(200, con.getResponseCode());
        } finally {
            // stop runs in finally so the port is released even when an assertion fails.
            server.stop();
        }
        assertFalse(server.isStarted());
        // join after stop returns rather than blocking the test.
        server.join();
    }
}
