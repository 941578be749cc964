/*
 * Wraps a device-cloud HTTP service in which every public call builds a request body and funnels
 * it through post. The body is either a URL-encoded form or raw upload bytes. post opens a fresh
 * client for each request, sends an HTTPS POST to css.host plus a route, and returns the status
 * with the raw reply bytes. call copies the caller's params and adds the devType, dev, name and
 * sync fields; ok turns any status other than 200 into null, and text decodes UTF-8.
 */
package com.zendatro.API;

import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.UploadParam;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CSS设备云接口
 *
 */
public class CSSApi {

	/**
	 * 服务地址 host:port, 取自系统属性 css.host
	 *
	 * @return
	 */
	public static String getGetTokenHost() {
		// The property is read on every request, so setting it at any time before a call (as the
		// tests do) redirects that call; the default is localhost:8080.
		return System.getProperty("css.host", "localhost:8080");
	}

	/**
	 * 设备资源接口
	 *
	 */
	public CSSResult<Integer, String> resource(String devType, String dev, String name,
			HashMap<String, String> params, boolean isSync) {
		return call("resource", devType, dev, name, params, isSync);
	}

	/**
	 * 设备控制接口
	 *
	 */
	public CSSResult<Integer, String> control(String devType, String dev, String name,
			HashMap<String, String> params, boolean isSync) {
		return call("control", devType, dev, name, params, isSync);
	}

	/**
	 * 设备管理接口
	 *
	 */
	public CSSResult<Integer, String> dev(String name, HashMap<String, String> params, boolean isSync) {
		// A null devType makes call leave out both the devType and dev fields, so
		// device-management requests carry only name, sync and params.
		return call("dev", null, null, name, params, isSync);
	}

	/**
	 * 文件上传, 返回状态码与文件id
	 *
	 */
	public String[] upload(UploadParam uploadParam, byte[] body) {
		// devType and dev are concatenated into the query as they are, so they must already be
		// URL-safe; a null field is sent as the text "null".
		CSSResult<Integer, byte[]> result = post("upload?devType=" + uploadParam.devType
				+ "&dev=" + uploadParam.dev, new ByteArrayEntity(body));
		// After a network error the status is "-1" and the second element is null, because text
		// maps a null body to null.
		return new String[]{String.valueOf(result.getStatus()), text(result.getBody())};
	}

	/**
	 * 文件下载, 失败时返回null
	 *
	 */
	public byte[] download(DownloadParam downloadParam) {
		HashMap<String, String> form = new HashMap<>();
		form.put("devType", downloadParam.devType);
		form.put("dev", downloadParam.dev);
		form.put("fid", downloadParam.fid);
		// Null covers every status other than 200, including -1, so a missing file cannot be told
		// apart from a network failure.
		return ok(post("download", form(form)));
	}

	/**
	 * 批量下载文件 (zip)
	 *
	 */
	public byte[] downloadMultiFile(HashMap<String, String> params) {
		// params are sent unchanged; unlike call, no name or sync field is added.
		return ok(post("download_multi", form(params)));
	}

	/**
	 * 批量下载文件: 文件id对应Base64内容
	 *
	 */
	public JSONObject downloadMultiFileTK(List<DownloadParam> downloadParamList) {
		// Only the file ids are sent, as a JSON array string such as ["f1","f2"]; each entry's
		// devType and dev are not used.
		JSONArray fids = new JSONArray();
		for (DownloadParam downloadParam : downloadParamList) {
			fids.put(downloadParam.fid);
		}
		HashMap<String, String> form = new HashMap<>();
		form.put("params", fids.toString());
		byte[] body = ok(post("download_multi_tk", form(form)));
		try {
			// A non-200 reply gives a null body and so null; otherwise the reply is parsed as one
			// JSON object keyed by file id.
			return body == null ? null : new JSONObject(text(body));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	private CSSResult<Integer, String> call(String route, String devType, String dev, String name,
			HashMap<String, String> params, boolean isSync) {
		// The copy keeps the caller's map unchanged by the fields added below; null params start
		// an empty form.
		HashMap<String, String> form = params == null ? new HashMap<>() : new HashMap<>(params);
		// dev is written only together with devType, so a null dev with a non-null devType is
		// still sent as a field.
		if (devType != null) {
			form.put("devType", devType);
			form.put("dev", dev);
		}
		// name and sync are written last and overwrite any entries with the same keys in params;
		// sync is "1" or "0".
		form.put("name", name);
		form.put("sync", isSync ? "1" : "0");
		CSSResult<Integer, byte[]> result = post(route, form(form));
		return new CSSResult<>(result.getStatus(), text(result.getBody()));
	}

	private static byte[] ok(CSSResult<Integer, byte[]> result) {
		// Only exactly 200 passes; other 2xx codes also give null.
		return result.getStatus() == 200 ? result.getBody() : null;
	}

	private static String text(byte[] bytes) {
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	private static HttpEntity form(HashMap<String, String> fields) {
		// Entries come from a HashMap, so the order of fields in the body is unspecified.
		List<BasicNameValuePair> data = new LinkedList<>();
		for (Map.Entry<String, String> entry : fields.entrySet()) {
			data.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		try {
			return new UrlEncodedFormEntity(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this wrap turns a checked exception that
			// cannot occur into an unchecked one.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * POST 请求, 网络错误时状态码为-1
	 *
	 */
	private static CSSResult<Integer, byte[]> post(String route, HttpEntity entity) {
		// One client per request, shut down in finally, so no connection is reused between calls.
		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost request = new HttpPost("https://" + getGetTokenHost() + "/" + route);
			// 8000 ms limits for connect and for each read; a timeout surfaces as an IOException
			// and so as status -1.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 8000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 8000);
			request.setEntity(entity);
			// The entity is read fully into bytes here, before finally shuts down the connection
			// manager that backs the stream.
			HttpResponse response = client.execute(request);
			return new CSSResult<>(response.getStatusLine().getStatusCode(),
					EntityUtils.toByteArray(response.getEntity()));
		} catch (IOException e) {
			e.printStackTrace();
			// Status -1 with a null body marks a failure before any HTTP status was received.
			return new CSSResult<>(-1, null);
		} finally {
			// Runs on both the return and the error path, after the reply has been copied.
			client.getConnectionManager().shutdown();
		}
	}
}
