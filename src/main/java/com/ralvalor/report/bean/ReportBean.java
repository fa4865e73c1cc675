/*
 * Has setters only: Gson reads the fields directly when building msg, and a field never set stays
 * null, which Gson's default settings leave out.
 */
package com.ralvalor.report.bean;

/**
 * 上报内容，Gson 序列化后作为 msg 发送，字段名即 JSON 键
 */
public class ReportBean {

    private String type;
    private String subtype;
    private String version;
    private ReportMessage message;

    public void setType(String type) {
        this.type = type;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setMessage(ReportMessage message) {
        this.message = message;
    }
}
