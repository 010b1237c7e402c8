/*
 * Downloads a batch of files from a device over HTTP on port 8080 using two requests: a text list
 * with one "name||size||folder" line per file, then a single stream carrying all file bytes back
 * to back in list order, split by those sizes. Each file is written under targetDir in its folder,
 * renamed if the name is taken, and rejected if its path leaves targetDir. Runs on its own thread;
 * cancel sets a volatile flag the copy loop checks between reads. Results go to the optional
 * ProgressListener: onProgress during the transfer, then one of onFinished or onDone.
 */
package com.telmenia.superbeam.pc.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import com.telmenia.superbeam.pc.auth.ConnectionInfo;

public final class FileDownloader extends Thread {

    private ConnectionInfo device;
    private ProgressListener listener;
    private File targetDir;

    /**
     * Volatile so a cancel from another thread is seen by the read loop.
     */
    private volatile boolean isAborted = false;

    /**
     * Instantiates a new FileDownloader instance.
     *
     * @param targetDir Target directory
     * @param device    Target device
     * @param listener  Progress listener, may be null
     */
    public FileDownloader(File targetDir, ConnectionInfo device, ProgressListener listener) {

        this.targetDir = targetDir;
        this.device = device;

        this.listener = listener;
    }

    /**
     * Download thread's body.
     */
    @Override
    public final void run() {
        super.run();

        boolean allowed = true;
        int r;
        boolean cancelled = false;
        // total counts bytes written across all files; bTotal is the sum of listed sizes and
        // serves as the percentage denominator.
        long total = 0, bTotal = 0;
        int fCount = 0;
        // Remembers the file last opened so a failure can delete it.
        File current_download = null;
        ArrayList<File> finalFiles = new ArrayList<File>();

        CloseableHttpClient client = HttpClients.createDefault();
        // A 7 second limit applies to connecting, leasing a connection and each socket read, so a
        // stalled stream ends in an exception and the batch counts as cancelled.
        RequestConfig requestConfig = RequestConfig.custom()
                .setExpectContinueEnabled(true).setConnectTimeout(7000)
                .setConnectionRequestTimeout(7000)
                .setStaleConnectionCheckEnabled(true)
                .setSocketTimeout(7000)
                .build();
        HttpGet request = null;
        BufferedInputStream bi = null;
        BufferedOutputStream fos = null;
        try {

            // The lowest byte of ip is the first octet; for example 0x0100A8C0 gives 192.168.0.1.
            // The unsigned shift keeps the top octet from turning negative.
            String addr = "http://" + (device.ip & 0xFF) + "." + ((device.ip >> 8) & 0xFF) + "." + ((device.ip >> 16) & 0xFF) + "." + (device.ip >>> 24) + ":8080";

            // A percentage of -1 reports the preparation phase, before any sizes are known.
            if (listener != null) listener.onProgress(-1, 0, 0);

            HttpGet listRequest = new HttpGet(addr + "/superlist");
            listRequest.setConfig(requestConfig);
            listRequest.setHeader("user-agent", "sbeam");
            CloseableHttpResponse response = client.execute(listRequest);

            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            ArrayList<String> names = new ArrayList<String>();
            ArrayList<Long> sizes = new ArrayList<Long>();
            ArrayList<String> folders = new ArrayList<>();

            Header h = response.getFirstHeader("cpmaebs");
            Header h1 = response.getFirstHeader("ylfrettub");

            // The list reply must carry a non-empty value in either header. Otherwise the thrown
            // exception leads to onDone(false), since no file was saved.
            if ((h != null && h.getValue().length() != 0) || (h1 != null && h1.getValue().length() != 0)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // For example "a.txt||120||/docs" yields name a.txt, size 120 and folder
                    // /docs; a non-numeric size throws and ends the whole batch.
                    String[] vars = line.split("\\|\\|");
                    names.add(vars[0]);
                    long s = Long.parseLong(vars[1]);
                    sizes.add(s);

                    if (vars.length > 2) {
                        folders.add(vars[2]);
                    }
                    fCount++;
                    bTotal += s;
                }
                reader.close();
                response.close();
            } else {
                allowed = false;
                response.close();
                throw new Exception("pro");
            }

            // Starting just over a second in the past makes the first read send a progress update
            // at once.
            long last_update = System.currentTimeMillis() - 1000 - 1;

            long time = System.currentTimeMillis();

            request = new HttpGet(addr + "/getstream");
            request.setConfig(requestConfig);
            request.setHeader("user-agent", "sbeam");
            // One response carries every file; the byte order must match the list order.
            HttpResponse sr = client.execute(request);
            bi = new BufferedInputStream(sr.getEntity().getContent());

            for (int i = 0; i < names.size(); i++) {

                if (isAborted) {
                    break;
                }

                // An IllegalArgumentException from here ends the whole batch through the catch
                // below.
                File f = resolveTargetFile(names.get(i), folders.get(i));
                current_download = f;
                long size = sizes.get(i);

                fos = new BufferedOutputStream(new FileOutputStream(f));
                byte[] buffer = new byte[16384];
                // Each read is capped at the bytes this file still needs, so the next file's data
                // stays in the stream; a size of 20000 reads 16384, then 3616.
                while (!isAborted && size > 0 && (r = bi.read(buffer, 0, (int) Math.min(buffer.length, size))) != -1) {
                    // Updates are throttled to once per second; with 5 MB of 20 MB written the
                    // listener gets 25.
                    if (System.currentTimeMillis() - 1000 > last_update) {
                        if (listener != null)
                            listener.onProgress((int) (total * 100 / bTotal), time, total);
                        last_update = System.currentTimeMillis();
                    }
                    fos.write(buffer, 0, r);
                    total += r;
                    size -= r;
                }
                fos.close();
                // Only fully received files are kept; a file cut short by an abort or an early end
                // of stream is deleted.
                if (size == 0) {
                    finalFiles.add(f);
                } else {
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            cancelled = true;
        } finally {

            if (request != null) {
                try {
                    // Aborting drops the connection instead of reading the rest of the stream.
                    request.abort();
                    request.releaseConnection();
                    client.getConnectionManager().shutdown();
                } catch (Exception e) {
                }
            }

            if (bi != null) {
                try {
                    bi.close();
                } catch (Exception e) {
                }
            }

            // A read that throws mid-file leaves the file open until here.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }

            // Also reached when the list request fails, before request is set.
            try {
                client.close();
            } catch (Exception e) {
            }
        }

        // After an exception, the file last opened is removed.
        if (cancelled && current_download != null && current_download.exists()) {
            current_download.delete();
        }

        // True when the stream ended early with no error and no cancel.
        boolean incomplete = !cancelled && total < bTotal && !isAborted;

        // Full success reports fixed arguments, a partial result reports saved versus listed
        // counts, and no saved file reports onDone with allowed, which is false only when the
        // headers were missing.
        if (!cancelled && !isAborted && !incomplete && finalFiles.size() > 0) {
            if (listener != null) listener.onFinished(10, 10);
        } else if (finalFiles.size() > 0) {
            if (listener != null) listener.onFinished(finalFiles.size(), fCount);
        } else if (listener != null) listener.onDone(allowed);
    }

    /**
     * Creates a target file for a given filename and its containing folder.
     *
     * @param name   Filename
     * @param folder Folder name
     * @return File object for the target file
     */
    private File resolveTargetFile(String name, String folder) {

        // A folder of "/" from the list normalizes to targetDir itself.
        File mf = new File(targetDir + File.separator + folder);
        // Checked before mkdirs, so a folder such as "../x" never creates directories outside.
        if (!isWithinTargetDir(mf)) {
            throw new IllegalArgumentException("Folder outside target directory: " + folder);
        }
        if (!mf.exists()) {
            mf.mkdirs();
        }

        File f = new File(mf, name);

        // Collisions add a counter before the extension: "photo.jpg" becomes "photo_1.jpg", then
        // "photo_2.jpg"; ".bashrc" keeps its whole name as the base, giving ".bashrc_1".
        if (f.exists()) {
            int i = name.lastIndexOf(".");
            String base = name;
            String ext = "";
            if (i > 0) {
                base = name.substring(0, i);
                if (i + 1 < name.length())
                    ext = "." + name.substring(i + 1, name.length());
            }
            i = 1;
            while (f.exists()) {
                f = new File(mf, base + "_" + i + ext);
                i++;
            }
        }
        // Checked again because the name itself may contain separators or "..".
        if (!isWithinTargetDir(f)) {
            throw new IllegalArgumentException("File outside target directory: " + name);
        }
        return f;
    }

    /**
     * Checks whether a file lies inside the target directory.
     *
     * @param file File to check
     * @return True if the file is inside the target directory
     */
    private boolean isWithinTargetDir(File file) {
        Path base = targetDir.toPath().toAbsolutePath().normalize();
        // normalize removes ".." segments, and Path.startsWith compares whole name elements, so
        // "/dl2" does not count as inside "/dl".
        return file.toPath().toAbsolutePath().normalize().startsWith(base);
    }

    /**
     * Cancels the file download
     */
    public final void cancel() {
        // Takes effect at the next loop check; a read already blocked still waits up to the 7
        // second socket timeout.
        isAborted = true;
    }

    /**
     * Checks whether the download has been cancelled.
     *
     * @return True if the download was cancelled, False otherwise
     */
    public final boolean isCancelled() {
        return isAborted;
    }
}
