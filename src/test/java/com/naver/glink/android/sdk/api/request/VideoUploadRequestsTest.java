/*
 * Exercises the video upload request factories against a local VideoUploadServer under
 * Robolectric. setUp starts the server, initialises the SDK with a configuration aimed at it and
 * points VideoUploadRequests at the same host, and tearDown stops the server. Each test first
 * obtains an upload key, then sends chunks or a whole file, asks the server to complete the upload
 * and checks what the server stored. The run helper executes one request and keeps idling the main
 * looper until the listener's onFinally has fired, because listener callbacks are delivered on
 * that looper.
 */
package com.naver.glink.android.sdk.api.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.configure.GlinkConfiguration;
import com.naver.glink.android.sdk.configure.SdkBuildPhase;
import com.naver.glink.server.VideoUploadServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class VideoUploadRequestsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VideoUploadServer server;
    private GlinkConfiguration configuration;

    @Before
    public void setUp() throws Exception {
        server = VideoUploadServer.start();
        // Kept in a field so a test can change its buildPhase after GlinkSdk.init, as
        // theBuildPhaseSelectsTheServiceId does.
        configuration = new GlinkConfiguration(GlinkConfiguration.ApiType.CAFE, server.getUrl(), 1);
        GlinkSdk.init(RuntimeEnvironment.getApplication(), configuration);
        // Upload requests take their host from VideoUploadRequests itself, so it must be aimed at
        // the local server as well as the SDK configuration.
        VideoUploadRequests.setHost(server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** What a request's listener got. */
    private static class Result<T extends Response> {
        /**
         * Set from onSuccess, or from onFinally when the request failed, so a failed request can
         * still hand its error body to the test.
         */
        T response;
        /**
         * True only if onSuccess ran before onFinally.
         */
        boolean success;
    }

    private static <T extends Response> Result<T> run(Request<T> request) throws InterruptedException {
        final Result<T> result = new Result<>();
        // A one-element array so the anonymous listener can flip it while the caller polls it.
        final boolean[] done = {false};
        request.execute(null, new RequestListener<T>() {
            @Override
            public void onSuccess(T response) {
                result.response = response;
                result.success = true;
            }

            @Override
            public void onFinally(T response, VolleyError error) {
                // Keeps the success response; on failure the response passed to onFinally is the
                // one kept, which is how aMissingChunkFailsTheCompletion reads the error code.
                if (!result.success) {
                    result.response = response;
                }
                done[0] = true;
            }
        });
        // Polls for up to 30 seconds, sleeping 5 ms and idling the main looper on each pass so
        // callbacks queued there run.
        long deadline = System.currentTimeMillis() + 30000;
        while (!done[0] && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A request that never reaches onFinally fails the test here instead of returning an empty
        // result.
        assertTrue("no answer", done[0]);
        return result;
    }

    private File videoFile(int size) throws Exception {
        byte[] bytes = new byte[size];
        // The fixed seed 7 makes the file contents the same on every run.
        new Random(7).nextBytes(bytes);
        // TemporaryFolder.newFile refuses a name that already exists, so each test builds at most
        // one video file.
        File file = folder.newFile("clip.mp4");
        Files.write(file.toPath(), bytes);
        return file;
    }

    private String uploadKey(File file) throws Exception {
        // The key request carries the file's length and name; the returned key ties every later
        // request to this upload.
        Result<VideoUploadRequests.UploadKeyResponse> key = run(VideoUploadRequests.getUploadKey(file.length(), file.getName()));
        assertTrue(key.success);
        return key.response.key;
    }

    @Test
    public void uploadsSlicesThatTheServerJoinsInOrder() throws Exception {
        // CHUNK_SIZE + 1000 bytes give two chunks: chunk 1 holds CHUNK_SIZE bytes from offset 0
        // and chunk 2 holds the last 1000 bytes from offset CHUNK_SIZE.
        File file = videoFile(VideoUploadRequests.CHUNK_SIZE + 1000);
        String key = uploadKey(file);
        // the last slice first: the server joins by chunk number
        assertTrue(run(VideoUploadRequests.uploadMovieRequest(2, 1000, key, file, VideoUploadRequests.CHUNK_SIZE)).success);
        Result<VideoUploadRequests.VideoChunkUploadResponse> first =
                run(VideoUploadRequests.uploadMovieRequest(1, VideoUploadRequests.CHUNK_SIZE, key, file, 0));
        assertTrue(first.success);
        // The server reports the chunk number as the string "1".
        assertEquals("1", first.response.data.chunkNum);

        VideoUploadRequests.UploadKeyResponse keyResponse = new VideoUploadRequests.UploadKeyResponse();
        keyResponse.key = key;
        // Once both chunks are in, the upload info reports 2 uploaded chunks.
        assertEquals(2, run(VideoUploadRequests.getUploadInfo(keyResponse, (int) file.length(), file.getName())).response.uploadedChunkNumber);
        // The completion call lists the chunk numbers as a comma-separated string.
        assertTrue(run(VideoUploadRequests.checkCompleteUpload(key, file.getName(), "1,2")).success);
        // The server joined the out-of-order chunks back into bytes identical to the file.
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.getUpload(key).video);

        assertEquals(2, run(VideoUploadRequests.getUploadedVideoInfo(key, file.getName())).response.data.thumbnailList.size());
        Result<VideoUploadRequests.VideoInfoResponse> logo = run(VideoUploadRequests.sendLogoImage(key, file.getName(), "logo.png"));
        assertTrue(logo.success);
        // The logo response reports the file size as the decimal string of its byte length.
        assertEquals(String.valueOf(file.length()), logo.response.data.fileSize);
        assertEquals("logo.png", server.getUpload(key).logoImage);
    }

    @Test
    public void aMissingChunkFailsTheCompletion() throws Exception {
        // Ten bytes over CHUNK_SIZE still needs a second chunk, and the test sends only the first.
        File file = videoFile(VideoUploadRequests.CHUNK_SIZE + 10);
        String key = uploadKey(file);
        assertTrue(run(VideoUploadRequests.uploadMovieRequest(1, VideoUploadRequests.CHUNK_SIZE, key, file, 0)).success);

        Result<VideoUploadRequests.CheckCompleteUploadResponse> complete =
                run(VideoUploadRequests.checkCompleteUpload(key, file.getName(), "1,2"));
        assertFalse(complete.success);
        // The failure still delivers a parsed response through onFinally, which carries the error
        // code.
        assertNotNull(complete.response);
        assertEquals("MISSING_CHUNK", complete.response.getError().code);
        // A failed completion leaves no joined video on the server.
        assertNull(server.getUpload(key).video);
    }

    @Test
    public void sendsASmallFileWhole() throws Exception {
        File file = videoFile(3000);
        String key = uploadKey(file);
        // A 3000-byte file is sent whole as chunk 1, so completion lists only "1".
        assertTrue(run(VideoUploadRequests.uploadSingleMovieRequest(1, file.length(), key, file)).success);
        assertTrue(run(VideoUploadRequests.checkCompleteUpload(key, file.getName(), "1")).success);
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.getUpload(key).video);
    }

    @Test
    public void theBuildPhaseSelectsTheServiceId() throws Exception {
        File file = videoFile(10);
        // With the build phase left at its default, the server records SERVICE_ID for the upload.
        assertEquals(VideoUploadRequests.SERVICE_ID, server.getUpload(uploadKey(file)).sid);
        // The phase is changed after init, and the next key request already carries
        // SERVICE_ID_DEV, so the service id is looked up per request.
        configuration.buildPhase = SdkBuildPhase.DEV;
        assertEquals(VideoUploadRequests.SERVICE_ID_DEV, server.getUpload(uploadKey(file)).sid);
    }
}
