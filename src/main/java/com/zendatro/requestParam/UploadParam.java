/*
 * Holds the device type and device that CSSApi writes into the upload query string.
 */
package com.zendatro.requestParam;

/**
 * 文件上传参数
 *
 */
public class UploadParam {
	public String devType;
	public String dev;
}
