package com.cytato.liveclass.entity;

/**
 * Answer of the upload-log-info request: sign "1" lets the log files be uploaded to the upload
 * address.
 */
public class UploadLogFileInfo {
    private String sign;
    private String upload;

    public String getSign() {
        return sign;
    }

    public String getUpload() {
        return upload;
    }
}
