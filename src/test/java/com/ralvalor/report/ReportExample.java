/*
 * Only the copies of the files go into paths; the logs reach the report only through the log
 * folder. The test prints the answer instead of asserting on it, so it passes whatever the servers
 * reply.
 */
package com.ralvalor.report;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.ralvalor.report.bean.ReportMessage;
import com.ralvalor.report.callback.ReportMsgCallback;
import com.ralvalor.report.util.UploadLogUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part, run by hand (see README): copies the logs (-Dreport.logs) into the log folder
 * and the files (-Dreport.files) into the app, reports them, and prints the callback's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportExample {

    @Test
    public void report() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File logDir = new File(Environment.getExternalStorageDirectory(), UploadLogUtil.LOG_DIR);
        copy(System.getProperty("report.logs", ""), logDir);
        List<String> paths = copy(System.getProperty("report.files", ""), context.getFilesDir());

        // A CopyOnWriteArrayList lets the callback add from any thread while this thread polls
        // isEmpty.
        List<String> answers = new CopyOnWriteArrayList<>();
        ReportMessageManager.uploadReportFile(paths, new ReportMessage(), new ReportMsgCallback() {
            @Override
            public void onSuccess() {
                answers.add("onSuccess");
            }

            @Override
            public void onFail() {
                answers.add("onFail");
            }
        }, context);
        // Each round idles the main looper so that callbacks posted there run, then sleeps; 300
        // rounds of 100 ms give the 30 s limit.
        for (int i = 0; i < 300 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println(answers.isEmpty() ? "no answer within 30 s" : answers.get(0));
    }

    private static List<String> copy(String names, File dir) throws Exception {
        dir.mkdirs();
        List<String> copies = new ArrayList<>();
        // Splitting "" gives one empty name, which is skipped, so an unset property copies
        // nothing. A target that already exists in dir makes Files.copy throw
        // FileAlreadyExistsException, which includes two sources with the same file name.
        for (String name : names.split(",")) {
            if (!name.isEmpty()) {
                File file = new File(name);
                File copy = new File(dir, file.getName());
                Files.copy(file.toPath(), copy.toPath());
                copies.add(copy.getPath());
            }
        }
        return copies;
    }
}
