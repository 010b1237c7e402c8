/*
 * Runs a real HttpFileServer for each test, shares items written under a temporary "shared"
 * folder, and downloads them into a separate target folder as the receive flow does. The
 * listener's final callback becomes a short string, "finished saved/listed" or "done allowed". The
 * tests compare that string and the bytes written.
 */
package com.telmenia.superbeam.pc.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telmenia.superbeam.pc.auth.ConnectionInfo;

import net.ip.util.IpAddresses;

public class FileDownloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpFileServer server;

    @Before
    public void startServer() throws IOException {
        // Client count changes are ignored here.
        server = new HttpFileServer(count -> {
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(true);
    }

    private File write(String path, byte[] bytes) throws IOException {
        File file = new File(tmp.getRoot(), "shared/" + path);
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), bytes).toFile();
    }

    /** Shares the items, downloads them into target as the receive flow does, and tells how it ended. */
    private String receive(File target, SharedItem... items) throws Exception {
        long total = 0;
        for (SharedItem item : items)
            total += item.size;
        server.setFiles(new ArrayList<SharedItem>(Arrays.asList(items)), total);
        // The key carries only the loopback address, so the downloader reaches the server started
        // before each test.
        String key = new ConnectionInfo(IpAddresses.toInt("127.0.0.1")).toGroupedKey();
        final String[] result = new String[1];
        FileDownloader downloader = new FileDownloader(target, ConnectionInfo.fromSharingKey(key), new ProgressListener() {
            @Override
            public void onProgress(int percent, long startTime, long bytesDone) {
            }

            @Override
            public void onFinished(int saved, int listed) {
                result[0] = "finished " + saved + "/" + listed;
            }

            @Override
            public void onDone(boolean allowed) {
                result[0] = "done " + allowed;
            }
        });
        downloader.start();
        // Waits at most 30 seconds; if the downloader has not ended by then, result may still be
        // null.
        downloader.join(30000);
        return result[0];
    }

    @Test
    public void receivesEveryFileInItsFolderWithTheSameBytes() throws Exception {
        byte[] big = new byte[500000];
        new Random(1).nextBytes(big);
        byte[] note = "note".getBytes(StandardCharsets.UTF_8);
        File target = tmp.newFolder("target");

        // As ProgressListener documents, 10/10 means every file was saved, here including a
        // 500000-byte file two folders deep and an empty one.
        assertEquals("finished 10/10", receive(target,
                new SharedItem(write("note.txt", note), null),
                new SharedItem(write("photos/2024/big.bin", big), "photos/2024"),
                new SharedItem(write("photos/empty.txt", new byte[0]), "photos")));

        assertArrayEquals(note, Files.readAllBytes(new File(target, "note.txt").toPath()));
        assertArrayEquals(big, Files.readAllBytes(new File(target, "photos/2024/big.bin").toPath()));
        assertEquals(0, new File(target, "photos/empty.txt").length());
    }

    @Test
    public void existingNameIsKeptAndTheNewFileGetsACounter() throws Exception {
        File target = tmp.newFolder("target");
        // The existing a.txt must survive the download unchanged.
        Files.write(new File(target, "a.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));

        assertEquals("finished 10/10", receive(target, new SharedItem(write("a.txt", "new".getBytes(StandardCharsets.UTF_8)), null)));

        assertEquals("old", new String(Files.readAllBytes(new File(target, "a.txt").toPath()), StandardCharsets.UTF_8));
        // The counter goes before the extension, so a.txt becomes a_1.txt.
        assertEquals("new", new String(Files.readAllBytes(new File(target, "a_1.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void folderClimbingOutOfTheTargetWritesNothingOutside() throws Exception {
        File target = tmp.newFolder("target");

        // The folder "../x" points above the target, so nothing is saved and the downloader ends
        // with onDone(true).
        assertEquals("done true", receive(target, new SharedItem(write("a.txt", "abc".getBytes(StandardCharsets.UTF_8)), "../x")));

        // x would sit beside target in the temporary root, which is where "../x" points.
        assertFalse(new File(tmp.getRoot(), "x").exists());
    }
}
