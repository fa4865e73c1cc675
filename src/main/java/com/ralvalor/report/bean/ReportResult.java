/*
 * Holds what the report post returns in three fields sharing one type parameter.
 * ReportMessageManager treats any delivered result as success and never reads these fields.
 */
package com.ralvalor.report.bean;

/**
 * 对应服务端返回结果
 *
 */
public class ReportResult<T> {
    private T res;
    private T value;
    private T ext;

    public T getRes() {
        return res;
    }

    public void setRes(T res) {
        this.res = res;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public T getExt() {
        return ext;
    }

    public void setExt(T ext) {
        this.ext = ext;
    }

    @Override
    public String toString() {
        return "ReportResult{" +
                "res=" + res +
                ", value=" + value +
                ", ext=" + ext +
                '}';
    }
}
