/*
 * Walks through a full session against a stub started beforehand on port 8080, the css.host
 * default, since this class never sets the property. It registers and activates an account, then
 * uploads a file, downloads it again and reads a device timeline. Each step's result is printed
 * rather than asserted, so the test passes even when calls fail.
 */
package com.zendatro.csslibrary;

import com.zendatro.API.CSSApi;
import com.zendatro.API.CSSResult;
import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.UploadParam;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 示例: 注册并激活帐号, 上传下载文件, 读取设备时间线
 * 先启动 python3 stubs/css_server.py 8080 demo_key:demo_secret, 再运行 mvn -q test -Dtest=Example
 *
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() {
		// Prints the [status, body] pair; a wrong key or secret shows up here only as a status in
		// the output.
		String[] register = RegisterInteface.register("demo_key", "demo_secret", "demo", "13800000000", "demo_pwd");
		System.out.println("register: " + Arrays.toString(register));
		String[] active = RegisterInteface.activeAccount("demo_key", "demo_secret", "demo", "demo_pwd", "1234");
		System.out.println("activeAccount: " + Arrays.toString(active));

		HttpNewApi api = new HttpNewApi(new CSSApi());
		UploadParam uploadParam = new UploadParam();
		uploadParam.dev = "demo_dev";
		String[] upload = api.upload(uploadParam, "hello".getBytes());
		System.out.println("upload: " + Arrays.toString(upload));
		DownloadParam downloadParam = new DownloadParam();
		downloadParam.dev = "demo_dev";
		// upload[1] is the file id; after a network failure it is null and the download below
		// fails too.
		downloadParam.fid = upload[1];
		byte[] file = api.download(downloadParam);
		// A non-200 download returns null, which is printed as "null".
		System.out.println("download: " + (file == null ? null : new String(file)));
		// Start 0 with sync true; true is sent as "1" by CSSApi.call.
		CSSResult<Integer, String> timeline = api.timeline("demo_dev", 0, true);
		System.out.println("timeline: " + timeline.getStatus() + " " + timeline.getBody());
	}
}
