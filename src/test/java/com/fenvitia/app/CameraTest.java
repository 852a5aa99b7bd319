/*
 * Tests the camera bridge from page call to page callback. Capture asks for the camera permission
 * when it is missing, then starts an image capture intent whose output URI comes from the app's
 * FileProvider. The result reaches the page as scripts calling window.__fenvitiaPhoto.
 * RecordingWebView keeps every evaluated script, so the chunked calls can be counted and
 * reassembled in order.
 */
package com.fenvitia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = RecordingWebView.class)
public class CameraTest extends AppTest {
    /**
     * Captures the sequence number, the base64 payload and the last-chunk flag; the sequence
     * allows a minus sign because the cancel call sends -1.
     */
    private static final Pattern PHOTO_CALL =
            Pattern.compile("window\\.__fenvitiaPhoto\\(([-0-9]+),'([^']*)',(true|false),");

    /**
     * FileProvider keeps its roots per authority for the life of the process, as the cache
     * directory never moves on a device; here each test has a new one, so the old roots go.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The field is private and static, so it is opened by reflection and read with a null
        // receiver.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private List<String> photoCalls() {
        List<String> calls = new ArrayList<>();
        // Scripts are kept in run order, and only photo calls are collected, so shims and other
        // scripts do not count.
        for (String script : ((RecordingWebView) Shadow.extract(webView)).scripts) {
            if (script.contains("__fenvitiaPhoto(")) calls.add(script);
        }
        return calls;
    }

    /** The next activity started for a result that is the camera, skipping the permission dialog. */
    private Intent startedCamera() {
        ShadowActivity.IntentForResult started;
        // Each poll consumes one queued entry, so a later call sees only activities started since
        // the previous one; the loop returns null once the queue is empty.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) return started.intent;
        }
        return null;
    }

    private void granted(boolean granted) {
        // Feeds the activity the system's answer directly, with request code 8802 and one result
        // for CAMERA.
        activity.onRequestPermissionsResult(8802, new String[]{Manifest.permission.CAMERA},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void capturedPhotoIsStreamedToThePageInChunks() throws Exception {
        // With the permission already granted, capture goes straight to the camera intent.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        call("FenvitiaCamera", "capture");
        Intent camera = startedCamera();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.fenvitia.app.fileprovider", output.getAuthority());

        // 60000 bytes of a repeating pattern; the test expects the activity to send this size as
        // exactly three chunks.
        byte[] photo = new byte[60000];
        for (int i = 0; i < photo.length; i++) photo[i] = (byte) (i * 7);
        // Plays the camera app: it writes the bytes into the EXTRA_OUTPUT URI before the result is
        // delivered.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(photo);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        // Chunks arrive asynchronously, so the loop sleeps in real time and runs due main-looper
        // tasks until three calls appear or ten seconds pass.
        long deadline = System.currentTimeMillis() + 10000;
        while (photoCalls().size() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle(0);
        }
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        List<String> calls = photoCalls();
        assertEquals(3, calls.size());
        // Call n must carry sequence n, and only the third has the flag set to true; the decoded
        // payloads, joined in order, must equal the photo bytes.
        for (int seq = 0; seq < calls.size(); seq++) {
            Matcher m = PHOTO_CALL.matcher(calls.get(seq));
            assertTrue(m.find());
            assertEquals(String.valueOf(seq), m.group(1));
            assertEquals(seq == 2, Boolean.parseBoolean(m.group(3)));
            received.write(Base64.decode(m.group(2), Base64.DEFAULT));
        }
        assertArrayEquals(photo, received.toByteArray());
    }

    @Test
    public void permissionIsAskedAndItsAnswerObeyed() throws Exception {
        call("FenvitiaCamera", "capture");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        assertNull(startedCamera());
        // A grant starts the camera once; a second grant with no pending capture starts nothing.
        granted(true);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, startedCamera().getAction());
        granted(true);
        assertNull(startedCamera());

        call("FenvitiaCamera", "capture");
        granted(false);
        assertNull(startedCamera());
        // A denial starts nothing and shows a toast containing the permission wording.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("相机权限"));
    }

    @Test
    public void cancelSendsOneFailureCallAndUntrustedPagesOpenNothing() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        call("FenvitiaCamera", "capture");
        shadowOf(activity).receiveResult(startedCamera(), Activity.RESULT_CANCELED, null);
        // A cancel yields exactly one call with sequence -1, an empty payload and the flag true;
        // the window.__fenvitiaPhoto&& guard makes it a no-op if the page has no handler.
        assertEquals(List.of("window.__fenvitiaPhoto&&window.__fenvitiaPhoto(-1,'',true,'','')"), photoCalls());

        // After the WebView moves to another host, capture starts no camera.
        webView.loadUrl("https://evil.example/");
        call("FenvitiaCamera", "capture");
        assertNull(startedCamera());
    }
}
