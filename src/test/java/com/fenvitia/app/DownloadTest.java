/*
 * Tests the download bridge. A blob download is streamed as begin, numbered base64 chunks and end,
 * or fail instead of end, all keyed by file name. On end, one row is published to the Downloads
 * media store and no dl_ file remains in the cache directory. The WebView's download listener
 * hands http(s) URLs to DownloadManager and blob URLs to a page shim. MediaStoreProvider answers
 * at the media authority, so rows and written bytes can be inspected.
 */
package com.fenvitia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.DownloadListener;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTest {
    private MediaStoreProvider media;

    @Before
    public void playMediaStore() {
        // Registered before each test so the activity's inserts reach this provider instead of
        // nothing.
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    private boolean tempFilesLeft() {
        for (File f : activity.getCacheDir().listFiles()) {
            if (f.getName().startsWith("dl_")) return true;
        }
        return false;
    }

    private String b64(byte[] data, int from, int to) {
        // Encodes bytes from index from up to to-1 on one line, as a single chunk argument.
        return Base64.encodeToString(data, from, to - from, Base64.NO_WRAP);
    }

    @Test
    public void blobChunksArePublishedToDownloads() throws Exception {
        // 50000 bytes are sent as chunks of 30000 and 20000 bytes, and the published file must
        // match them byte for byte.
        byte[] data = new byte[50000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        // The name carries a parent-path prefix; the published display name must be "report
        // 1.pdf", with the path dropped and the space kept.
        call("FenvitiaDownload", "begin", "../report 1.pdf", data.length, "application/pdf");
        call("FenvitiaDownload", "chunk", "../report 1.pdf", 0, b64(data, 0, 30000));
        call("FenvitiaDownload", "chunk", "../report 1.pdf", 1, b64(data, 30000, data.length));
        call("FenvitiaDownload", "end", "../report 1.pdf");

        assertEquals(1, media.rows.size());
        ContentValues row = media.rows.get(0);
        assertEquals("report 1.pdf", row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("application/pdf", row.getAsString(MediaStore.Downloads.MIME_TYPE));
        // IS_PENDING must end at 0, so the row is updated once the bytes are written.
        assertEquals(0, (int) row.getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertArrayEquals(data, Files.readAllBytes(media.file(0).toPath()));
        assertFalse(tempFilesLeft());
    }

    @Test
    public void failedUnknownAndUntrustedStreamsWriteNothing() throws Exception {
        call("FenvitiaDownload", "begin", "a.txt", 3, "text/plain");
        call("FenvitiaDownload", "chunk", "a.txt", 0, "YWJj");
        // Fail drops the stream: its temp file is gone, the toast shows the reason, and a later
        // end for that name publishes nothing.
        call("FenvitiaDownload", "fail", "a.txt", "READ_FAIL");
        assertFalse(tempFilesLeft());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("READ_FAIL"));
        call("FenvitiaDownload", "end", "a.txt");

        // A chunk and an end for a name that was never begun are ignored.
        call("FenvitiaDownload", "chunk", "never.txt", 0, "YWJj");
        call("FenvitiaDownload", "end", "never.txt");

        // From a page on another host, a full begin, chunk and end sequence still writes no row.
        webView.loadUrl("https://evil.example/");
        call("FenvitiaDownload", "begin", "b.txt", 3, "text/plain");
        call("FenvitiaDownload", "chunk", "b.txt", 0, "YWJj");
        call("FenvitiaDownload", "end", "b.txt");

        assertEquals(0, media.rows.size());
        assertFalse(tempFilesLeft());
    }

    @Test
    public void listenerSendsHttpToDownloadManagerAndBlobToTheShim() {
        DownloadListener listener = shadowOf(webView).getDownloadListener();
        ShadowDownloadManager manager =
                shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));

        // The RFC 5987 filename* form is percent-decoded to "a b.xlsx". The quoted name with "../"
        // and a newline must come out as "x.pdf".
        listener.onDownloadStart("https://vendor.example/file?id=1", "UA",
                "attachment; filename*=UTF-8''a%20b.xlsx", "application/vnd.ms-excel", 10);
        listener.onDownloadStart("https://vendor.example/files/", "UA",
                "attachment; filename=\"../../x\n.pdf\"", "application/pdf", 10);
        assertEquals(2, manager.getRequestCount());
        assertTrue(shadowOf(manager.getRequest(0)).getDestination().getPath().endsWith("/a b.xlsx"));
        assertTrue(shadowOf(manager.getRequest(1)).getDestination().getPath().endsWith("/x.pdf"));

        // A blob URL adds no DownloadManager request; a script containing __fenvitiaDlShim is
        // evaluated in the page instead.
        listener.onDownloadStart("blob:https://localhost/1234", "UA", null, "text/csv", 10);
        assertEquals(2, manager.getRequestCount());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("__fenvitiaDlShim"));
    }
}
