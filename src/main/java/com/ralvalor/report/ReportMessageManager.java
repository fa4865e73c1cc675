/*
 * Sends a problem report in two stages: it zips the local log on an io thread and appends that zip
 * to the caller's file paths, then uploads each file as its own multipart request to a file
 * server, signing every request with a user id, a timestamp and a signature over both. File ids
 * returned by those uploads are gathered in one shared list, and once it holds as many results as
 * there are paths they become the message's attachments. The message is then serialized, signed
 * with the app key and posted to a separate report server. The caller learns the outcome only
 * through ReportMsgCallback, whose onFail can come from the zip step, any single upload or the
 * final post.
 */
package com.ralvalor.report;

import android.content.Context;

import com.google.gson.Gson;
import com.tencent.mars.xlog.Log;
import com.ralvalor.report.bean.FileResult;
import com.ralvalor.report.bean.ReportBean;
import com.ralvalor.report.bean.ReportEntity;
import com.ralvalor.report.bean.ReportMessage;
import com.ralvalor.report.callback.ReportMsgCallback;
import com.ralvalor.report.http.HttpInterface;
import com.ralvalor.report.util.ConfigurationServer;
import com.ralvalor.report.util.RetrofitManager;
import com.ralvalor.report.util.SignUtil;
import com.ralvalor.report.util.UploadLogUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;

/**
 * 上报日志管理类
 */
public class ReportMessageManager {

    private static final String CLASS_NAME = ReportMessageManager.class.getName();
    /**
     * Seven days in milliseconds: 7 × 24 × 3600 = 604,800 as int, then × 1000L = 604,800,000 as
     * long.
     */
    private static final long EXP_TIME = 7 * 24 * 3600 * 1000L;

    /**
     * Fixed type, subtype and version stamped on every ReportBean by getReportEntity, so they are
     * part of the signed JSON.
     */
    private static final String TYPE = "100";
    private static final String SUB_TYPE = "10004";
    private static final String REPORT_VERSION = "2.0";

    /**
     * 上传需要上报的文件以及相关信息
     *
     * @param paths        需要上报的文件列表
     * @param reportMessage 相关日志信息
     * @param callback      回调
     * @param context       上下文
     */
    public static void uploadReportFile(final List<String> paths, final ReportMessage reportMessage, final ReportMsgCallback callback, final Context context) {

        // Zipping runs on an io thread, and a failed zip answers onFail.
        Observable.create(new ObservableOnSubscribe<String>() {

            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {

                // The zip's path is the single value emitted; a null path is turned by RxJava 2
                // into a NullPointerException that reaches onError below.
                e.onNext(UploadLogUtil.zipLocalLog());
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(new Observer<String>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String logPath) {
                        // The zipped log is appended to the caller's own list, so paths must be
                        // mutable, and that list, zip included, is the count the uploads are later
                        // checked against.
                        paths.add(logPath);

                        // Runs on an io thread because of observeOn(Schedulers.io()) above, so
                        // signing, URL lookups and upload subscriptions stay off the main thread.
                        uploadReportFileAndMessage(reportMessage, paths, callback, context);
                    }

                    @Override
                    public void onError(Throwable e) {

                        callback.onFail();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 先上传日志文件到文件服务器中保存，再将返回的标识和日志信息通过反馈接口上传到server上进行保存
     *
     * @param reportMessage 需要发送的日志信息
     * @param paths      需要上传的文件列表
     * @param context       上下文
     */
    private static void uploadReportFileAndMessage(final ReportMessage reportMessage, final List<String> paths, final ReportMsgCallback callback, final Context context) {

        // Timestamp seven days ahead of now, e.g. now = 1,000 ms gives "604801000"; the same
        // string goes into every upload's ts query and into the signed text.
        final String ts = String.valueOf(System.currentTimeMillis() + EXP_TIME);

        // The file-server base URL, read under "fastDfsUrl", is also passed along to look up the
        // user id and secret.
        final String fastDfs = RetrofitManager.getBaseUrl(context, "fastDfsUrl");

        final String userId = RetrofitManager.getUserId(context, fastDfs);
        final String userSecret = RetrofitManager.getUsersecret(context, fastDfs);

        // If either exception below is thrown, sign stays null and the uploads are still made with
        // that null sign.
        String sign = null;
        try {
            // Signed text is userId followed directly by ts, keyed with userSecret, e.g. id "u1"
            // and ts "604801000" give "u1604801000".
            sign = SignUtil.hmacSha1ReportFile(userId + ts, userSecret);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        final HttpInterface httpInterface = RetrofitManager.getRetrofitFastDfs(fastDfs);

        // sign is assigned more than once, so it is not effectively final and the anonymous
        // classes below could not capture it directly.
        final String finalSign = sign;

        // Shared by all uploads: each response's FileResults are added here, and its size compared
        // with paths.size() decides when the report is sent.
        final List<FileResult> fileResults = new ArrayList<>();

        // flatMap calls apply once per path in list order; each call starts that file's upload and
        // returns a source that checks the running count.
        Observable.fromIterable(paths).flatMap(new Function<String, ObservableSource<?>>() {

            @Override
            public ObservableSource<?> apply(final String filePath) throws Exception {

                // Each file gets its own request, so its single part is always named "file0".
                List<String> file = new ArrayList<>();
                file.add(filePath);
                // Subscribed without subscribeOn, so the subscription happens on the current io
                // thread.
                httpInterface.uploadReportFile(getMultipartBody(file), userId, ts, finalSign)
                        .subscribe(new Observer<Response<List<FileResult>>>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(Response<List<FileResult>> listResponse) {

                                List<FileResult> bodyFile = listResponse.body();

                                // A null or empty body adds nothing, so that file never counts
                                // toward the total and the upload fails.
                                if (bodyFile != null && bodyFile.size() > 0) {
                                    // One response may carry several results, and each one counts
                                    // toward the total compared with paths.size().
                                    fileResults.addAll(listResponse.body());
                                } else {
                                    callback.onFail();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {

                                Log.e(CLASS_NAME, "uploadReportFile onError " + e.getMessage());

                                // A failed upload only calls onFail; flatMap still goes on to
                                // start the uploads of the remaining paths.
                                callback.onFail();
                            }

                            @Override
                            public void onComplete() {

                                Log.e(CLASS_NAME, "uploadReportFile onComplete ");

                            }
                        });
                // flatMap subscribes to this source as soon as apply returns, so the count check
                // below runs once per path, after that path's upload was started.
                return new ObservableSource<Object>() {
                    @Override
                    public void subscribe(Observer<? super Object> observer) {

                        Log.e(CLASS_NAME, "onNext");
                        Log.i(CLASS_NAME, "Upload file and count is " + fileResults.size());
                        // Only a check that finds exactly one result per path sends the report:
                        // with paths [a.txt, log.zip] and one result each, a check that sees 1
                        // returns here and one that sees 2 goes on.
                        if (fileResults.size() != paths.size()) {
                            Log.i(CLASS_NAME, "Upload file complete continue");
                            return;
                        } else {

                            Log.i(CLASS_NAME, "Upload file complete and report server");
                        }
                        // The report goes through a second client built from the "reportUrl" base
                        // URL, separate from the file server.
                        HttpInterface httpInterface = RetrofitManager.getRetrofitReport(RetrofitManager.getBaseUrl(context, "reportUrl"), context);

                        // The entity is built only now, after the count matched, so its
                        // attachments hold every collected file id; the post runs on io and its
                        // result is delivered on the Android main thread.
                        httpInterface.reportErrorMsg(getReportEntity(context, reportMessage, fileResults))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer() {
                                    @Override
                                    public void onSubscribe(Disposable d) {

                                    }

                                    @Override
                                    public void onNext(Object value) {

                                        Log.e(CLASS_NAME, "onNext");

                                        // Any delivered ReportResult counts as success without its
                                        // fields being read; this call is on the main thread,
                                        // while the zip and upload onFail calls are not switched
                                        // to it.
                                        callback.onSuccess();
                                    }

                                    @Override
                                    public void onError(Throwable e) {

                                        Log.e(CLASS_NAME, "onError" + e.getMessage());

                                        callback.onFail();
                                    }

                                    @Override
                                    public void onComplete() {

                                    }
                                });
                    }
                };
            }
        }).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Object value) {

            }

            @Override
            public void onError(Throwable e) {

                // An exception thrown inside apply, such as getMultipartBody's build failure when
                // a file is missing, ends the flatMap here, so later paths are not uploaded.
                callback.onFail();
            }

            @Override
            public void onComplete() {

            }
        });
    }


    /**
     * Builds the signed request body: the message gains the collected file ids as attachments, is
     * wrapped with the fixed type, subtype and version, serialized by Gson and signed with the app
     * key. Attachments must be set before serializing, because msg is exactly the string that is
     * signed and sent.
     */
    private static ReportEntity getReportEntity(Context context, ReportMessage reportMessage, List<FileResult> fileResults) {


        String appid = getAppId(context);
        // Key used to sign the JSON; like appid it is null when no assets configuration is found.
        String key = getKey(context);

        Log.d(CLASS_NAME, "AppId:" + appid);

        List<String> attachments =new ArrayList<>();

        for (FileResult fileResult : fileResults) {
            // Ids follow the order in which responses were added to fileResults, not the order of
            // paths.
            attachments.add(fileResult.getFileid());
        }
        // The ids are set on the caller's ReportMessage object itself.
        reportMessage.setAttachments(attachments);
     
        ReportBean report = new ReportBean();
        report.setSubtype(SUB_TYPE);
        report.setType(TYPE);
        report.setVersion(REPORT_VERSION);
        
        report.setMessage(reportMessage);

        Gson gson = new Gson();

        String msg = gson.toJson(report);

        // The JSON string is signed as it stands and that same string is sent as msg, so msg must
        // not be altered after this point.
        String signJson = SignUtil.hmacSha1SignReport(msg, key);

        ReportEntity reportEntity = new ReportEntity();
        reportEntity.setMsg(msg);
        reportEntity.setAppId(appid);
        reportEntity.setSignature(signJson);
        return reportEntity;
    }

    /**
     * 获取一个文件列表的表单数据
     */
    private static List<MultipartBody.Part> getMultipartBody(List<String> pathes) {

        // FORM gives the whole body the multipart/form-data content type.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < pathes.size(); i++) {
            File uploadFile = new File(pathes.get(i));
            // Missing paths are skipped without any notice.
            if (uploadFile.exists()) {
                RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), uploadFile);
                // Part names follow list position, so a skipped file leaves a gap: for
                // [missing.txt, log.zip] only "file1" is added.
                builder.addFormDataPart("file" + i, uploadFile.getName(), fileBody);
            }
        }

        // With no existing file, OkHttp's build() throws IllegalStateException, because a
        // multipart body needs at least one part, and the report fails.
        return builder.build().parts();
    }

    private static String getAppId(Context context) {
        // The configuration is looked up through getAssetsConfig on every call, using the
        // application context.
        ConfigurationServer server = ConfigurationServer.getAssetsConfig(context.getApplicationContext());
        if (server != null) {
            return server.read("appId", "", String.class);
        }
        return null;
    }

    private static String getKey(Context context) {
        ConfigurationServer server = ConfigurationServer.getAssetsConfig(context.getApplicationContext());
        if (server != null) {
            // Same source as getAppId, read under "appKey" instead.
            return server.read("appKey", "", String.class);
        }
        return null;
    }

}
