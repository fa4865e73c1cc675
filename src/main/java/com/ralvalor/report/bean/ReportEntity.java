/*
 * Request body for the report post: ReportMessageManager fills it with the Gson JSON of the report
 * as msg, the signature over that JSON, and the app id. All three share the type parameter T, used
 * raw there with String values.
 */
package com.ralvalor.report.bean;

/**
 * 对应服务端请求实体
 */
public class ReportEntity<T>  {
    private T msg;
    private T signature;
    private T appid;

    public T getMsg() {
        return msg;
    }

    public void setMsg(T msg) {
        this.msg = msg;
    }

    public T getSignature() {
        return signature;
    }

    public void setSignature(T signature) {
        this.signature = signature;
    }

    public T getAppId() {
        return appid;
    }

    public void setAppId(T appid) {
        this.appid = appid;
    }

    @Override
    public String toString() {
        return "ReportEntity{" +
                "msg=" + msg +
                ", signature=" + signature +
                ", appid=" + appid +
                '}';
    }
}
