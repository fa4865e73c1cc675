/*
 * Retrofit declarations for the two report requests. One is a multipart upload that sends files to
 * the file server, signed through the userid, ts and sign queries and answered with a list of
 * FileResults. The other is a JSON post of the signed ReportEntity that answers with a
 * ReportResult.
 */
package com.ralvalor.report.http;

import com.ralvalor.report.bean.FileResult;
import com.ralvalor.report.bean.ReportEntity;
import com.ralvalor.report.bean.ReportResult;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Because "/upload" begins with a slash, Retrofit resolves it from the host root, dropping any
 * path in the base URL, while "rs/secretmsg" is appended to its base URL's path.
 */
public interface HttpInterface {

    /**
   上报错误接口
     * @param reportEntity 上报错误实体
     * @return  上报结果
     */
    @POST("rs/secretmsg")
    public Observable<ReportResult> reportErrorMsg(@Body ReportEntity reportEntity);

    /**
     * 上报需要上传的文件
     * @param file 文件列表
     * @param userId 用户的Id
     * @param ts 时间
     * @param sign 签名
     * @return 返回上报结果
     */
    @Multipart
    @POST("/upload")
    @Headers({"perm:1"})
    Observable<Response<List<FileResult>>> uploadReportFile(@Part List<MultipartBody.Part> file,
                                                          @Query("userid") String userId,
                                                          @Query("ts") String ts,
                                                          @Query("sign") String sign);

}
