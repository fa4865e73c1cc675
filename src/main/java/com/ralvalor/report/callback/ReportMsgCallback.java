/*
 * Tells the caller whether a report was sent, with no details attached.
 */
package com.ralvalor.report.callback;

public interface ReportMsgCallback {

    void onSuccess();

    void onFail();
}
