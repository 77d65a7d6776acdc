/*
 * Tests AmbDownloader against a MockWebServer. The TaskNative shadow records the native callbacks
 * in static lists: responses as (id, status, length), received chunks as (id, bytes) and
 * completions as (id, error). keepReceiving sets what native answers to a response. The tests
 * cover a POST whose body streams back in several chunks, native refusing a response, an
 * unreachable URL, and isOnline following the network state.
 */
package jp.ne.obbelor.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import jp.ne.obbelor.Await;
import jp.ne.obbelor.akki.AppActivity;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.cocos2dx.cpp.NativeShadows.TaskNative;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AmbDownloaderTest {

    private final MockWebServer server = new MockWebServer();
    private ActivityController<AppActivity> controller;
    private AmbDownloader downloader;

    @Before
    public void setUp() throws Exception {
        server.start();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        downloader = AmbDownloader.create(2);
        // The static callback lists persist between tests, so they are reset and native is set to
        // accept responses by default.
        TaskNative.responses.clear();
        TaskNative.received.clear();
        TaskNative.completions.clear();
        TaskNative.keepReceiving = true;
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        server.shutdown();
    }

    private int download(String url) throws InterruptedException {
        AmbDownloader.Task task = downloader.createTask(url, 42L);
        int id = downloader.send(task);
        // The completion callback comes last, so waiting for it means all responses and chunks
        // have been recorded.
        Await.until(() -> !TaskNative.completions.isEmpty());
        // The id that send returns is the task's hashCode, and the callbacks identify the task by
        // it.
        assertEquals(task.hashCode(), id);
        return id;
    }

    @Test
    public void downloadStreamsTheBodyToNative() throws Exception {
        byte[] file = new byte[10000];
        Arrays.fill(file, (byte) 7);
        server.enqueue(new MockResponse().setBody(new Buffer().write(file)));

        AmbDownloader.Task task = downloader.createTask(server.url("/file.bin").toString(), 42L);
        // With request data set, the task is sent as a POST carrying that body.
        task.setRequestData("ver=3");
        task.addHeader("X-Token", "t1");
        int id = downloader.send(task);
        Await.until(() -> !TaskNative.completions.isEmpty());

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("ver=3", request.getBody().readUtf8());
        assertEquals("t1", request.getHeader("X-Token"));
        // The response callback carries status 200 and the 10000-byte body length.
        assertArrayEquals(new Object[] {id, 200, 10000L}, TaskNative.responses.get(0));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object[] chunk : TaskNative.received) {
            assertEquals(id, chunk[0]);
            body.write((byte[]) chunk[1]);
        }
        // More than one chunk shows that the 10,000-byte body was streamed, not delivered in one
        // piece.
        assertTrue(TaskNative.received.size() > 1);
        assertArrayEquals(file, body.toByteArray());
        // A null error marks a successful completion.
        assertArrayEquals(new Object[] {id, null}, TaskNative.completions.get(0));
    }

    @Test
    public void nativeRefusingTheResponseCancelsTheTask() throws Exception {
        server.enqueue(new MockResponse().setBody("data"));
        TaskNative.keepReceiving = false;

        int id = download(server.url("/file.bin").toString());

        assertTrue(TaskNative.received.isEmpty());
        // The first entry is the real response that native refused; the test expects a second,
        // empty response (0, 0) to follow.
        assertArrayEquals(new Object[] {id, 0, 0L}, TaskNative.responses.get(1));
        // Refusal ends the task with the error "cancelled" and no body chunks.
        assertArrayEquals(new Object[] {id, "cancelled"}, TaskNative.completions.get(0));
    }

    @Test
    public void unreachableUrlGivesAnEmptyResponseAndAnError() throws Exception {
        String url = server.url("/file.bin").toString();
        // Shutting the server down leaves the URL with nothing listening.
        server.shutdown();

        int id = download(url);

        assertEquals(1, TaskNative.responses.size());
        // When no connection can be made, only the empty (0, 0) response is reported, and the
        // completion carries an error.
        assertArrayEquals(new Object[] {id, 0, 0L}, TaskNative.responses.get(0));
        assertNotNull(TaskNative.completions.get(0)[1]);
    }

    @Test
    public void isOnlineFollowsTheNetworkState() {
        assertTrue(downloader.isOnline());
        ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, isOnline turns false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(downloader.isOnline());
    }
}
