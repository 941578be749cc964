/*
 * Base64-encodes bytes with Android's Base64 and NO_WRAP, so the output contains no line breaks.
 */
package com.zendatro.oauth;

import android.util.Base64;

/**
 * 编码工具
 *
 */
public class RsyncUtils {

	/**
	 * byte转为Base64串, 不换行
	 *
	 * @param bytes
	 * @return
	 */
	public static String encodeBase64(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
