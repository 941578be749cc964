/*
 * Starts a Python stub server on a free port, points css.host at it, and checks that account,
 * device and file calls reach it with the expected fields. The assertions treat each reply body as
 * a JSON object of the fields the stub received. File tests upload bytes and expect them back,
 * singly, as a zip, and as Base64 in JSON. The server is started once for the class and destroyed
 * after all tests.
 */
package com.zendatro.csslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.zendatro.API.CSSApi;
import com.zendatro.API.CSSResult;
import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.UploadParam;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 帐号, 设备与文件接口, 对本机的 stubs/css_server.py
 *
 */
@RunWith(RobolectricTestRunner.class)
public class CssLibraryTest {
	/**
	 * Passed to the stub as "key:secret"; a register call with a different secret expects status
	 * "403".
	 */
	private static final String KEY = "test_key";
	private static final String SECRET = "test_secret";
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		int port;
		// Binding port 0 picks a free port; the socket is closed before the stub starts so the
		// stub can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new ProcessBuilder("python3", "stubs/css_server.py", String.valueOf(port),
				KEY + ":" + SECRET).inheritIO().start();
		// Must be set before any request, since CSSApi reads the host on every call.
		System.setProperty("css.host", "localhost:" + port);
		// Polls until the stub accepts a connection: up to 101 attempts 100 ms apart (about 10 s),
		// rethrowing the last failure.
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/**
	 * A failed request has status -1, so the status assert fails before a null body would be
	 * parsed.
	 */
	private static JSONObject sent(CSSResult<Integer, String> result) throws JSONException {
		assertEquals(200, (int) result.getStatus());
		return new JSONObject(result.getBody());
	}

	/**
	 * answer is a [status, body] string pair; comparing field counts (pairs.length / 2) makes any
	 * extra field fail the test.
	 */
	private static void assertFields(String[] answer, String... pairs) throws JSONException {
		JSONObject fields = sent(new CSSResult<>(Integer.parseInt(answer[0]), answer[1]));
		assertEquals(pairs.length / 2, fields.length());
		for (int i = 0; i < pairs.length; i += 2) {
			assertEquals(pairs[i + 1], fields.getString(pairs[i]));
		}
	}

	/**
	 * devType stays null, so download and the multi-download calls are tested without it.
	 */
	private static DownloadParam file(String dev, String fid) {
		DownloadParam downloadParam = new DownloadParam();
		downloadParam.dev = dev;
		downloadParam.fid = fid;
		return downloadParam;
	}

	@Test
	public void accountCallsArriveDecoded() throws Exception {
		assertFields(RegisterInteface.register(KEY, SECRET, "alice", "13800000000", "pw1"),
				"acc", "alice", "mp", "13800000000", "pwd", "pw1");
		// With the exact count check, null phone and password must reach the stub as no field at
		// all, leaving only acc.
		assertFields(RegisterInteface.register(KEY, SECRET, "bob", null, null), "acc", "bob");
		assertFields(RegisterInteface.activeAccount(KEY, SECRET, "alice", "pw1", "1234"),
				"acc", "alice", "pwd", "pw1", "code", "1234");
		// The reset calls expect acc to arrive with "@vendor.example" appended, unlike register
		// and activeAccount, which send the plain name.
		assertFields(RegisterInteface.requestNewPsw(KEY, SECRET, "alice"), "acc", "alice@vendor.example");
		assertFields(RegisterInteface.setNewPsw(KEY, SECRET, "alice", "pw2", "5678"),
				"acc", "alice@vendor.example", "new_pwd", "pw2", "val", "5678");
		assertEquals("403", RegisterInteface.register(KEY, "wrong", "alice", null, null)[0]);
	}

	@Test
	public void deviceCallsSendTheirNameAndFields() throws Exception {
		HttpNewApi api = new HttpNewApi(new CSSApi());
		JSONObject timeline = sent(api.timeline("d1", 100, false));
		assertEquals("timeline", timeline.getString("name"));
		// Form fields are strings, so 100 arrives as "100", and false arrives as "0", as
		// CSSApi.call writes it.
		assertEquals("100", timeline.getString("start"));
		assertEquals("0", timeline.getString("sync"));
		// An empty roll argument is expected to send no roll field at all.
		assertFalse(sent(api.voc_metas("d1", "", "g1")).has("roll"));
		assertEquals("7-9", sent(api.voc_study("d1", "7-9")).getString("range"));
		assertEquals("q1", sent(api.sendWatchNum("n1", "q1")).getString("qr"));
		assertEquals("ak1", sent(api.sendWatchNumById("n1", "p1", "ak1")).getString("ak"));
		assertEquals("tk_sn", sent(api.getSmsTk("d1", true)).getString("name"));
		assertEquals("a,b", sent(api.editWhiteListMulti("d1", "a,b")).getString("params"));
		assertEquals("verify_iot", sent(api.judgeSettingIOT("q1")).getString("name"));
		assertEquals("p1", sent(api.judgeSettingIOTByid("p1", "ak1")).getString("pid"));
		assertEquals("i1,i2", sent(api.profile("i1,i2")).getString("params"));
		assertEquals("rec_mnf_multi", sent(api.getRecordFileInfos("d1", "r1")).getString("name"));
	}

	@Test
	public void filesComeBackAsStored() throws Exception {
		HttpNewApi api = new HttpNewApi(new CSSApi());
		UploadParam uploadParam = new UploadParam();
		uploadParam.dev = "d1";
		// Two uploads give two file ids for the multi-download checks; devType is unset and so
		// appears as "null" in the query.
		String[] one = api.upload(uploadParam, "one".getBytes());
		String[] two = api.upload(uploadParam, "two".getBytes());
		assertEquals("200", one[0]);
		assertEquals("one", new String(api.download(file("d1", one[1]))));
		// An unknown fid is expected to get a non-200 reply, which CSSApi.ok maps to null.
		assertNull(api.download(file("d1", "missing")));
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
				api.downloadMultiFile(one[1] + "," + two[1])));
		assertEquals(one[1], zip.getNextEntry().getName());
		assertEquals(two[1], zip.getNextEntry().getName());
		JSONObject contents = api.downloadMultiTk(Arrays.asList(file("d1", one[1]), file("d1", two[1])));
		// The expected value is built with java.util.Base64's standard encoder, keyed by the
		// second file's id.
		assertEquals(Base64.getEncoder().encodeToString("two".getBytes()), contents.getString(two[1]));
	}
}
