/*
 * Tests HttpFileServer on this machine by sharing two files from a temporary folder and sending
 * HTTP GETs to port 8080. A fresh server is started before each test and stopped after it, so each
 * test finds the port free. The tests expect the list and stream handlers to answer only requests
 * whose User-Agent is "sbeam", and every answer, refused or missing too, to carry a "cpmaebs"
 * header of "1". Client-count changes reach the counts list through the server's callback.
 */
package com.telmenia.superbeam.pc.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpFileServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The callback may run on server threads while the test thread reads the list, so a
     * copy-on-write list is used.
     */
    private final List<Integer> counts = new CopyOnWriteArrayList<Integer>();
    private HttpFileServer server;
    private byte[] first = "abc".getBytes(StandardCharsets.UTF_8);
    private byte[] second = new byte[300000];

    @Before
    public void startServer() throws IOException {
        Arrays.fill(second, (byte) 7);
        ArrayList<SharedItem> items = new ArrayList<SharedItem>();
        items.add(new SharedItem(Files.write(tmp.newFile("a.txt").toPath(), first).toFile(), null));
        File folder = tmp.newFolder("docs", "sub");
        // The relative path "docs/sub" becomes the third listing field, while the null path of
        // a.txt lists as "/".
        items.add(new SharedItem(Files.write(new File(folder, "b.bin").toPath(), second).toFile(), "docs/sub"));
        server = new HttpFileServer(counts::add);
        // The total passed is 3 + 300000 = 300003, the Content-Length the stream test expects.
        server.setFiles(items, first.length + second.length);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(true);
    }

    /** A GET to the server on this machine, with the given User-Agent unless it is null. */
    public static HttpURLConnection get(String path, String agent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        if (agent != null)
            connection.setRequestProperty("User-Agent", agent);
        return connection;
    }

    public static String read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void handlersListForTheClientOnlyAndMarkEveryAnswer() throws IOException {
        HttpURLConnection list = get("/superlist", "sbeam");
        assertEquals(200, list.getResponseCode());
        assertEquals("1", list.getHeaderField("cpmaebs"));
        // Each line of the listing is name||size||path.
        assertEquals("a.txt||3||/\nb.bin||300000||docs/sub\n", read(list));

        for (String path : new String[] { "/superlist", "/getstream" }) {
            HttpURLConnection forbidden = get(path, null);
            assertEquals(path, 403, forbidden.getResponseCode());
            assertEquals(path, "1", forbidden.getHeaderField("cpmaebs"));
        }
        // A refused /getstream must not reach the client-count callback.
        assertTrue("a refused stream counted a client", counts.isEmpty());

        HttpURLConnection missing = get("/nothing", "sbeam");
        assertEquals(404, missing.getResponseCode());
        assertEquals("1", missing.getHeaderField("cpmaebs"));
    }

    @Test
    public void clientCountsWhileTheStreamIsReadAndNotAfter() throws Exception {
        HttpURLConnection stream = get("/getstream", "sbeam");
        assertEquals(200, stream.getResponseCode());
        assertEquals(first.length + second.length, stream.getContentLengthLong());
        // The count is already 1 once the response code arrives, before any of the body is read.
        assertEquals(Integer.valueOf(1), counts.get(0));

        byte[] body = stream.getInputStream().readAllBytes();
        assertArrayEquals(first, Arrays.copyOfRange(body, 0, first.length));
        assertArrayEquals(second, Arrays.copyOfRange(body, first.length, body.length));
        // Polls up to 100 times at 50 ms, about five seconds, for the count to drop back to 0
        // after the stream ends.
        for (int i = 0; i < 100 && counts.size() < 2; i++)
            Thread.sleep(50);
        assertEquals(Arrays.asList(1, 0), counts);
        assertEquals(0, server.getClientCount());
    }
}
