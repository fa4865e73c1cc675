/*
 * Gson fills fileid from one object of the upload answer array.
 */
package com.ralvalor.report.bean;

/**
 * 文件服务器返回的一个文件结果，字段名即 JSON 键
 */
public class FileResult {

    private String fileid;

    public String getFileid() {
        return fileid;
    }
}
