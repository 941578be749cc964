/*
 * Holds the device type, device and file id that CSSApi sends to select files for download.
 */
package com.zendatro.requestParam;

/**
 * 文件下载参数
 *
 */
public class DownloadParam {
	public String devType;
	public String dev;
	public String fid;
}
