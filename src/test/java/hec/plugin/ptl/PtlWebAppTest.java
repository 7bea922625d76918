/*
 * Starts the web application from src/main/webapp in an embedded Jetty server on a free port and
 * checks its servlets over real HTTP. start writes a small word-page folder and points the
 * application at an in-memory H2 database; the test methods then reach the running server through
 * get and base, and the attachment test puts rows straight into that database. fileName is the
 * exception: it calls PtlImageServlet.processFileName directly with a proxy request and needs no
 * server. start has to run first, because get relies on base, which start sets.
 */
package hec.plugin.ptl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oraclestub.OracleOnH2;

/** Starts the web application from src/main/webapp in Jetty and calls it over HTTP. */
class PtlWebAppTest {

    static final Path WORD = Path.of("target/test-word"); // word_html_path in src/test/resources/ptl.properties
    /**
     * The 8-byte PNG signature plus three arbitrary bytes: enough to check image bodies byte for
     * byte.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
    /**
     * The LoggingContext stub sends a topic's ILogger to the java.util.logging logger of the same
     * name, so a handler added here receives what the application logs under this topic.
     */
    static final Logger APPLICATION_LOG = Logger.getLogger("aurora.application");
    static Server server;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(WORD.resolve("7/7.files"));
        Files.writeString(WORD.resolve("7/7.htm"), "<html>page 7</html>");
        Files.write(WORD.resolve("7/7.files/image001.png"), PNG);
        // resolveSibling puts secret.txt in target, one level above the served folder, so a
        // request that escapes the folder has a real file to reach.
        Files.writeString(WORD.resolveSibling("secret.txt"), "secret");
        // This is set before the server starts, and OracleOnH2 reads it whenever it creates a
        // DataSource, so the application and the test share one in-memory database.
        // DB_CLOSE_DELAY=-1 keeps that database alive after its connections close.
        System.setProperty("ptl.db.url", "jdbc:h2:mem:ptl;DB_CLOSE_DELAY=-1");
        // Port 0 lets the system pick a free port, which is read back from the connector to build
        // base.
        server = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // The webapp loads classes from the test's class path first, which holds the stubs and H2,
        // instead of looking for its own copies.
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static HttpResponse<byte[]> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Gives null for a missing header, so the assertion reports a mismatch instead of throwing.
     */
    static String type(HttpResponse<?> response) {
        return response.headers().firstValue("Content-Type").orElse(null);
    }

    @Test
    void wordPageAndItsImageAreServedWithTheirTypes() throws Exception {
        HttpResponse<byte[]> page = get("/ptl_word/7/7.htm");
        assertEquals("<html>page 7</html>", new String(page.body(), StandardCharsets.UTF_8));
        assertEquals("text/html;charset=gbk", type(page));
        HttpResponse<byte[]> image = get("/ptl_word/7/7.files/image001.png");
        assertArrayEquals(PNG, image.body());
        assertEquals("image/png", type(image));
        assertEquals("close", page.headers().firstValue("Connection").orElse(null));
    }

    @Test
    void wordPathLeavingTheFolderGetsNoBody() throws Exception {
        // The container resolves this to /ptl_word/secret.txt, the servlet to <folder>/../secret.txt.
        assertEquals(0, get("/ptl_word/ptl_word/../secret.txt").body().length);
        // Neither this case nor the escape case checks the status code; only an empty body is
        // required.
        assertEquals(0, get("/ptl_word/7/missing.htm").body().length);
    }

    @Test
    void imageRequestOutsidePtlWordIsForwarded() throws Exception {
        HttpResponse<byte[]> image = get("/any/where/7.files/image001.png");
        assertArrayEquals(PNG, image.body());
        assertEquals("image/png", type(image));
        // The path differs only in the name before .files, and this one must not be forwarded to a
        // page image.
        assertEquals(404, get("/any/where/x7.files/image001.png").statusCode());
    }

    /**
     * Both rows point at the same PNG file with file_size 11. Row 41 has a stored type, which must
     * be sent as it is. Row 42 has a null type, so the type comes from the name: b.GIF, in upper
     * case, gives image/gif even though the bytes are PNG. Values follow the schema's column
     * order: id, name, size, type, path.
     */
    @Test
    void attachmentIsStreamedWithStoredOrGuessedType() throws Exception {
        Path file = Files.write(WORD.resolveSibling("stored.bin"), PNG);
        try (Connection connection = OracleOnH2.createDataSource().getConnection();
                PreparedStatement insert = connection.prepareStatement("insert into fnd_atm_attachment values (?, ?, ?, ?, ?)")) {
            for (Object[] row : new Object[][] {{41, "a.bin", "application/x-stored"}, {42, "b.GIF", null}}) {
                insert.setObject(1, row[0]);
                insert.setObject(2, row[1]);
                insert.setObject(3, PNG.length);
                insert.setObject(4, row[2]);
                insert.setObject(5, file.toAbsolutePath().toString());
                insert.executeUpdate();
            }
        }
        // The id is sent as Base64, which the stub's encrypt_pkg.decode reverses. For example,
        // "41" becomes NDE=, which is sent as NDE%3D.
        HttpResponse<byte[]> stored = get("/ptl_image?attach_id=" + encode("41"));
        assertArrayEquals(PNG, stored.body());
        assertEquals("application/x-stored", type(stored));
        assertEquals("image/gif", type(get("/ptl_image?attach_id=" + encode("42"))));
    }

    @Test
    void unknownAttachmentIsLoggedAndGetsNoBody() throws Exception {
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        APPLICATION_LOG.addHandler(handler);
        try {
            assertEquals(0, get("/ptl_image?attach_id=" + encode("999")).body().length);
        } finally {
            // Removing the handler in finally stops later requests from adding records to this
            // list, even if the assertion fails.
            APPLICATION_LOG.removeHandler(handler);
        }
        assertEquals("attachment_id not set", records.get(0).getMessage());
    }

    /**
     * The '=' padding is percent-encoded so that it stays part of the query value.
     */
    static String encode(String id) {
        return Base64.getEncoder().encodeToString(id.getBytes(StandardCharsets.UTF_8)).replace("=", "%3D");
    }

    /**
     * The User-Agent picks the form. MSIE gets GB2312 bytes read as ISO-8859-1. Opera and Firefox
     * get filename* with UTF-8 percent-encoding, where the space becomes +. Safari and Chrome get
     * raw UTF-8 bytes read as ISO-8859-1. AppleWebKit without Safari gets a Base64 encoded word. A
     * null or unknown agent gets the percent form inside quotes.
     */
    @Test
    void fileNameFollowsTheBrowser() throws Exception {
        String name = "报告 1.png";
        String percent = "%E6%8A%A5%E5%91%8A+1.png";
        assertEquals("filename=\"" + new String(name.getBytes("GB2312"), "ISO-8859-1") + "\"",
                fileName("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)", name));
        assertEquals("filename*=UTF-8''" + percent, fileName("Opera/9.80 (Windows NT 6.1)", name));
        assertEquals("filename*=UTF-8''" + percent, fileName("Mozilla/5.0 (X11; rv:120.0) Gecko/20100101 Firefox/120.0", name));
        String utf8Raw = "filename=\"" + new String(name.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + "\"";
        assertEquals(utf8Raw, fileName("Mozilla/5.0 (Macintosh) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Safari/605.1.15", name));
        assertEquals(utf8Raw, fileName("Mozilla/5.0 (X11) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36", name));
        assertEquals("filename=\"=?UTF8?B?" + Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8)) + "?=\"",
                fileName("Mozilla/5.0 (X11) AppleWebKit/537.36 (KHTML, like Gecko)", name));
        assertEquals("filename=\"" + percent + "\"", fileName(null, name));
        assertEquals("filename=\"" + percent + "\"", fileName("curl/8.0", name));
    }

    static String fileName(String userAgent, String name) throws Exception {
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(PtlWebAppTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> "User-Agent".equals(args[0]) ? userAgent : null);
        return new PtlImageServlet().processFileName(request, name);
    }
}
