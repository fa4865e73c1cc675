/*
 * Holds only the attachment ids, which Gson writes as the message object's attachments array.
 */
package com.ralvalor.report.bean;

import java.util.List;

/**
 * 调用方要上报的日志信息
 */
public class ReportMessage {

    private List<String> attachments;

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }
}
