/*
 * Drives ReportMessageManager.uploadReportFile under Robolectric against a MockWebServer that
 * plays both the file server and the report server. Each report() call writes fresh input files,
 * and a log file unless told not to, then swaps in a new results list; await idles the main looper
 * until the callback answers. The success test checks every recorded request, while the failure
 * test runs several reports in a row and checks only the answers and request counts.
 */
package com.ralvalor.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvalor.report.bean.ReportMessage;
import com.ralvalor.report.callback.ReportMsgCallback;
import com.ralvalor.report.util.SignUtil;
import com.ralvalor.report.util.UploadLogUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportMessageManagerTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Replaced by each report() call, so a late answer to an earlier report lands in the old list
     * and isn't counted for the next one.
     */
    private List<String> results;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void uploadsFilesAndLogThenSendsSignedReport() throws Exception {
        // Fixed port rather than start(): the library takes its server URLs from
        // report_config.json, so the server has to sit where that file points.
        server.start(18787);
        // Three uploads, the two files and the zipped log, each answered with one id, then the
        // report's answer.
        enqueueUploadAnswers(3);
        server.enqueue(new MockResponse().setBody("{\"res\":0}"));

        List<String> paths = report();
        assertEquals("success on main", await());

        for (int i = 0; i < 3; i++) {
            RecordedRequest upload = server.takeRequest();
            HttpUrl url = upload.getRequestUrl();
            assertEquals("/upload", url.encodedPath());
            assertEquals("1", upload.getHeader("perm"));
            // The expected sign is recomputed from the ts actually sent: HMAC-SHA1 of the user id
            // followed by ts, keyed by the user secret.
            assertEquals(SignUtil.hmacSha1ReportFile("report-user" + url.queryParameter("ts"), "report-user-secret"),
                    url.queryParameter("sign"));
            assertTrue(upload.getBody().readUtf8().contains(new File(paths.get(i)).getName()));
        }
        RecordedRequest report = server.takeRequest();
        assertEquals("/report/rs/secretmsg", report.getPath());
        JsonObject entity = JsonParser.parseString(report.getBody().readUtf8()).getAsJsonObject();
        String msg = entity.get("msg").getAsString();
        assertEquals(SignUtil.hmacSha1SignReport(msg, "report-app-key"), entity.get("signature").getAsString());
        assertEquals("report-app", entity.get("appid").getAsString());
        // The exact string pins ReportBean's field names and their order in Gson's output, and the
        // attachments in the order their ids were answered.
        assertEquals("{\"type\":\"100\",\"subtype\":\"10004\",\"version\":\"2.0\","
                + "\"message\":{\"attachments\":[\"id0\",\"id1\",\"id2\"]}}", msg);
        assertEquals(1, results.size());
    }

    @Test
    public void failsWhenZipUploadOrReportFails() throws Exception {
        report(false);
        assertEquals("no log folder", "fail", await());

        report();
        // The log now exists but there is still no server, so all three uploads fail; one fail
        // answer per failed file means three are awaited.
        assertEquals("fail", await(3));
        assertEquals("one answer a failed file", 3, results.size());

        server.start(18787);
        enqueueUploadAnswers(3);
        server.enqueue(new MockResponse().setResponseCode(500));
        report();
        assertEquals("fail", await());
        // Counts only requests made since this server started: three uploads plus one report.
        assertEquals(4, server.getRequestCount());

        enqueueUploadAnswers(2);
        // The third upload is answered with an empty array, which must count as failure; no report
        // answer is queued.
        server.enqueue(new MockResponse().setBody("[]"));
        report();
        assertEquals("empty upload answer", "fail", await());

        enqueueUploadAnswers(2);
        // missing.txt joins paths but is never written, and the report must still fail.
        report(true, "missing.txt");
        assertEquals("missing file", "fail", await());
    }

    /** Queues count upload answers, each naming one stored file: id0, id1, ... */
    private void enqueueUploadAnswers(int count) {
        for (int i = 0; i < count; i++) {
            server.enqueue(new MockResponse().setBody("[{\"fileid\":\"id" + i + "\"}]"));
        }
    }

    private List<String> report() throws Exception {
        return report(true);
    }

    /**
     * Writes a log file (unless told not to) and two files to report, and reports them with the
     * given missing paths after them. The answers go to a fresh results list.
     */
    private List<String> report(boolean writeLog, String... missing) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Files.writeString truncates an existing file, so repeated calls within one test rewrite
        // the same names.
        if (writeLog) {
            File logDir = new File(Environment.getExternalStorageDirectory(), UploadLogUtil.LOG_DIR);
            logDir.mkdirs();
            Files.writeString(new File(logDir, "app.xlog").toPath(), "log line");
        }
        List<String> paths = new ArrayList<>();
        for (String name : new String[]{"first.txt", "second.txt"}) {
            File file = new File(context.getFilesDir(), name);
            Files.writeString(file.toPath(), name);
            paths.add(file.getPath());
        }
        for (String name : missing) {
            paths.add(new File(context.getFilesDir(), name).getPath());
        }
        List<String> answers = new CopyOnWriteArrayList<>();
        results = answers;
        ReportMessageManager.uploadReportFile(paths, new ReportMessage(), new ReportMsgCallback() {
            @Override
            public void onSuccess() {
                answers.add("success" + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
            }

            @Override
            public void onFail() {
                answers.add("fail");
            }
        }, context);
        return paths;
    }

    private String await() throws InterruptedException {
        return await(1);
    }

    /** Idles the main looper until the callback has answered count times, and returns its first answer. */
    private String await(int count) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s; each idle runs whatever was posted to the main
        // looper, where the success callback is expected.
        for (int i = 0; i < 1000 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return results.isEmpty() ? "none" : results.get(0);
    }
}
